/*
 * Holds the state of a card-entry form and turns the raw text of each field into validation flags,
 * error strings and card-brand display values, exposed as LiveData. The setters store the text,
 * raise cardDataChanged and run the matching validator, and each validator ends in
 * updatePayEnabled, which combines the flags into payEnabled. Once six digits are typed, the
 * prefix goes to the API layer for bin info and offers, and the callbacks feed back through
 * updateCardInfo and offerMessage. makePayment copies the stored fields into the shared cardOption
 * and hands it to the API layer. Focus handlers decide when errors are shown or cleared.
 */
package com.payu.ui.viewmodel

import android.app.Application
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
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.CardUtils
import com.payu.ui.model.utils.UiUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Serves as both the bin-info and the offer-details listener passed to the API layer, so both
 * results come back to this instance.
 */
open class BasePaymentViewModel(val applicationContext: Application) :
    AndroidViewModel(applicationContext),
    OnCardBinInfoListener,
    OnCheckOfferDetailsListener {

    val cardIconRes = MutableLiveData<Int>()
    val cardMaxLength = MutableLiveData<Int>()
    val cvvLength = MutableLiveData<Int>()
    val cardScheme = MutableLiveData<CardScheme>()
    val cardType = MutableLiveData<CardType>()
    val additionalCharge = MutableLiveData<Double>()
    /**
     * Starts false and changes only through updatePayEnabled.
     */
    val payEnabled = MutableLiveData(false)

    val cardNumberError = MutableLiveData<String?>()
    val offerMessage = MutableLiveData<String?>()
    val expiryError = MutableLiveData<String?>()
    val cvvError = MutableLiveData<String?>()
    val cardNumberEnabled = MutableLiveData<Boolean>()

    val cardNumberErrorShown = MutableLiveData<Boolean>()
    val expiryErrorVisible = MutableLiveData<Boolean>()
    val cvvErrorVisible = MutableLiveData<Boolean>()
    val cardNumberTint = MutableLiveData<Int>()

    val expiryHelp = MutableLiveData<ToolTipModel>()
    val cvvHelp = MutableLiveData<ToolTipModel>()
    val helpVisible = MutableLiveData<Boolean>()

    val internationalCard = MutableLiveData<Boolean?>()
    val cardDataChanged = MutableLiveData<Boolean?>()
    /**
     * expiryMonth and expiryYear are set only when validateExpiryDate accepts a date; the year is
     * stored with four digits, so "27" becomes "2027".
     */
    var expiryMonth: String = ""
    var expiryYear: String = ""
    /**
     * Spaces are removed from the card number before every length, prefix or payment use.
     */
    val spaceSeparator = " "
    var expiryValid = false
    var cvvValid = false
    var nameOnCardValid = false
    /**
     * Changed by checkEmiSupport; when false, cardNumberValid stays false even if the Luhn check
     * passes.
     */
    var emiSupported = true
    var cardNumberValid = false

    var cardNumberFocused = false
    var expiryFocused = false
    var cvvFocused = false
    var emiSelected = false

    val showEmiTenure = MutableLiveData<Boolean>()
    val cardNumberLabel = MutableLiveData<String>()

    private var cardNumber: String = ""
    /**
     * Last prefix a lookup was started for. onCardNumberChanged compares against it, so bin info
     * is fetched only when the first six digits change. For a short Amex prefix it holds the
     * partial number.
     */
    protected var cardBin: String? = null
    var cardBrand: String? = null
    /**
     * null means no bin restriction; an empty list means no card is accepted for EMI.
     */
    var supportedBins: ArrayList<String>? = null
    private var expiryDate: String = ""
    /**
     * Shared across steps: onCardNumberChanged writes the six-digit prefix for the offer check,
     * the offer callback adds offer detail and key, and makePayment overwrites the number with the
     * full one.
     */
    val cardOption: CardOption = CardOption()
    private var cvv: String = ""
    var offerDetail: String? = null
    /**
     * Stays null until a bin result arrives while SI params exist; false then blocks
     * cardNumberValid.
     */
    var siSupported: Boolean? = null
    val cardCategory = MutableLiveData<String?>()
    val siAvailable = MutableLiveData<Boolean>()

    /**
     * showEmiTenure must be set here because isEmiTenureValid, onCardNumberChanged and
     * updateCardInfo read it with !! and would throw on null.
     */
    init {
        showEmiTenure.value = false
        cardNumberLabel.value = applicationContext.getString(R.string.payu_card_number)
        updateSiAvailability()
    }

    fun getSiParams(): PayUSIParams? =
        SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.payUSIParams

    override fun showProgressDialog(show: Boolean) {
    }

    fun setExpiryDate(value: String) {
        expiryDate = value
        cardDataChanged.value = true
        validateExpiryDate()
    }

    fun setCardNumber(value: String) {
        cardNumber = value
        cardDataChanged.value = true
        onCardNumberChanged()
    }

    fun setCvv(value: String) {
        cvv = value
        cardDataChanged.value = true
        validateCvv()
    }

    /**
     * Accepts only letters, digits, dots and spaces: "J. Doe" is valid, "O'Neil" is not, and empty
     * is invalid.
     */
    fun setNameOnCard(value: String) {
        nameOnCardValid = if (value.isEmpty()) false else value.matches(Regex("^[a-zA-Z0-9. ]+$"))
        updatePayEnabled()
    }

    /**
     * Called only when the number has just passed validation: a focused field gets the highlight
     * tint, and an unfocused one has its error cleared.
     */
    private fun updateCardNumberTint() {
        if (cardNumberFocused) {
            cardNumberTint.value = R.color.payu_color_0065ff
            cardNumberErrorShown.value = true
        } else {
            cardNumberError.value = null
        }
    }

    private fun updateExpiryError() {
        if (expiryFocused) {
            expiryErrorVisible.value = true
        } else {
            expiryError.value = null
        }
    }

    private fun updateCvvError() {
        if (cvvFocused) {
            cvvErrorVisible.value = true
        } else {
            cvvError.value = null
        }
    }

    fun updateSiAvailability() {
        siAvailable.value = getSiParams() != null
    }

    fun updatePayEnabled() {
        // All five conditions must hold; any single failing field keeps the pay action disabled.
        payEnabled.value = cvvValid && cardNumberValid && expiryValid && isEmiTenureValid() && isNameValid()
    }

    fun isNameValid(): Boolean {
        // The name is required only when bin info marked the card non-domestic; with no bin info
        // yet, internationalCard is false or null and any name passes.
        return if (internationalCard.value != null && internationalCard.value!!) nameOnCardValid else true
    }

    fun isEmiTenureValid(): Boolean {
        return if (showEmiTenure.value!!) {
            emiSelected
        } else {
            true
        }
    }

    /**
     * Only the first option detail is used. The offer text is shown at once only when no
     * card-number error is showing, and it is kept in offerDetail so onCardNumberChanged can show
     * it once the error clears.
     */
    override fun onOfferDetailsReceived(paymentMode: PaymentMode) {
        val offerDetailsList = paymentMode.getOptionDetail()
        if (!paymentMode.isOfferAvailable || offerDetailsList == null || offerDetailsList.isEmpty()) {
            return
        }
        val cardOption = offerDetailsList[0] as? CardOption
        if (cardOption != null) {
            this@BasePaymentViewModel.cardOption.setOfferDetail(cardOption.getOfferDetail())
            this@BasePaymentViewModel.cardOption.setOfferKey(cardOption.getOfferKey())
            if (cardNumberError.value.isNullOrEmpty()) {
                offerMessage.value = cardOption.getOfferDetail()
            }
            this@BasePaymentViewModel.offerDetail = cardOption.getOfferDetail()
        }
    }

    /**
     * When SI params exist, a null result or one without SI support sets siSupported to false and
     * shows the not-supported error. The result is dropped and card info reset when it is null or
     * the number has since shrunk below six digits.
     */
    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        val tempCardNumber = cardNumber.replace(spaceSeparator, "", true)
        val siParams = getSiParams()
        if (siParams != null) {
            if (cardBinInfo != null && cardBinInfo.isSiSupported()) {
                siSupported = true
            } else {
                siSupported = false
                cardNumberError.value = applicationContext.getString(R.string.payu_card_not_supported_error)
            }
        }
        if (cardBinInfo == null || tempCardNumber.length < 6) {
            cardBin = null
            updateCardInfo(null)
        } else {
            // The prefix is taken from the current number, not from the lookup request.
            cardBin = tempCardNumber.take(6)
            updateCardInfo(cardBinInfo)
            // The not-supported error is cleared here only on a positive SI result, so other
            // errors stay.
            if (siParams != null && siSupported == true) {
                cardNumberError.value = null
            }
        }
    }

    override fun onError(errorResponse: ErrorResponse) {
    }

    /**
     * populateCardOption must run first so the full number replaces the six-digit prefix stored
     * for the offer check; the SI fields are then read from the bin info already held in
     * cardOption.
     */
    open fun makePayment() {
        populateCardOption(cardOption)
        val siParams = getSiParams()
        siParams?.run {
            setCcCategory(cardOption.getCardBinInfo()?.getCardType()?.name)
            setCcCardType(cardOption.getCardBinInfo()?.getCardCategory())
        }
        SdkUiInitializer.getApiLayer()?.makePayment(
            PaymentModel().apply {
                setPaymentOption(cardOption)
                setPaymentFlowState(null)
            }, UiUtils.buildToolbar(applicationContext, additionalCharge.value)
        )
    }

    fun populateCardOption(cardOption: CardOption) {
        cardOption.setExpiryMonth(expiryMonth)
        cardOption.setExpiryYear(expiryYear)
        cardOption.setCardNumber(cardNumber.replace(spaceSeparator, "", true))
        cardOption.setCvv(cvv)
        cardOption.setPaymentType(PaymentType.CARD)
    }

    /**
     * Runs on every edit and focus change. It checks EMI eligibility, starts bin and offer lookups
     * when the six-digit prefix changes, then validates length by scheme and the Luhn checksum
     * before recomputing payEnabled.
     */
    fun onCardNumberChanged() {
        val tempCardNumber = cardNumber.replace(spaceSeparator, "", true)
        if (tempCardNumber.isNotEmpty()) {
            checkEmiSupport(tempCardNumber)
        } else {
            cardNumberError.value = null
        }
        // At least six digits.
        if (tempCardNumber.length > 5) {
            // Adding a seventh digit keeps the same prefix, so no new lookup starts; editing one
            // of the first six digits starts a new one.
            if (tempCardNumber.take(6) != cardBin) {
                cardBin = tempCardNumber.take(6)
                fetchCardBinInfo(tempCardNumber.take(6))
                // Offers are not checked when the EMI tenure picker is shown.
                if (!showEmiTenure.value!!) {
                    val cardNumberFromEdit = tempCardNumber.take(6)
                    cardOption.setPaymentType(PaymentType.CARD)
                    cardOption.setCardNumber(cardNumberFromEdit)
                    offerDetail = null
                    SdkUiInitializer.getApiLayer()?.checkOfferDetails(cardOption, this@BasePaymentViewModel)
                }
            }
        } else {
            // A number shorter than six digits is never valid.
            cardNumberValid = false
            // The Amex icon is shown before a bin lookup: "371" matches, "37" does not because at
            // least one more digit must follow.
            if (tempCardNumber.matches(Regex("^3[47][\\d]+"))) {
                cardBin = tempCardNumber
                updateCardInfo(CardBinInfo().also { it.setCardScheme(CardScheme.AMEX) })
            } else {
                cardBin = null
                offerDetail = null
                updateCardInfo(null)
            }
        }
        val length: Int = tempCardNumber.length
        // Required length depends on the scheme from the last bin result: Amex needs 15, Diners
        // Club 14, and an unknown scheme accepts 13 to 19.
        val validCCLength = when (cardScheme.value) {
            CardScheme.VISA, CardScheme.MASTERCARD, CardScheme.MAESTRO -> (length >= 13) && (length <= 19)
            CardScheme.RUPAY, CardScheme.DISCOVER, CardScheme.JCB, CardScheme.SMAE, CardScheme.ELO -> length == 16
            CardScheme.AMEX -> length == 15
            CardScheme.DINERS_CLUB -> length == 14
            else -> (length >= 13) && (length <= 19)
        }
        if (validCCLength) {
            // Luhn checksum
            var sum = 0
            var isEven = false
            // Walks from the rightmost digit and doubles every second digit. For 4111111111111111
            // the doubled digits give 8 + 7×2 = 22 and the others give 8, so the total is 30 and
            // the number passes.
            for (i in tempCardNumber.length - 1 downTo 0) {
                var currDigit: Int = tempCardNumber.substring(i, i + 1).toInt()
                if (isEven) {
                    currDigit *= 2
                    if (currDigit > 9) {
                        // For a doubled value from 10 to 18 this equals subtracting 9, so 16
                        // becomes 7.
                        currDigit = (currDigit % 10) + 1
                    }
                }
                sum += currDigit
                isEven = !isEven
            }
            // A valid checksum is rejected when the card is not EMI eligible or a bin result has
            // marked SI unsupported.
            if (sum % 10 == 0 && emiSupported) {
                if (siSupported != null) {
                    if (siSupported == false) {
                        cardNumberValid = false
                    } else {
                        updateCardNumberTint()
                        cardNumberValid = true
                    }
                } else {
                    updateCardNumberTint()
                    cardNumberValid = true
                }
            } else {
                cardNumberValid = false
            }
        } else {
            cardNumberValid = false
        }
        // Shows a stored offer again once the number has no error.
        if (cardNumberError.value.isNullOrEmpty() && !offerDetail.isNullOrEmpty()) {
            offerMessage.value = offerDetail
        }
        updatePayEnabled()
    }

    fun fetchCardBinInfo(cardBin: String) {
        SdkUiInitializer.getApiLayer()?.getCardBinInfo(cardBin, this@BasePaymentViewModel)
    }

    /**
     * Under six digits, the partial number only needs to be the start of some supported bin, so
     * "4111" passes when "411111" is listed; from six digits the first six must be listed exactly.
     */
    fun checkEmiSupport(tempCardNumber: String) {
        when {
            supportedBins == null -> markEmiSupported()
            supportedBins!!.isEmpty() -> markEmiUnsupported()
            tempCardNumber.length <= 5 -> {
                if (supportedBins!!.find { it.startsWith(tempCardNumber) } == null) {
                    markEmiUnsupported()
                } else {
                    markEmiSupported()
                }
            }
            !supportedBins!!.contains(tempCardNumber.take(6)) -> markEmiUnsupported()
            else -> markEmiSupported()
        }
    }

    fun markEmiUnsupported() {
        emiSupported = false
        cardNumberError.value = applicationContext.getString(R.string.payu_card_not_supported_for_emi_payments)
    }

    fun markEmiSupported() {
        emiSupported = true
        // The EMI error is cleared unless SI was rejected, so the SI error stays.
        if(siSupported == null || siSupported == true) cardNumberError.value = null
    }

    fun showExpiryHelp() {
        helpVisible.value = true
        val expHelp = ToolTipModel(
            applicationContext.getString(R.string.payu_card_expiry),
            applicationContext.getString(R.string.payu_credit_card_expiry),
            null
        )
        expiryHelp.value = expHelp
    }

    fun showCvvHelp() {
        helpVisible.value = true
        // The Amex tooltip is used when the scheme or cardBrand names Amex.
        val cvvModel = if (cardScheme.value == CardScheme.AMEX || cardBrand?.contains(CardScheme.AMEX.name) == true) {
            ToolTipModel(
                applicationContext.getString(R.string.payu_what_is_csc),
                applicationContext.getString(R.string.payu_the_card_security_code),
                R.drawable.payu_tt_amex_cvv
            )
        } else {
            ToolTipModel(
                applicationContext.getString(R.string.payu_what_is_cvv),
                applicationContext.getString(R.string.payu_the_card_verification_value),
                R.drawable.payu_tt_cvv
            )
        }
        cvvHelp.value = cvvModel
    }

    fun hideHelp() {
        helpVisible.value = false
        cardDataChanged.value = true
    }

    /**
     * A null info resets the form to the placeholder icon, a maximum length of 23 and a 3-digit
     * CVV.
     */
    fun updateCardInfo(info: CardBinInfo?) {
        cardScheme.value = info?.cardScheme

        cardIconRes.value = when (info?.cardScheme) {
            CardScheme.MASTERCARD -> R.drawable.payu_master_card
            CardScheme.VISA -> R.drawable.payu_visa
            CardScheme.AMEX -> R.drawable.payu_amex
            CardScheme.MAESTRO, CardScheme.SMAE -> R.drawable.payu_maestro
            CardScheme.RUPAY, CardScheme.DISCOVER -> R.drawable.payu_rupay
            CardScheme.JCB -> R.drawable.payu_jcb
            CardScheme.DINERS_CLUB -> R.drawable.payu_dinersclub
            else -> R.drawable.payu_cards_placeholder
        }

        cardMaxLength.value = when (info?.cardScheme) {
            CardScheme.MAESTRO, CardScheme.SMAE -> 17
            CardScheme.RUPAY, CardScheme.DISCOVER, CardScheme.JCB, CardScheme.ELO, CardScheme.DINERS_CLUB -> 19
            else -> 23
        }

        cvvLength.value = when (info?.cardScheme) {
            CardScheme.AMEX, CardScheme.DINERS_CLUB -> 4
            else -> 3
        }

        internationalCard.value = info != null && !info.isDomestic
        // The additional charge is not changed while the EMI tenure picker is shown.
        if (!showEmiTenure.value!!) {
            additionalCharge.value = info?.additionalCharge
        }

        cardType.value = info?.cardType
        cardCategory.value = info?.cardCategory
        // Checks an entered CVV again because the required length depends on the scheme: 4 digits
        // accepted for Amex fail after switching to a 3-digit scheme.
        if (cvv.isNotEmpty()) {
            cvvValid = CardUtils.isValidCvvLength(cardScheme.value, cvv.length)
            if (cvvValid) {
                cvvError.value = null
            } else {
                cvvError.value = applicationContext.getString(R.string.payu_cvv_error)
            }
            updatePayEnabled()
        }
    }

    /**
     * Keeps any error already showing, so an EMI or SI message is not replaced by the generic one.
     */
    fun updateCardNumberErrorMessage() {
        if (cardNumberError.value != null) {
            return
        }
        cardNumberError.value = if (cardType.value != null) {
            if (cardType.value == CardType.CC) {
                applicationContext.getString(R.string.payu_credit_card_number_error)
            }
            else {
                applicationContext.getString(R.string.payu_debit_card_number_error)
            }
        } else {
            applicationContext.getString(R.string.payu_card_number_error)
        }
    }

    /**
     * The focus flag is set before onCardNumberChanged runs, so the tint and clearing logic sees
     * the new focus.
     */
    fun onCardNumberFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            cardNumberFocused = true
            if (cardNumberError.value == null) {
                cardNumberErrorShown.value = true
            }
        } else {
            cardNumberFocused = false
        }
        onCardNumberChanged()
    }

    /**
     * On focus loss the expiry is checked again and its error text is set or cleared.
     */
    fun onExpiryFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            validateExpiryDate()
            expiryFocused = true
            if (expiryError.value == null) {
                expiryErrorVisible.value = true
            }
        } else {
            expiryFocused = false
            showExpiryError()
        }
    }

    private fun showExpiryError() {
        validateExpiryDate()
        if (expiryValid) {
            expiryError.value = null
        } else {
            expiryError.value = applicationContext.getString(R.string.payu_invalid_expiry)
        }
    }

    /**
     * On focus loss the CVV is checked again and the error text is set or cleared directly.
     */
    fun onCvvFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            validateCvv()
            cvvFocused = true
            if (cvvError.value == null) {
                cvvErrorVisible.value = true
            }
        } else {
            cvvFocused = false
            validateCvv()
            if (cvvValid) {
                cvvError.value = null
            } else {
                cvvError.value = applicationContext.getString(R.string.payu_cvv_error)
            }
        }
    }

    /**
     * Also raises the expiry and card-number errors, so typing a CVV shows problems in earlier
     * fields. An empty CVV counts as valid only for SMAE cards.
     */
    fun validateCvv() {
        if (!expiryValid) {
            expiryError.value = applicationContext.getString(R.string.payu_invalid_expiry)
        }
        if (!cardNumberValid) {
            updateCardNumberErrorMessage()
        }
        cvvValid = if (cvv.isNotEmpty() && CardUtils.isValidCvvLength(cardScheme.value, cvv.length)) {
            true
        } else if (cvv.isEmpty()) {
            cardScheme.value == CardScheme.SMAE
        } else {
            false
        }
        updateCvvError()
        updatePayEnabled()
    }

    /**
     * Checks input in MM/yy form. Shorter input is invalid without an error message, and five
     * characters are checked against month range and date.
     */
    fun validateExpiryDate() {
        if (!cardNumberValid) {
            updateCardNumberErrorMessage()
        }
        if (expiryDate.length < 5) {
            updateExpiryError()
            expiryValid = false
        } else if (expiryDate.length == 5) {
            val pattern = Regex("^(0?[1-9]|1[0-2])[/][0-9]{2}\$")
            var isValid = pattern.matches(expiryDate)
            if (isValid) {
                val sdf = SimpleDateFormat("MM/yy", Locale.getDefault())
                val date = sdf.parse(expiryDate)
                val now = Calendar.getInstance()
                val nowString = sdf.format(now.time)
                // The parsed date is the first day of the expiry month at midnight, so it is not
                // after now during that month; comparing the formatted strings accepts the current
                // month.
                isValid = date.after(now.time) || nowString == expiryDate
            }
            if (isValid) {
                val arr = expiryDate.split("/")
                expiryMonth = arr[0]
                // "yy" parsing turns the two digits into a full year, and "yyyy" formats it back.
                expiryYear = try {
                    val inputFormat = SimpleDateFormat("yy", Locale.getDefault())
                    val outputFormat = SimpleDateFormat("yyyy", Locale.getDefault())
                    val date = inputFormat.parse(arr[1])
                    outputFormat.format(date!!)
                } catch (e: ParseException) {
                    "00"
                }
                updateExpiryError()
                expiryValid = true
            } else {
                expiryValid = false
                expiryError.value = applicationContext.getString(R.string.payu_invalid_expiry)
            }
        }
        updatePayEnabled()
    }
}
