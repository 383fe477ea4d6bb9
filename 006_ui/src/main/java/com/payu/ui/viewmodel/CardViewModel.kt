/*
 * Backs a card entry form: it checks the raw card number, expiry and CVV strings and publishes the
 * results as LiveData for the UI to observe. Card number checks start a BIN lookup and an offer
 * check through SdkUiInitializer.apiLayer, passing this object as the listener. The callbacks then
 * update the scheme, icon, length limits, charges and offer text. The validity flags and lock
 * flags are combined by updateSubmitState into submitEnabled, and makePayment copies the inputs
 * into the shared cardOption and hands it to the api layer. Callers set cardNumberInput,
 * expiryInput and cvvInput before calling the matching validate method.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnCheckOfferDetailsListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.CvvHelpInfo
import com.payu.ui.model.utils.CardSchemeUtils
import com.payu.ui.model.utils.PaymentHelper
import com.payu.ui.model.utils.ToastUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements both listener interfaces so that it can pass itself as the callback for BIN and offer
 * requests.
 */
open class CardViewModel(
    application: Application
) : AndroidViewModel(application), OnCardBinInfoListener, OnCheckOfferDetailsListener {

    var cardIconRes: MutableLiveData<Int?> = MutableLiveData()
    var cardNumberMaxLength = MutableLiveData<Int?>()
    /**
     * Holds whatever CardSchemeUtils.getCvvLength returns for the current scheme, set in
     * updateCardBinInfo.
     */
    var cardSchemeLabel: MutableLiveData<Int?> = MutableLiveData()

    var cardScheme = MutableLiveData<CardScheme?>()
    var cardType = MutableLiveData<CardType?>()

    var additionalCharge = MutableLiveData<Double?>()

    var bankDown = MutableLiveData<Boolean?>()
    var gst = MutableLiveData<Double?>()

    /**
     * Starts false and is written only by updateSubmitState.
     */
    var submitEnabled = MutableLiveData(false)
    var cardNumberError = MutableLiveData<String?>()
    var offerText = MutableLiveData<String?>()
    var expiryError = MutableLiveData<String?>()
    var cvvError = MutableLiveData<String?>()
    var cvvEnabled = MutableLiveData<Boolean>()

    var cardValidVisible = MutableLiveData<Boolean>()
    var expiryErrorShown = MutableLiveData<Boolean>()
    var cvvErrorShown = MutableLiveData<Boolean>()

    var cardNumberTint = MutableLiveData<Int?>()
    var cardInfo = MutableLiveData<CvvHelpInfo?>()
    var cvvHelpInfo = MutableLiveData<CvvHelpInfo?>()
    var cvvHelpVisible = MutableLiveData<Boolean?>()
    var internationalCard = MutableLiveData<Boolean?>()

    var offerVisible = MutableLiveData<Boolean>()
    var cardInfoVisible = MutableLiveData<Boolean?>()
    val cardIconBitmap = MutableLiveData<Bitmap?>()
    val cardSchemeName = MutableLiveData<String?>()

    val cardRememberEnabled = MutableLiveData<Boolean>()
    var customNote = MutableLiveData<String?>()

    /**
     * Filled only when validateExpiry accepts a date. The year is stored with four digits, so
     * "08/27" gives month "08" and year "2027".
     */
    var expiryMonth: String = ""
    var expiryYear: String = ""
    val spaceSeparator = " "

    /**
     * Despite its name, cardValid tracks CVV validity; it is set by validateCvv and
     * updateCardBinInfo.
     */
    var expiryValid = false
    var cardValid = false
    var isInternationalAllowed = false
    var emiSupported = true
    var cardNumberValid = false
    var isCardNumberFocused = false
    var isExpiryFocused = false
    var isCvvFocused = false
    /**
     * These are read only in updateSubmitState, where they gate submit while card fields or CVV
     * are locked.
     */
    var lockedCardConfirmed = false
    var lockedCvvValid = false

    val applicationContext: Application = application

    val cardFieldsLocked = MutableLiveData<Boolean?>()
    val cvvLocked = MutableLiveData<Boolean?>()
    val overrideValidity = MutableLiveData<Boolean?>()
    val cardValidity = MutableLiveData<Boolean?>()
    val cardNumberLabel: MutableLiveData<String?> = MutableLiveData()

    /**
     * The last prefix sent for lookup, so that edits within the same six digits do not query
     * again; it is also set to a short Amex prefix before six digits exist.
     */
    var lastBin: String? = null
    var cardBrandLabel: String? = null
    /**
     * A null list puts no EMI restriction on the card, while an empty list rejects every card.
     */
    var supportedEmiBins: ArrayList<String>? = null

    /**
     * A single instance shared by the validation code, both callbacks, fillCardOption and
     * makePayment.
     */
    var cardOption: CardOption = CardOption()

    var offerDetail: String? = null
    var siSupported = true
    var offerBlocked = false

    var cardCategoryText: MutableLiveData<String?> = MutableLiveData()
    val siAvailable = MutableLiveData<Boolean>()

    /* ================= User Input ================= */

    var cardNumberInput: String = ""
    var expiryInput: String = ""
    var cvvInput: String = ""

    /**
     * cardFieldsLocked must be set before anything else, because several methods dereference it
     * with !!.
     */
    init {
        cardFieldsLocked.value = false
        cardNumberLabel.value = application.getString(R.string.payu_card_number)
        updateSiAvailability()

        val paymentType = PaymentType.CARD
        val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
        var note: String? = null
        // With no config the note is an empty string, with an empty list it stays null, and with a
        // non-empty list it is empty unless some item lists CARD among its categories.
        if (customNoteDetails == null || !customNoteDetails.isEmpty()) {
            note = ""
            if (customNoteDetails != null) {
                // The last note configured for card payments wins
                for (item in customNoteDetails) {
                    if (item.custom_note_category?.contains(paymentType) == true) {
                        note = item.custom_note
                    }
                }
            }
        }
        customNote.value = note
    }

    fun validateCvv() {
        if (!expiryValid) {
            expiryError.value = applicationContext.getString(R.string.payu_invalid_expiry)
        }
        if (!cardNumberValid) {
            showCardNumberError()
        }
        // A CVV passes when its length is valid for the scheme, or when it is empty and the scheme
        // is SMAE.
        cardValid = (cvvInput.isNotEmpty() && CardSchemeUtils.isValidCvv(cardScheme.value, cvvInput.length)) ||
                (cvvInput.isEmpty() && cardScheme.value == CardScheme.SMAE)
        // While the field has focus, only the shown flag is raised; on blur the error text is
        // cleared.
        if (isCvvFocused) {
            cvvErrorShown.value = true
        } else {
            cvvError.value = null
        }
        updateSubmitState()
    }

    fun validateExpiry() {
        if (!cardNumberValid) {
            showCardNumberError()
        }
        // Fewer than five characters means "MM/yy" is not complete yet, so the expiry stays
        // invalid without showing an error message.
        if (expiryInput.length < 5) {
            if (isExpiryFocused) {
                expiryErrorShown.value = true
            } else {
                expiryError.value = null
            }
            expiryValid = false
        } else if (expiryInput.length == 5) {
            val date = expiryInput
            // A card stays valid until the end of its expiry month
            val isValidDate = if (Regex("^(0?[1-9]|1[0-2])[/][0-9]{2}$").matches(date)) {
                val format = SimpleDateFormat("MM/yy", Locale.getDefault())
                val expiryDate = format.parse(date)!!
                val calendar = Calendar.getInstance()
                val now = calendar.time
                // The parsed date is the first day of the month at midnight, so after(now) is
                // false during the expiry month itself. Example: in March 2025, "03/25" parses to
                // 1 March, which is before now, but formatting now also gives "03/25", so the date
                // is accepted.
                expiryDate.after(now) || format.format(now) == date
            } else {
                false
            }
            if (isValidDate) {
                val parts = expiryInput.split("/")
                expiryMonth = parts[0]
                val currentDate = parts[1]
                // Parses the two-digit year with the "yy" pivot and re-formats it with four
                // digits, e.g. "27" becomes "2027".
                expiryYear = try {
                    val currentFormat = SimpleDateFormat("yy", Locale.getDefault())
                    val desiredDateFormat = SimpleDateFormat("yyyy", Locale.getDefault())
                    desiredDateFormat.format(currentFormat.parse(currentDate)!!)
                } catch (e: ParseException) {
                    "00"
                }
                if (isExpiryFocused) {
                    expiryErrorShown.value = true
                } else {
                    expiryError.value = null
                }
                expiryValid = true
            } else {
                expiryValid = false
                expiryError.value = applicationContext.getString(R.string.payu_invalid_expiry)
            }
        }
        updateSubmitState()
    }

    fun validateCardNumber() {
        // Spaces are removed so that length, prefix and checksum work on digits only.
        val cardNumber = cardNumberInput.replace(spaceSeparator, "", true)
        if (cardNumber.isNotEmpty()) {
            // The EMI check runs on every non-empty input, including partial prefixes.
            checkEmiSupport(cardNumber)
        } else {
            cardNumberError.value = null
        }
        // With six or more digits, a BIN lookup is made only when the first six differ from
        // lastBin. The offer check is skipped while card fields are locked.
        if (cardNumber.length > 5) {
            if (cardNumber.take(6) != lastBin) {
                lastBin = cardNumber.take(6)
                val cardBin = cardNumber.take(6)
                SdkUiInitializer.apiLayer?.getCardBinInfo(cardBin, this)
                if (!cardFieldsLocked.value!!) {
                    val bin = cardNumber.take(6)
                    cardOption.paymentType = PaymentType.CARD
                    cardOption.cardNumber = bin
                    offerDetail = null
                    offerText.value = null
                    SdkUiInitializer.apiLayer?.checkOfferDetails(cardOption, this)
                }
            }
        } else {
            cardNumberValid = false
            offerDetail = null
            offerText.value = null
            // Amex is recognised before six digits. The regex needs at least three characters, so
            // "341" counts as Amex but "34" does not.
            if (Regex("^3[47][\\d]+").matches(cardNumber)) {
                lastBin = cardNumber
                val info = CardBinInfo()
                info.cardScheme = CardScheme.AMEX
                updateCardBinInfo(info)
            } else {
                lastBin = null
                offerDetail = null
                offerBlocked = false
                cardNumberError.value = null
                updateCardBinInfo(null)
            }
        }

        val length = cardNumber.length
        // Unknown or null schemes accept any length from 13 to 19.
        val validLength = when (cardScheme.value) {
            CardScheme.AMEX -> length == 15
            CardScheme.DINR -> length == 14
            CardScheme.MAST, CardScheme.JCB, CardScheme.RUPAY, CardScheme.RUPAYCC -> length == 16
            else -> length in 13..19
        }
        if (validLength) {
            // Luhn checksum
            var sum = 0
            var alternate = false
            // Walks the digits from the right and doubles every second one. A doubled 7 gives 14,
            // and 14 % 10 + 1 = 5, which equals 1 + 4.
            for (index in cardNumber.length - 1 downTo 0) {
                var digit = cardNumber.substring(index, index + 1).toInt()
                if (alternate) {
                    digit *= 2
                    if (digit > 9) {
                        digit = digit % 10 + 1
                    }
                }
                sum += digit
                alternate = !alternate
            }
            // Even a number that passes the checksum is rejected while EMI or SI support has
            // failed.
            if (sum % 10 == 0 && emiSupported && siSupported) {
                if (isCardNumberFocused) {
                    cardNumberTint.value = R.color.payu_color_0065ff
                    cardValidVisible.value = true
                } else {
                    cardNumberError.value = null
                }
                cardNumberValid = true
            } else {
                cardNumberValid = false
            }
        } else {
            cardNumberValid = false
        }

        // When there is no card error, offer text is shown if present and not blocked; otherwise
        // offerBlocked is published as bankDown.
        if (cardNumberError.value.isNullOrEmpty()) {
            if (!offerDetail.isNullOrEmpty() && !offerBlocked) {
                offerText.value = offerDetail
            } else {
                bankDown.value = offerBlocked
            }
        }
        updateSubmitState()
    }

    /**
     * Uses only the first option. The offer key is always copied onto cardOption, but the text is
     * shown only when there is no card error and offers are not blocked.
     */
    override fun onOfferDetailsReceived(paymentMode: PaymentMode) {
        if (paymentMode.isOfferAvailable && !paymentMode.optionDetail.isNullOrEmpty()) {
            val option = paymentMode.optionDetail?.get(0) as? CardOption
            if (option != null) {
                cardOption.offerDetail = option.offerDetail
                cardOption.offerKey = option.offerKey
                if (cardNumberError.value.isNullOrEmpty() && !offerBlocked) {
                    offerText.value = option.offerDetail
                    offerDetail = option.offerDetail
                }
            }
        }
    }

    /**
     * Errors from either listener are shown as a toast.
     */
    override fun onError(errorResponse: ErrorResponse) {
        ToastUtils.showToast(applicationContext, errorResponse.errorMessage)
    }

    override fun showProgressDialog(showDialog: Boolean) {}

    fun updateSubmitState() {
        // overrideValidity bypasses the CVV and expiry checks, and cardValidity set to true blocks
        // submit. A locked CVV needs lockedCvvValid, locked fields need lockedCardConfirmed, and
        // an international card needs isInternationalAllowed.
        submitEnabled.value = (overrideValidity.value == true || cardValid) &&
                (cardValidity.value != true && cardNumberValid) &&
                (overrideValidity.value == true || expiryValid) &&
                (cvvLocked.value != true || lockedCvvValid) &&
                (if (cardFieldsLocked.value!!) lockedCardConfirmed else true) &&
                (internationalCard.value != true || isInternationalAllowed) &&
                !offerBlocked
    }

    /**
     * Reads the current input, which may have changed since the request was made; if it now has
     * fewer than six digits, the scheme is reset to null.
     */
    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        val cardNumber = cardNumberInput.replace(spaceSeparator, "", true)
        cardOption.cardBinInfo = cardBinInfo
        // When SI params exist, the card must report SI support; otherwise an error is set and the
        // number is marked invalid.
        if (getSiParams() != null) {
            if (cardBinInfo != null && cardBinInfo.isSiSupported) {
                siSupported = true
            } else {
                siSupported = false
                cardNumberError.value = applicationContext.getString(R.string.payu_card_not_supported_error)
                cardNumberValid = false
                updateSubmitState()
            }
        }
        if (cardBinInfo != null && cardNumber.length >= 6) {
            val bin = cardNumber.take(6)
            lastBin = bin
            cardBinInfo.binNumber = bin
            // Non-domestic cards trigger an extra lookup, using a CardLookupListener that wraps
            // this object.
            if (!cardBinInfo.isDomestic) {
                SdkUiInitializer.apiLayer?.callLookupApi(cardOption, CardLookupListener(this))
            }
            updateCardBinInfo(cardBinInfo)
        } else {
            lastBin = null
            updateCardBinInfo(null)
        }
    }

    fun checkEmiSupport(cardNumber: String) {
        val bins = supportedEmiBins
        if (bins == null) {
            onEmiSupported()
            return
        }
        if (bins.isEmpty()) {
            onEmiNotSupported()
            return
        }
        // Below six digits, a prefix passes if any listed BIN starts with it, so "41" passes
        // against ["411111"]. From six digits on, the first six must match an entry exactly.
        if (cardNumber.length <= 5) {
            if (bins.any { it.startsWith(cardNumber) }) {
                onEmiSupported()
            } else {
                onEmiNotSupported()
            }
            return
        }
        if (!bins.contains(cardNumber.take(6))) {
            onEmiNotSupported()
        } else {
            onEmiSupported()
        }
    }

    fun onEmiNotSupported() {
        emiSupported = false
        cardNumberError.value = applicationContext.getString(R.string.payu_card_not_supported_for_emi_payments)
    }

    fun onEmiSupported() {
        emiSupported = true
        // The error is cleared only when SI has not failed, so an SI error message is not wiped
        // out.
        if (siSupported) {
            cardNumberError.value = null
        }
    }

    /**
     * A null binInfo resets the scheme, type and category to null and the icon to the placeholder.
     */
    fun updateCardBinInfo(binInfo: CardBinInfo?) {
        cardOption.cardBinInfo = binInfo
        cardScheme.value = binInfo?.cardScheme
        cardIconRes.value = when (binInfo?.cardScheme) {
            CardScheme.MAST -> R.drawable.payu_master_card
            CardScheme.VISA -> R.drawable.payu_visa
            CardScheme.AMEX -> R.drawable.payu_amex
            CardScheme.MAES, CardScheme.SMAE -> R.drawable.payu_maestro
            CardScheme.RUPAY, CardScheme.RUPAYCC -> R.drawable.payu_rupay
            CardScheme.JCB -> R.drawable.payu_jcb
            CardScheme.DINR -> R.drawable.payu_dinersclub
            else -> R.drawable.payu_cards_placeholder
        }
        // Maximum input length including the separating spaces
        cardNumberMaxLength.value = when (binInfo?.cardScheme) {
            // 15 digits plus 2 spaces gives 17, 16 plus 3 gives 19, and 19 plus 4 gives 23.
            CardScheme.AMEX, CardScheme.DINR -> 17
            CardScheme.MAST, CardScheme.RUPAY, CardScheme.RUPAYCC, CardScheme.JCB -> 19
            else -> 23
        }
        cardSchemeLabel.value = CardSchemeUtils.getCvvLength(binInfo?.cardScheme)
        internationalCard.value = binInfo != null && !binInfo.isDomestic
        // While fields are locked, the charge and GST values are left as they are.
        if (!cardFieldsLocked.value!!) {
            additionalCharge.value = binInfo?.additionalCharge
            gst.value = binInfo?.gst
        }
        bankDown.value = binInfo?.isBankDown
        cardType.value = binInfo?.cardType
        cardCategoryText.value = binInfo?.cardCategory
        // When a CVV has already been typed, it is re-checked against the newly detected scheme.
        if (cvvInput.isNotEmpty()) {
            cardValid = (cvvInput.isNotEmpty() && CardSchemeUtils.isValidCvv(cardScheme.value, cvvInput.length)) ||
                    (cvvInput.isEmpty() && CardSchemeUtils.isCvvOptional(cardScheme.value))
            if (cardValid) {
                cvvError.value = null
            } else {
                cvvError.value = applicationContext.getString(R.string.payu_cvv_error)
            }
            updateSubmitState()
        }
    }

    /**
     * The focus flag is set only after validation, so that call runs the unfocused branches.
     */
    fun onCardNumberFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            validateCardNumber()
            isCardNumberFocused = true
            if (cardNumberError.value == null) {
                cardValidVisible.value = true
            }
        } else {
            isCardNumberFocused = false
            if (cardNumberValid) {
                cardNumberError.value = null
            } else {
                showCardNumberError()
            }
        }
    }

    open fun makePayment() {
        fillCardOption(cardOption)
        // SI params receive the card type name and category taken from the BIN info.
        val params = getSiParams()
        if (params != null) {
            params.ccCategory = cardOption.cardBinInfo?.cardType?.name
            params.ccCardType = cardOption.cardBinInfo?.cardCategory
        }
        val apiLayer = SdkUiInitializer.apiLayer
        if (apiLayer != null) {
            val paymentModel = PaymentModel()
            paymentModel.paymentOption = cardOption
            paymentModel.paymentFlowState = null
            apiLayer.makePayment(
                paymentModel,
                PaymentHelper.buildPaymentExtras(applicationContext, additionalCharge.value, null)
            )
        }
    }

    /**
     * Copies the current inputs into the given option; the card number is stored without spaces.
     */
    fun fillCardOption(cardOption: CardOption) {
        cardOption.expiryMonth = expiryMonth
        cardOption.expiryYear = expiryYear
        cardOption.cardNumber = cardNumberInput.replace(spaceSeparator, "", true)
        cardOption.cvv = cvvInput
        cardOption.paymentType = PaymentType.CARD
        cardOption.cardBinInfo?.additionalCharge = additionalCharge.value
    }

    /**
     * Returns early when cardValidity is true or when a message is already present, so EMI or SI
     * messages are not overwritten. The chosen text depends on the card type.
     */
    fun showCardNumberError() {
        if (cardValidity.value == true) {
            return
        }
        if (cardNumberError.value != null) {
            return
        }
        if (cardType.value != null) {
            if (cardType.value == CardType.CC) {
                cardNumberError.value = applicationContext.getString(R.string.payu_credit_card_number_error)
            } else {
                cardNumberError.value = applicationContext.getString(R.string.payu_debit_card_number_error)
            }
        } else {
            cardNumberError.value = applicationContext.getString(R.string.payu_card_number_error)
        }
    }

    fun showCvvHelp() {
        cvvHelpVisible.value = true
        // The Amex help is chosen either from the detected scheme or from a brand label containing
        // "AMEX".
        if (cardScheme.value == CardScheme.AMEX ||
            cardBrandLabel?.contains(CardScheme.AMEX.name) == true
        ) {
            cvvHelpInfo.value = CvvHelpInfo(
                applicationContext.getString(R.string.payu_what_is_csc),
                applicationContext.getString(R.string.payu_the_card_security_code),
                R.drawable.payu_tt_amex_cvv
            )
        } else {
            cvvHelpInfo.value = CvvHelpInfo(
                applicationContext.getString(R.string.payu_what_is_cvv),
                applicationContext.getString(R.string.payu_the_card_verification_value),
                R.drawable.payu_tt_cvv
            )
        }
    }

    /**
     * Returns null when there is no api layer, no payment params or no SI params.
     */
    fun getSiParams(): PayUSIParams? {
        return SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
    }

    fun updateSiAvailability() {
        val params = getSiParams()
        siAvailable.value = params != null
    }
}
