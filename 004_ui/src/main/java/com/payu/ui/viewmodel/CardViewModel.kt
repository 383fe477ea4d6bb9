/*
 * Backs a card-entry form: the screen writes raw text into cardNumberInput, expiryInput and
 * cvvInput, then calls the focus, change and validate methods, which publish scheme, lengths,
 * errors and visibility flags through LiveData fields. When six digits are present, the BIN goes
 * to the api layer's getCardBinInfo with this view model as listener, and onCardBinInfo stores the
 * result, applies it through applyCardBinInfo and reruns updateNumberValidity. The validity flags,
 * plus binInfoLoaded and cvvReset, all feed updateSubmitState, the one method that changes
 * submitEnabled. proceedToPayment copies the inputs into a CardOption or SodexoCardOption and
 * passes it on through updatePaymentState. The paymentType strings "Sodexo", "EMI" and "Cards"
 * switch several of these rules.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageDetails
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentType
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.model.utils.SnackbarHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Open so that subclasses can override proceedToPayment; it also serves as the
 * OnCardBinInfoListener for BIN lookups it starts itself.
 */
open class CardViewModel(application: Application) : AndroidViewModel(application),
    OnCardBinInfoListener {

    var cardIconResId = MutableLiveData<Int>()
    var cardNumberMaxLength = MutableLiveData<Int>()
    var cvvLength = MutableLiveData<Int>()
    var cardScheme = MutableLiveData<CardScheme>()
    var cardType = MutableLiveData<CardType>()
    var additionalCharge = MutableLiveData<Double>()
    var bankDown = MutableLiveData<Boolean>()
    var gst = MutableLiveData<Double>()
    /**
     * Starts false, so submit stays disabled until updateSubmitState finds every check passing.
     */
    var submitEnabled = MutableLiveData(false)

    var cardNumberError = MutableLiveData<String?>()
    var offerTextLiveData = MutableLiveData<String>()
    var expiryError = MutableLiveData<String?>()
    var cvvError = MutableLiveData<String?>()
    var cvvVisible = MutableLiveData<Boolean>()
    var showProceedButton = MutableLiveData<Boolean>()
    var expiryErrorVisible = MutableLiveData<Boolean>()
    var numberErrorVisible = MutableLiveData<Boolean>()
    var cardColorResId = MutableLiveData<Int>()
    var cvvInfo = MutableLiveData<ToolTipModel>()
    var cvvHelp = MutableLiveData<ToolTipModel>()
    var cvvHelpShown = MutableLiveData<Boolean>()
    var showNameOnCard = MutableLiveData<Boolean>()
    var showStoredCard = MutableLiveData<Boolean>()
    var showExpiryView = MutableLiveData<Boolean>()
    val cardImageDetails = MutableLiveData<ImageDetails>()
    val cardImageUrl = MutableLiveData<String>()
    val showSaveCard = MutableLiveData<Boolean>()
    var showOfferLayout = MutableLiveData<Boolean>()
    var showSiLayout = MutableLiveData<Boolean>()
    var showCvvLayout = MutableLiveData<Boolean>()
    var showEmiPlans = MutableLiveData<Boolean>()
    var emiLabel = MutableLiveData<String>()
    val offerApplied = MutableLiveData<Boolean>()
    val selectedEmiBank = MutableLiveData<String?>()

    /**
     * Filled only by validateExpiry once a five-character expiry passes: the month as typed and a
     * four-digit year, or "00" if the year fails to parse.
     */
    var expiryMonth: String = ""
    var expiryYear: String = ""
    /**
     * Removed from cardNumberInput before every length, Luhn and BIN check and before the number
     * is copied into an option.
     */
    val cardNumberSeparator = " "
    var expiryValid = false
    var cvvValid = false
    var nameOnCardValid = false
    var cardNumberEditable = true
    var numberValid = false
    var cardNumberFocused = false
    var expiryFocused = false
    var cvvFocused = false
    var emiTenureSelected = false
    var mobileNumberEntered = false
    private val application: Application = application

    val showEmiTenureLayout = MutableLiveData<Boolean>()
    val showMobileNumberView = MutableLiveData<Boolean>()
    val hideCvvExpiryView = MutableLiveData<Boolean>()
    val disableCardNumber = MutableLiveData<Boolean>()
    val showMobileLayout = MutableLiveData<Boolean>()
    val cardNumberHint = MutableLiveData<String>()

    /**
     * Last BIN sent for lookup or loaded. onCardNumberChanged compares it to skip repeat requests
     * for the same six digits; for short Amex prefixes it holds the whole typed prefix.
     */
    var cardBin: String? = null
    var cardBrand: String? = null
    /**
     * Null means no restriction; an empty list rejects every number in checkSupportedBin.
     */
    var supportedBins: ArrayList<String>? = null
    var cardOption: CardOption = CardOption()
    var sodexoCardOption: SodexoCardOption = SodexoCardOption()
    var offerText: String? = null

    var emiSupported: Boolean = false
    /**
     * Stays true unless onCardBinInfo sees SI params and a BIN without SI support; false blocks
     * number validity and keeps its error from being cleared.
     */
    var siSupported: Boolean = true
    var cardBinValid: Boolean = true
    var cardBinMessage: String? = null
    var cardBinDisabled: Boolean = false
    var cardCategory = MutableLiveData<String>()
    val hasSiParams = MutableLiveData<Boolean>()
    var paymentType: String = ""

    /**
     * Submit needs binInfoLoaded true and cvvReset false, and only the accepted branch of
     * onCardBinInfo sets cvvReset to false, so a successful BIN lookup must happen before payment.
     */
    var binInfoLoaded = false
    var cvvReset = true

    val hasUserCredential = MutableLiveData<Boolean>()
    var cardNumberInput: String = ""
    var expiryInput: String = ""
    var cvvInput: String = ""

    /**
     * showEmiTenureLayout is set before anything else so that the non-null reads in
     * applyCardBinInfo and isEmiTenureValid find a value.
     */
    init {
        showEmiTenureLayout.value = false
        cardNumberHint.value = application.getString(R.string.payu_card_number)
        updateSiParamsAvailability()
        // True only when the api layer exists and its params carry a non-empty userCredential.
        hasUserCredential.value = !SdkUiInitializer.getApiLayer()?.payUPaymentParams?.userCredential.isNullOrEmpty()
    }
    
    /**
     * Returns without effect when there is no api layer. The toolbar is built from the current
     * additionalCharge, so the BIN info must be applied before this runs.
     */
    fun updatePaymentState(cardOption: CardOption) {
        val apiLayer = SdkUiInitializer.getApiLayer() ?: return
        val paymentModel = PaymentModel().apply {
            this.paymentOption = cardOption
            this.paymentFlowState = null
        }
        apiLayer.updatePaymentState(
            paymentModel, SnackbarHelper.buildToolbar(
                application, additionalCharge.value, null
            )
        )
    }

    /**
     * Only sets the string; callers decide when to publish it through offerTextLiveData.
     */
    fun updateOfferText() {
        offerText = if (offerApplied.value == true) application.getString(R.string.payu_offer_applied) else application.getString(R.string.payu_offer_not_applied)
    }

    /**
     * On gaining focus, the number is re-evaluated first so the error check below sees current
     * state. On losing focus, a valid number shows the offer text, or bankDown when the BIN is
     * disabled.
     */
    fun onCardFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onCardNumberChanged()
            cardNumberFocused = true
            if (cardNumberError.value == null) {
                showProceedButton.value = true
            }
        } else {
            showProceedButton.value = false
            cardNumberFocused = false
            if (numberValid) {
                if (!offerText.isNullOrEmpty() && !cardBinDisabled) {
                    offerTextLiveData.value = offerText
                } else {
                    if (cardBinDisabled) {
                        bankDown.value = true
                    } else {
                        cardNumberError.value = null
                    }
                }
            } else {
                // Shows the typed-card error when there is no BIN message, keeping any error already
                // set. Otherwise the BIN message replaces the error.
                if (cardBinMessage.isNullOrEmpty()) {
                    showCardNumberError()
                } else {
                    cardNumberError.value = cardBinMessage
                }
            }
        }
    }

    /**
     * Runs on every edit. For example, "4111 11" becomes "411111": six digits differ from cardBin,
     * so it becomes the new BIN, cvvReset is set and a lookup starts. "371" has under six digits
     * but matches the Amex prefix, so AMEX info is applied locally.
     */
    fun onCardNumberChanged() {
        val cardNumber = cardNumberInput.replace(oldValue = cardNumberSeparator, newValue = "", ignoreCase = true)
        if (cardNumber.isNotEmpty()) {
            // Each non-empty input is checked against supportedBins, which may lock editing
            // through cardNumberEditable.
            checkSupportedBin(cardNumber)
        } else {
            cardNumberError.value = null
        }
        if (cardNumber.length > 5) {
            // The substring is in range because the length is above five. The lookup result
            // arrives later in onCardBinInfo.
            if (cardNumber.substring(0, 6) != cardBin) {
                cardBin = cardNumber.substring(0, 6)
                cvvReset = true
                SdkUiInitializer.getApiLayer()?.getCardBinInfo(cardNumber.substring(0, 6), this)
            } else {
                // With the same BIN already looked up, only the scheme-versus-paymentType rule is
                // rechecked.
                if (!isSchemeAllowed(cardScheme.value)) {
                    showSchemeError(cardScheme.value)
                }
            }

            // Re-applies the BIN's own message on each edit, so typing more digits can't hide it;
            // EMI flows ignore these messages.
            if (!cardBinMessage.isNullOrEmpty() && !cardBinValid && paymentType != "EMI") {
                cardNumberError.value = cardBinMessage
            }
        } else {
            // Below six digits all BIN state is dropped, except that Sodexo keeps binInfoLoaded
            // and cvvReset.
            numberValid = false
            cardBinValid = true
            if (paymentType != "Sodexo") {
                binInfoLoaded = false
                cvvReset = true
            }

            cardBinMessage = null
            // The regex needs at least three characters ("34" or "37" plus a digit), so the Amex
            // scheme, icon and length appear before a BIN lookup is possible.
            if (Regex("^3[47][\\d]+").matches(cardNumber)) {
                cardBin = cardNumber
                val amexCardBinInfo = CardBinInfo()
                amexCardBinInfo.cardScheme = CardScheme.AMEX
                applyCardBinInfo(amexCardBinInfo)
            } else {
                cardBin = null
                offerText = null
                cardBinDisabled = false
                cardNumberError.value = null
                applyCardBinInfo(null)
            }
        }
        updateNumberValidity()
    }

    /**
     * Accepts a number only if it is numeric, has a length allowed for the current scheme, passes
     * Luhn, and cardBinValid, cardNumberEditable and siSupported all hold. For example, a 15-digit
     * AMEX passes the length rule, while 16 digits fail it. A null scheme falls to the 13 to 19
     * range.
     */
    fun updateNumberValidity() {
        val cardNumber = cardNumberInput.replace(oldValue = cardNumberSeparator, newValue = "", ignoreCase = true)
        if (PaymentUtils.isNumeric(cardNumber)) {
            val scheme = cardScheme.value
            val length = cardNumber.length
            val isValidLength = when (scheme) {
                CardScheme.MASTERCARD, CardScheme.RUPAY, CardScheme.RUPAY_SIX_DIGIT, CardScheme.JCB, CardScheme.LAZYPAY -> length == 16
                CardScheme.AMEX -> length == 15
                CardScheme.VISA, CardScheme.MAESTRO, CardScheme.MAESTRO_INTERNATIONAL -> length in 13..19
                CardScheme.DINERS -> length == 14
                CardScheme.SODEXO -> length == 16
                else -> length in 13..19
            }
            if (isValidLength) {
                if (PaymentUtils.isValidLuhn(cardNumber) && cardBinValid && cardNumberEditable && siSupported) {
                    // A number that passes every check can still be rejected when its scheme
                    // doesn't match paymentType.
                    if (!isSchemeAllowed(cardScheme.value)) {
                        showSchemeError(cardScheme.value)
                    } else {
                        // The proceed button and highlight colour appear only while focused; the
                        // error is cleared in both cases just below.
                        if (cardNumberFocused) {
                            cardColorResId.value = R.color.payu_color_0065ff
                            showProceedButton.value = true
                        } else {
                            cardNumberError.value = null
                        }
                        numberValid = true
                        cardNumberError.value = null
                    }
                } else {
                    numberValid = false
                }
            } else {
                numberValid = false
            }
        } else {
            numberValid = false
        }

        // Offer text or bank-down state is published only when no number error is showing, so it
        // never overwrites an error.
        if (cardNumberError.value.isNullOrEmpty()) {
            if (!offerText.isNullOrEmpty() && !cardBinDisabled) {
                offerTextLiveData.value = offerText
            } else {
                bankDown.value = cardBinDisabled
            }
        }
        updateSubmitState()
    }

    /**
     * A null scheme is never allowed. SODEXO is allowed only when paymentType is "Sodexo", and
     * every other scheme only when it isn't; a VISA card with paymentType "Sodexo" gives false.
     */
    fun isSchemeAllowed(scheme: CardScheme?): Boolean {
        if (scheme == null) return false
        return (scheme == CardScheme.SODEXO && paymentType == "Sodexo") || (scheme != CardScheme.SODEXO && paymentType != "Sodexo")
    }

    /**
     * Always clears numberValid. The message depends on the direction of the mismatch; a null
     * scheme gets the Sodexo message only under a "Sodexo" payment type and otherwise sets none.
     */
    fun showSchemeError(scheme: CardScheme?) {
        numberValid = false
        if (scheme == CardScheme.SODEXO && paymentType != "Sodexo") {
            cardNumberError.value = application.getString(R.string.payu_card_not_supported_error_for_ccdc)
        } else if (scheme != CardScheme.SODEXO && paymentType == "Sodexo") {
            cardNumberError.value = application.getString(R.string.payu_card_not_supported_for_sodexo_payments)
        }
    }

    /**
     * Also raises the expiry and number errors, so moving to the CVV shows every earlier problem.
     * The CVV length rule depends on cardScheme, so it must be set first.
     */
    fun validateCvv() {
        if (!expiryValid) {
            expiryError.value = application.getString(R.string.payu_invalid_expiry)
        }
        if (!numberValid) {
            showCardNumberError()
        }
        // An empty CVV is accepted for schemes that don't require one
        cvvValid = (PaymentUtils.isNumeric(cvvInput) && PaymentUtils.isValidCvv(cardScheme.value, cvvInput.length)) ||
            (cvvInput.isEmpty() && PaymentUtils.isCvvOptional(cardScheme.value))
        // While focused, it only makes errors visible; after focus leaves, any CVV error is
        // cleared.
        if (cvvFocused) {
            numberErrorVisible.value = true
        } else {
            cvvError.value = null
        }
        updateSubmitState()
    }

    /**
     * Under five characters the expiry is incomplete and invalid, and an error is only made
     * visible while focused. Exactly five characters is parsed as MM/yy. Longer input changes
     * neither the flag nor the error.
     */
    fun validateExpiry() {
        if (!numberValid) {
            showCardNumberError()
        }
        if (expiryInput.length < 5) {
            if (expiryFocused) {
                expiryErrorVisible.value = true
            } else {
                expiryError.value = null
            }
            expiryValid = false
        } else if (expiryInput.length == 5) {
            // The length check above means the month must be two digits here. A parsed month is
            // the first of that month and so lies before today; the string comparison with today's
            // MM/yy is what accepts the current month.
            val isExpiryValidFormat:(String) -> Boolean = {
                val regex = "^(0?[1-9]|1[0-2])[/][0-9]{2}$".toRegex()
                regex.matches(it) && run {
                    val dateParser = SimpleDateFormat("MM/yy", Locale.getDefault())
                    val expiryDate = dateParser.parse(it)
                    val today = Calendar.getInstance().time
                    val strTodaysDate: String = dateParser.format(today)
                    expiryDate.after(today) || strTodaysDate == it
                }
            }
            if (isExpiryValidFormat(expiryInput)) {
                val expiryValues = expiryInput.split("/")
                expiryMonth = expiryValues[0]
                expiryYear = try {
                    // Converts the two-digit year to four digits with SimpleDateFormat's window
                    // around the current date; for example "27" becomes "2027".
                    SimpleDateFormat("yyyy", Locale.getDefault()).format(
                        SimpleDateFormat(
                            "yy",
                            Locale.getDefault()
                        ).parse(
                            expiryValues[1]
                        )
                    )
                } catch (e: ParseException) {
                    "00"
                }
                if (expiryFocused) {
                    expiryErrorVisible.value = true
                } else {
                    expiryError.value = null
                }
                expiryValid = true
            } else {
                expiryValid = false
                expiryError.value = application.getString(R.string.payu_invalid_expiry)
            }
        }
        updateSubmitState()
    }

    /**
     * The scheme picks which option is filled, tracked and sent. SI params, if any, take their
     * category fields from cardOption's BIN info on both paths.
     */
    open fun proceedToPayment() {
        if (cardScheme.value == CardScheme.SODEXO) {
            fillSodexoCardOption(sodexoCardOption)
            CtaTracker.trackLabel(application, "L3 Sodexo")
            CtaTracker.trackOption(application.applicationContext, sodexoCardOption)
        } else {
            fillCardOption(cardOption)
            CtaTracker.trackLabel(application, "L3 Cards")
            CtaTracker.trackOption(application.applicationContext, cardOption)
        }

        val siParams = getSiParams()
        siParams?.let {
            // ccCategory receives the card type name and ccCardType the card category, as read
            // from cardOption.cardBinInfo.
            it.ccCategory = cardOption.cardBinInfo?.cardType?.name
            it.ccCardType = cardOption.cardBinInfo?.cardCategory
        }

        if (cardScheme.value == CardScheme.SODEXO) {
            updatePaymentState(sodexoCardOption)
        } else {
            updatePaymentState(cardOption)
        }
    }

    /**
     * Writes into the object passed in; cardBinInfo is left as set by onCardBinInfo or
     * applyCardBinInfo, and the charge is copied only when that info exists.
     */
    fun fillCardOption(cardOption: CardOption) {
        cardOption.expiryMonth = expiryMonth
        cardOption.expiryYear = expiryYear
        cardOption.cardNumber = cardNumberInput.replace(cardNumberSeparator, "", ignoreCase = true)
        cardOption.cvv = cvvInput
        cardOption.paymentType = PaymentType.CARD
        cardOption.cardBinInfo?.additionalCharge = additionalCharge.value
    }

    fun fillSodexoCardOption(sodexoCardOption: SodexoCardOption) {
        // Marks the Sodexo option as a newly entered card rather than a saved one.
        sodexoCardOption.newCard = true
        sodexoCardOption.expiryMonth = expiryMonth
        sodexoCardOption.expiryYear = expiryYear
        sodexoCardOption.cardNumber =
            cardNumberInput.replace(cardNumberSeparator, "", ignoreCase = true)
        sodexoCardOption.cvv = cvvInput
        sodexoCardOption.paymentType = PaymentType.SODEXO
        sodexoCardOption.cardBinInfo?.additionalCharge = additionalCharge.value
    }

    /**
     * For fewer than six digits, a prefix of any supported BIN is enough: with ["512345"], "5123"
     * is accepted. From six digits on, the first six must be an exact entry, so "512399" is
     * rejected.
     */
    fun checkSupportedBin(cardNumber: String) {
        if (supportedBins == null) {
            clearUnsupportedCardError()
        } else {
            if (supportedBins!!.isEmpty()) {
                showUnsupportedCardError()
                return
            }
            if (cardNumber.length <= 5) {
                var foundCard = false
                for (cardEditText in supportedBins!!) {
                    if (cardEditText.startsWith(cardNumber)) {
                        foundCard = true
                        break
                    }
                }
                if (foundCard) {
                    clearUnsupportedCardError()
                } else {
                    showUnsupportedCardError()
                }
            } else {
                if (supportedBins!!.contains(cardNumber.substring(0, 6))) {
                    clearUnsupportedCardError()
                } else {
                    showUnsupportedCardError()
                }
            }
        }
    }

    /**
     * Locking cardNumberEditable makes updateNumberValidity reject the number. Every non-Sodexo
     * payment type gets the EMI message.
     */
    fun showUnsupportedCardError() {
        cardNumberEditable = false
        if (paymentType.isNotBlank() && paymentType == "Sodexo") {
            cardNumberError.value = application.getString(R.string.payu_card_not_supported_for_sodexo_payments)
        } else {
            cardNumberError.value = application.getString(R.string.payu_card_not_supported_for_emi_payments)
        }
    }

    /**
     * The error is kept when SI is unsupported, so the message set in onCardBinInfo survives.
     */
    fun clearUnsupportedCardError() {
        cardNumberEditable = true
        if (siSupported) {
            cardNumberError.value = null
        }
    }

    /**
     * Applies scheme-dependent UI state. Null info resets to the placeholder icon, the
     * 23-character limit and the CVV length for a null scheme.
     */
    fun applyCardBinInfo(cardBinInfo: CardBinInfo?) {
        cardOption.cardBinInfo = cardBinInfo
        cardScheme.value = cardBinInfo?.cardScheme

        cardIconResId.value = when (cardBinInfo?.cardScheme) {
            CardScheme.AMEX -> R.drawable.payu_amex
            CardScheme.MASTERCARD -> R.drawable.payu_master_card
            CardScheme.MAESTRO, CardScheme.MAESTRO_INTERNATIONAL -> R.drawable.payu_maestro
            CardScheme.RUPAY, CardScheme.RUPAY_SIX_DIGIT -> R.drawable.payu_rupay
            CardScheme.VISA -> R.drawable.payu_visa
            CardScheme.JCB -> R.drawable.payu_jcb
            CardScheme.DINERS -> R.drawable.payu_dinersclub
            CardScheme.SODEXO -> R.drawable.payu_sodexo
            else -> R.drawable.payu_cards_placeholder
        }

        cardNumberMaxLength.value = when (cardBinInfo?.cardScheme) {
            CardScheme.AMEX, CardScheme.DINERS -> 17
            CardScheme.LAZYPAY, CardScheme.MASTERCARD, CardScheme.JCB, CardScheme.RUPAY, CardScheme.RUPAY_SIX_DIGIT -> 19
            else -> 23
        }

        cvvLength.value = PaymentUtils.getCvvLength(cardBinInfo?.cardScheme)

        // Name on card is required only for the "Cards" payment type and only for non-domestic
        // BINs.
        if (paymentType == "Cards") {
            showNameOnCard.value = cardBinInfo != null && !cardBinInfo.isDomestic
        }

        // While the EMI tenure layout is shown, the charge and GST from the BIN are not applied.
        if (!showEmiTenureLayout.value!!) {
            additionalCharge.value = cardBinInfo?.additionalCharge
            gst.value = cardBinInfo?.gst
        }

        bankDown.value = cardBinInfo?.isBankDown
        cardType.value = cardBinInfo?.cardType
        cardCategory.value = cardBinInfo?.cardCategory

        // A CVV that is already typed is rechecked, because the new scheme can change the required
        // length.
        if (cvvInput.isNotEmpty()) {
            cvvValid = PaymentUtils.isValidCvv(cardScheme.value, cvvInput.length)
            if (cvvValid) {
                cvvError.value = null
            } else {
                cvvError.value = application.getString(R.string.payu_cvv_error)
            }
            updateSubmitState()
        }

        if (paymentType != "Sodexo") {
            cvvReset = true
        }
    }

    /**
     * Does nothing when the number field is disabled or an error is already set, so BIN and scheme
     * messages are never replaced. The message follows the card type, generic when it is unknown.
     */
    fun showCardNumberError() {
        if (disableCardNumber.value == true) return
        if (cardNumberError.value != null) return
        cardNumberError.value = when (cardType.value) {
            null -> application.getString(R.string.payu_card_number_error)
            CardType.CC -> application.getString(R.string.payu_credit_card_number_error)
            else -> application.getString(R.string.payu_debit_card_number_error)
        }
    }

    fun getSiParams(): PayUSIParams? {
        return SdkUiInitializer.getApiLayer()?.payUPaymentParams?.payUSIParams
    }

    fun updateSiParamsAvailability() {
        hasSiParams.value = getSiParams() != null
    }

    /**
     * When offers exist, the card path checks the issuing bank and scheme, and the EMI path checks
     * the selected EMI bank. With the tenure layout shown but no tenure picked, offerApplied and
     * the text are left unchanged. The text is published in every case.
     */
    fun updateOfferState() {
        emiSupported = PaymentUtils.hasOfferInfo()
        if (emiSupported) {
            if (showEmiTenureLayout.value == false) {
                offerApplied.value =
                    cardOption.cardBinInfo?.issuingBank?.let {
                        PaymentUtils.isOfferAvailableForCard(
                            it, cardOption.cardBinInfo?.cardScheme.toString()
                        )
                    } == true
                updateOfferText()
            } else if (emiTenureSelected) {
                offerApplied.value =
                    selectedEmiBank.value?.let {
                        PaymentUtils.isOfferAvailableForBank(
                            it, PaymentType.EMI
                        )
                    }
                updateOfferText()
            }
        } else {
            offerText = ""
        }
        offerTextLiveData.value = offerText
    }

    /**
     * Amex is recognised by the scheme or by cardBrand containing the AMEX name, and gets the
     * security-code tooltip instead of the CVV one.
     */
    fun loadCvvHelp() {
        cvvHelpShown.value = true
        
        val isNotAmex = cardScheme.value != CardScheme.AMEX && cardBrand?.contains(CardScheme.AMEX.name) != true
        if (isNotAmex) {
            cvvHelp.value = ToolTipModel(
                application.getString(R.string.payu_what_is_cvv),
                application.getString(R.string.payu_the_card_verification_value),
                R.drawable.payu_tt_cvv
            )
        } else {
            cvvHelp.value = ToolTipModel(
                application.getString(R.string.payu_what_is_csc),
                application.getString(R.string.payu_the_card_security_code),
                R.drawable.payu_tt_amex_cvv
            )
        }
    }

    /**
     * Relies on init having set showEmiTenureLayout; a tenure is required only while that layout
     * is shown.
     */
    fun isEmiTenureValid(): Boolean {
        if (showEmiTenureLayout.value!!) {
            return emiTenureSelected
        }
        return true
    }

    /**
     * Each check is skipped when its view is hidden or not required; hideCvvExpiryView waives both
     * CVV and expiry. A disabled number field always blocks submit.
     */
    fun updateSubmitState() {
        val cvvOk = hideCvvExpiryView.value == true || cvvValid
        val numberOk = disableCardNumber.value != true && numberValid
        val expiryOk = hideCvvExpiryView.value == true || expiryValid
        val mobileOk = showMobileNumberView.value != true || mobileNumberEntered
        val nameOk = showNameOnCard.value != true || nameOnCardValid
        
        submitEnabled.value = cvvOk && numberOk && expiryOk && mobileOk && isEmiTenureValid() && nameOk && !cardBinDisabled && binInfoLoaded && !cvvReset
    }

    /**
     * Stores the info in both options first, so updateOfferState and proceedToPayment see it. SI
     * support is enforced only when SI params exist.
     */
    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        val cardNumber = cardNumberInput.replace(cardNumberSeparator, "", true)
        cardOption.cardBinInfo = cardBinInfo
        sodexoCardOption.cardBinInfo = cardBinInfo
        
        if (getSiParams() != null) {
            if (cardBinInfo?.isSiSupported == true) {
                siSupported = true
            } else {
                siSupported = false
                cardNumberError.value = application.getString(R.string.payu_card_not_supported_error)
            }
        }
        
        // A result that arrives after the number has dropped below six digits is handled like a
        // null result.
        if (cardBinInfo != null && cardNumber.length >= 6) {
            binInfoLoaded = true
            val bin = cardNumber.take(6)
            cardBin = bin
            cardBinInfo.binNumber = bin
            
            if (!cardBinInfo.isDomestic) {
                // The extra lookup runs only for non-domestic cards.
                SdkUiInitializer.getApiLayer()?.callLookupApi(cardOption, LookupCallback(this))
            }
            // The offer state is computed before the scheme is applied; it reads
            // cardOption.cardBinInfo, which was already set above.
            updateOfferState()
            applyCardBinInfo(cardBinInfo)
            
            if (!isSchemeAllowed(cardScheme.value)) {
                showSchemeError(cardScheme.value)
            } else if (cardBinInfo.message != null && paymentType != "EMI") {
                numberValid = false
                cardBinMessage = cardBinInfo.message
                cardNumberError.value = cardBinInfo.message
                cardBinValid = false
                cvvReset = true
            } else {
                cardBinValid = true
                cardBinMessage = null
                // This is the only place cvvReset becomes false, which submit requires.
                cvvReset = false
            }
        } else {
            // Sodexo keeps binInfoLoaded and cvvReset as they were; other types are reset to block
            // submit.
            cardBin = null
            if (paymentType != "Sodexo") {
                binInfoLoaded = false
                cvvReset = true
            }
            applyCardBinInfo(null)
        }
        updateNumberValidity()
    }

    /**
     * No progress indicator is shown for BIN lookups.
     */
    override fun showProgressDialog(showDialog: Boolean) {
    }

    /**
     * Errors from the lookup leave the form state unchanged.
     */
    override fun onError(errorResponse: ErrorResponse) {
    }
}
