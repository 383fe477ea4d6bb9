/*
 * Runs the EMI card payment screen. It checks the typed card number, expiry and CVV, looks up the
 * card BIN, and lets the user pick an EMI tenure. It also publishes summary texts and offer totals
 * as LiveData. The constructor clones the EMI options passed as "emiList" into paymentOptionList
 * and reads the "paymentState" that decides which fields the submit button needs. Each input
 * setter runs its validator and then updateSubmitState. BIN lookups answer through onCardBinInfo,
 * and EMI calculations answer through onEmiCalculated, which fills the cloned options and
 * refreshes the summary of the selected tenure. selectEmiOption writes the chosen tenure's
 * interest and EmiOfferInfo into the shared InternalConfig, and proceedPayment needs that
 * selection before it pays.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.EmiCalculationListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.base.models.calculateEmi.EmiDetails
import com.payu.base.models.calculateEmi.EmiOfferInfo
import com.payu.base.models.calculateEmi.NceDiscount
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import java.util.Locale

/**
 * ViewModel backing the EMI card payment screen: card entry validation, tenure selection and EMI offers.
 */
open class EmiViewModel(application: Application, mParam: Map<String, Any?>?) : BaseViewModel(application), OnCardBinInfoListener,
    EmiCalculationListener {

    /**
     * The list as passed in mParam under "emiList"; bankCodesOf and requestEmiCalculation read
     * bank codes from it, but onEmiCalculated never changes it.
     */
    var initialEmiOptions: ArrayList<PaymentOption>? = null
    /**
     * Set to the updated list only when onEmiCalculated receives non-null details.
     */
    var calculatedEmiOptions: ArrayList<PaymentOption>? = null
    /**
     * Holds one clone() result per initial option; onEmiCalculated writes EMI values into these
     * entries, not into initialEmiOptions.
     */
    var paymentOptionList: ArrayList<PaymentOption> = ArrayList()

    /**
     * Emits the list of EMIOption entries after each successful calculation.
     */
    val emiOptionsLiveData = MutableLiveData<ArrayList<PaymentOption>>()

    val selectedEmiOptionLiveData = MutableLiveData<EMIOption?>()

    /**
     * Read with !! by isEmiSelectionValid, so it must be given a value before validateOffer runs,
     * or that call throws.
     */
    val showEmiTenureLayout = MutableLiveData<Boolean>()
    val tenureLayoutVisible = MutableLiveData<Boolean>()
    val titleText = MutableLiveData<String>()

    var tenureText =  MutableLiveData<String>()
    val selectedBankCode = MutableLiveData<String?>()
    /**
     * null means any card may take EMI, an empty list means none may, otherwise the first six
     * digits must be in the list.
     */
    var supportedBins: ArrayList<String>? = null
    /**
     * Used in the processing fee suffix and in choosing the AMEX CVV tooltip.
     */
    var bankShortName: String? = null
    val emiOfferAvailable = MutableLiveData<Boolean>()

    var additionalChargeLiveData =  MutableLiveData<Double?>()

    /**
     * Only written in selectEmiOption, from the chosen option's gst.
     */
    private var gstLiveData =  MutableLiveData<Double?>()


    val emiAmountText = MutableLiveData<String?>()
    val interestText = MutableLiveData<String?>()
    val emiSummaryVisible = MutableLiveData<Boolean>()
    val emiTenureSelected = MutableLiveData<Boolean>()

    /**
     * Holds the totalAmount string given to selectEmiOption; it is private and read nowhere in
     * this class.
     */
    private val totalAmountText = MutableLiveData<String?>()
    /**
     * Starts as a placeholder that onCardBinInfo creates to carry the BIN info. selectEmiOption
     * replaces it with the chosen tenure and carries the BIN info over. proceedPayment fills in
     * the card fields and pays it.
     */
    var currentEmiOption: EMIOption? = null

    /**
     * Emits currentEmiOption after every BIN lookup answer, including a null answer.
     */
    var cardBinEmiOption  = MutableLiveData<EMIOption?>()


    val layoutResId: MutableLiveData<Int> = MutableLiveData<Int>()

    // The card of the add-card screen; its observers also read it from Java.
    @JvmField
    val cardOption = CardOption()
    // GST of the fee, as (percentage, flat amount), for the checkout header.
    val gstCharges = MutableLiveData<Pair<Double?, Double?>>()
    // Further states of the add-card screen (AddCardFragment): the card number and CVV field
    // highlights and the card number's length limit, clearing the expiry, the keyboard hide
    // before the tenure sheet, and the consent text.
    val maxLengthLiveData = MutableLiveData<Int>()
    val highlightBackgroundLiveData = MutableLiveData<Boolean>()
    val focusHighlightLiveData = MutableLiveData<Boolean>()
    val backgroundHighlightLiveData = MutableLiveData<Boolean>()
    val clearTextLiveData = MutableLiveData<Boolean>()
    val isEmptyVisible = MutableLiveData<Boolean>()
    val toggleVisibilityLiveData = MutableLiveData<Boolean>()

    /**
     * The field is stored before the handler runs because the handlers read cardNumberInput.
     * cardNumberFormValid is read afterwards so it shows the result that updateCardValidity just
     * computed.
     */
    var cardNumberInput = ""
        set(value) {
            field=value
            inputChanged.value = true
            onCardNumberChanged()
            cardNumberFormValid.value = cardNumberValid
        }

    /**
     * Same order as the card number: store, validate with validateExpiry, then publish
     * expiryValid.
     */
    var expiryInput = ""
        set(value) {
            field=value
            inputChanged.value = true
            onExpiryChanged()
            expiryValidLiveData.value = expiryValid
        }

    /**
     * Same order: store, check against the current card scheme, then publish cvvValid.
     */
    var cvvInput = ""
        set(value) {
            field=value
            inputChanged.value = true
            onCvvChanged()
            cvvValidLiveData.value = cvvValid
        }

    /**
     * Set to true on every edit of any of the three card fields; nothing here sets it back.
     */
    var inputChanged = MutableLiveData<Boolean>()

    /**
     * Only updateCardValidity sets this to true; fewer than six digits or any failed check sets it
     * to false.
     */
    var cardNumberValid = false
    var expiryValid = false
    /**
     * Filled only when a five-character expiry passes Utils.isValidExpiry; proceedPayment copies
     * these onto the EMI option.
     */
    var expiryMonth = ""
    var expiryYear = ""
    val appContext =  application

    var expiryError = MutableLiveData<String?>()

    /**
     * Decides whether an expiry problem shows as a focus highlight (expiryErrorVisible) or as a
     * message.
     */
    var expiryFocused = false
    var expiryErrorVisible = MutableLiveData<Boolean>()
    var expiryValidLiveData = MutableLiveData<Boolean>()
    var cardScheme = MutableLiveData<CardScheme?>()

    var cardNumberError = MutableLiveData<String?>()

    /**
     * Starts false, so the button stays off until updateSubmitState first runs.
     */
    var submitEnabled = MutableLiveData<Boolean>(false)
    var cvvValid = false
    /**
     * When true, isCvvValidOrHidden and isExpiryValidOrHidden report valid whatever was typed.
     */
    val hideCvvExpiry = MutableLiveData<Boolean>()

    var cardNumberFocusError = MutableLiveData<Boolean>()
    var cvvValidLiveData = MutableLiveData<Boolean>()

    var cvvFocusError = MutableLiveData<Boolean>()

    var cvvFocused = false

    var cvvError = MutableLiveData<String?>()
    val disableCardNumber = MutableLiveData<Boolean>()
    /**
     * Set to true only in selectEmiOption. Every submit rule needs it, and onEmiCalculated
     * refreshes the selected tenure only when it is true.
     */
    var emiSelected = false

    /**
     * Starts true and is changed by checkCardSupportedForEmi. updateCardValidity treats false as
     * an invalid card even when the Luhn check passes.
     */
    var cardSupportedForEmi = true

    var cardNumberFocused = false

    /**
     * Part of every submit rule; onEmiCalculated sets it to true when a calculation ends, with or
     * without details.
     */
    var otherFieldsValid = true
    /**
     * A single space; the card number is compared and sent with every occurrence of it removed.
     */
    val whitespace = " "

    val phoneNumberText = MutableLiveData<String?>()

    val eligibilityCheckInProgress = MutableLiveData<Boolean>()
    val phoneNumberError = MutableLiveData<String?>()
    val phoneNumberColor = MutableLiveData<Int?>()

    val phoneNumberVisible = MutableLiveData<Boolean>()
    val eligibilityErrorText = MutableLiveData<String>()
    val cardNumberEditable = MutableLiveData<Boolean>()

    val cardInfoLocked = MutableLiveData<Boolean>()

    var phoneValid = false

    val cardImageDetails = MutableLiveData<ImageDetails>()

    val cardImageUrl = MutableLiveData<String?>()

    var cardNumberFormValid = MutableLiveData<Boolean>()

    /**
     * Taken from mParam "paymentState"; decides which submit rule updateSubmitState applies.
     */
    var currentPaymentState: PaymentState? = null

    var expiryFieldEnabled = MutableLiveData<Boolean>()

    var inputsLocked = MutableLiveData<Boolean>()

    /**
     * Read only by the fallback submit rule for payment states that have no rule of their own.
     */
    var cardValidForPayment  = false

    var panErrorMessage = MutableLiveData<String?>()

    val errorColorRes = MutableLiveData<Int>()

    var emiSummaryText = MutableLiveData<String?>()


    var processingFeeText = MutableLiveData<String?>()

    var emiAmountValue =  MutableLiveData<Double?>()

    /**
     * Holds the request built by requestEmiCalculation; this class does not send it from here,
     * calculateEmi does the sending.
     */
    var calculateEmiRequest = MutableLiveData<CalculateEmiRequest>()

    var paymentModeLiveData =  MutableLiveData<String>()
    var emiOptionsVisible =  MutableLiveData<Boolean?>()
    var emiFormVisible =  MutableLiveData<Boolean?>()


    var offerAppliedText = MutableLiveData<String?>()
    /**
     * Set to true when a recalculation changes the total payable amount of the selected tenure of
     * the same bank.
     */
    var emiAmountChanged = MutableLiveData<Boolean?>()
    /**
     * The six-digit BIN last sent for lookup; null while the number has fewer than six digits.
     */
    var lastCardBin: String? = null
    // Cleared by the BIN lookup callbacks; while true the lookup does not ask for offers again.
    var useCachedBin = false

    var expiryTooltip =  MutableLiveData<ToolTipModel?>()

    var cvvTooltip =  MutableLiveData<ToolTipModel?>()

    var tooltipVisible = MutableLiveData<Boolean>()

    var noCostEmiSelected = MutableLiveData<Boolean>()


    var cashbackText = MutableLiveData<String?>()

    val saveCardVisible =  MutableLiveData<Boolean>()
    var nudgeDismissed = MutableLiveData<Boolean>()
    val nudgeVisible =  MutableLiveData<Boolean?>()
    val offerColorRes =  MutableLiveData<Int?>()

    /**
     * When true, updateSubmitState ignores the payment state and always needs card number, CVV,
     * expiry and tenure.
     */
    private var useSimpleCardFlow = false

    init{
        // The entry is cast without a check; a value that is not an ArrayList throws
        // ClassCastException here.
        val paramList = mParam?.get("emiList")
        if (paramList != null) {
            initialEmiOptions = paramList as ArrayList<PaymentOption>
        }
        if (initialEmiOptions != null) {
            for (paymentOption in initialEmiOptions!!) {
                // Every entry must be an EMIOption, or the cast throws; each one is cloned so
                // calculated values never touch the caller's list.
                paymentOptionList.add((paymentOption as EMIOption).clone() as EMIOption)
            }
        }
        val valParamList = mParam?.get("paymentState")
        if (valParamList != null) {
            currentPaymentState = valParamList as PaymentState
        }
        // Sets saveCardVisible once at construction from the current SDK config.
        loadSavedCardOption()
    }

    /**
     * Collects the "bankCode" of each option whose otherParams is a HashMap. Options without one
     * are skipped, a null list gives an empty list, and duplicates are kept. For example, three
     * tenures of one bank give that bank code three times.
     */
    fun bankCodesOf(
        list: ArrayList<PaymentOption>? = initialEmiOptions
    ): ArrayList<String> {
        val codes = ArrayList<String>()
        if (list == null) return codes
        val options = list
        for (paymentOption in options) {
            val otherParams = paymentOption.otherParams
            if (otherParams is HashMap<*, *>) {
                val code = otherParams["bankCode"] as String?
                if (code != null) codes.add(code)
            }
        }
        return codes
    }

    /**
     * Picks the amount to show after discounts. If the option has instant no-cost or offer
     * discounts, their sum is taken off; for example, amount "1000" with 50 and 20 gives 930.0.
     * Otherwise a selected non-CASHBACK user offer's discount is taken off, and otherwise the
     * plain amount is shown. A non-numeric amount gives null.
     */
    fun updateEmiAmount(selectedOption: EMIOption?) {
        var calculatedAmount: Double? = null
        val offerDiscount = (selectedOption?.nceDiscount?.instant ?: 0.0) + (selectedOption?.offerDiscount?.instant ?: 0.0)
        if (offerDiscount != 0.0) {
            val primaryAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            calculatedAmount = primaryAmount?.minus(offerDiscount)
        } else if (InternalConfig.userSelectedOfferInfo!= null && InternalConfig.userSelectedOfferInfo?.offerType != "CASHBACK") {
            val primaryAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            val discount = InternalConfig.userSelectedOfferInfo?.discountDetailsOfOffers?.discount ?: 0.0
            calculatedAmount = primaryAmount?.minus(discount)
        } else {
            val primaryAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            calculatedAmount = primaryAmount
        }
         emiAmountValue.value = calculatedAmount
    }
    /**
     * Publishes the option as selected. It builds the summary from the amount less instant
     * discounts, the interest and the total payable; for example, 10000 with a 500 instant
     * discount shows 9500.00 as the principal. The summary is skipped when the total payable
     * amount is 0.0.
     */
    fun showEmiSummary(option: EMIOption?) {
        selectedEmiOptionLiveData.value= option
        val instantDiscounts = (option?.nceDiscount?.instant ?: 0.0) + (option?.offerDiscount?.instant ?: 0.0)
        val cashbackDiscounts = (option?.nceDiscount?.cashback ?: 0.0) + (option?.offerDiscount?.cashback ?: 0.0)
        if (option?.totalPayableAmount != 0.0) {
            val totalAmount = (SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()?.minus(instantDiscounts))
            val formattedAmount = Utils.formatAmount(
                String.format(
                    Locale.US, "%.2f",
                    totalAmount
                )
            )
            val formattedInterest = Utils.formatAmount(
                String.format(
                    Locale.US, "%.2f",
                    option?.interestCharged
                )
            )
            val formattedPayable = Utils.formatAmount(
                String.format(
                    Locale.US, "%.2f",
                    option?.totalPayableAmount
                )
            )
            emiSummaryText.value = appContext.getString(
                R.string.payu_emi_summary,
                formattedAmount,
                formattedInterest,
                formattedPayable
            )
        }
        // Cashback from the no-cost and offer discounts is shown only when their sum is above
        // zero; otherwise the text is cleared.
        if (cashbackDiscounts > 0) {
            cashbackText.value = Utils.formatAmount(
                String.format(
                    Locale.US, "%.2f",
                    cashbackDiscounts
                )
            ).let { appContext.getString(R.string.payu_cashback_info_text, it) }
        } else {
            cashbackText.value = null
        }
        if (option?.processingFeeMessage != null) {
            // The bank's fee note, built with bankShortName, is appended to the option's
            // processing fee message.
            processingFeeText.value = option.processingFeeMessage + " ${appContext.getString(R.string.payu_emi_fee_summary,bankShortName)}"
        } else {
            processingFeeText.value = null
        }
        // Runs last so emiAmountValue matches the option that was just shown.
        updateEmiAmount(option)
    }

    /**
     * Shows the summary for a tenure under a selected offer and stores the offer totals in
     * InternalConfig.emiOfferInfo. It then clears the no-cost flag, the summary and the fee texts.
     */
    fun showOfferSummary(option: EMIOption?) {
        if (InternalConfig.selectedOfferInfo?.totalCashbackDiscount != null && InternalConfig.selectedOfferInfo?.totalCashbackDiscount != 0.0) {
            cashbackText.value = Utils.formatAmount(
                String.format(
                    Locale.US, "%.2f",
                    InternalConfig.selectedOfferInfo?.totalCashbackDiscount
                )
            ).let { appContext.getString(R.string.payu_cashback_info_text, it) }
        } else {
            cashbackText.value = null
        }
        val offerInfo = EmiOfferInfo()
        val offerDiscount  = NceDiscount()
        val instantDiscount = InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
        offerDiscount.cashback =  InternalConfig.selectedOfferInfo?.totalCashbackDiscount ?: 0.0
        offerDiscount.instant = instantDiscount
        offerInfo.offerDiscount = offerDiscount
        // The amount less the offer's instant discount, plus InternalConfig.interestCharged; for
        // example, 10000 - 500 + 300 = 9800.0. A non-numeric amount makes parseDouble throw
        // NumberFormatException, and a null amount gives 0.0.
        offerInfo.totalPayableAmount =
            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.let {
                java.lang.Double.parseDouble(
                    it
                ) - instantDiscount
            }
                ?.plus(InternalConfig.interestCharged ?: 0.0) ?: 0.0

        InternalConfig.emiOfferInfo = offerInfo
        // The interest line is null when the option or its interestCharged is null.
        interestText.value = option?.interestCharged?.let { String.format(Locale.US, "%.2f", it) }
            ?.let {
                option.interestRate.let { interestRate ->
                    appContext.getString(
                        R.string.payu_applicable_interest_rupees,
                        it,
                        interestRate.toString()
                    )
                }
            }
        // Shows the formatted EMI value with the tenure in months, or null when emiValue is null.
        emiAmountText.value = option?.emiValue?.let { String.format(Locale.US, "%.2f", it) }
            ?.let { Utils.formatAmount(it) }
            ?.let {
                appContext.getString(
                    R.string.payu_pay_emi_amount,
                    it,
                    option.months.toString()
                )
            }

        noCostEmiSelected.value = false
        emiSummaryText.value = null
        processingFeeText.value = null
    }

    /**
     * Records the chosen tenure and rebuilds every summary from it; a null option changes nothing.
     * The emiText argument is shown at first, but in the non-no-cost branch showOfferSummary
     * replaces it with text built from emiValue.
     */
    open fun selectEmiOption(selectedOption: EMIOption?,emiText:String,totalAmount:String) {
        if (selectedOption != null) {
            selectedEmiOptionLiveData.value = selectedOption
            emiSelected = true
            additionalChargeLiveData.value= selectedOption.additionalCharge
            gstLiveData.value= selectedOption.gst
            // The BIN info is stored on the placeholder by onCardBinInfo, so it is moved onto the
            // new option before the placeholder is replaced.
            val cardBinInfo = currentEmiOption?.cardBinInfo
            selectedOption.cardBinInfo = cardBinInfo
            currentEmiOption = selectedOption
            emiAmountText.value = emiText
            noCostEmiSelected.value = selectedOption.isNoCostEmi
            totalAmountText.value = totalAmount
            emiTenureSelected.value = true
            emiSummaryVisible.value = true
            tenureLayoutVisible.value= true
            // Must be set before showOfferSummary, which adds InternalConfig.interestCharged into
            // its total.
            InternalConfig.interestCharged = selectedOption.interestCharged
            val offerInfo = EmiOfferInfo()

            // A no-cost tenure with a calculated total keeps its nceDiscount; any other tenure
            // goes through the offer summary.
            if (selectedOption.isNoCostEmi && selectedOption.totalPayableAmount != 0.0) {

                offerInfo.nceDiscount = selectedOption.nceDiscount
                interestText.value = appContext.getString(R.string.payu_no_interest_charged)
            } else {
                showOfferSummary(selectedOption)
            }
            // Runs after showOfferSummary, so the summary and fee texts that showOfferSummary
            // clears are written again here.
            showEmiSummary(selectedOption)
            // Replaces the EmiOfferInfo that showOfferSummary stored. The total is the calculated
            // total, or the amount plus interest when none was calculated; for example, 10000 +
            // 300 = 10300.0.
            if (selectedOption.totalPayableAmount != 0.0) {
                offerInfo.totalPayableAmount = selectedOption.totalPayableAmount

            } else {
                offerInfo.totalPayableAmount =
                    (SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.let {
                        java.lang.Double.parseDouble(
                            it
                        )
                    } ?: 0.0)
                        .plus(selectedOption.interestCharged)
            }
            offerInfo.offerDiscount = selectedOption.offerDiscount
            InternalConfig.emiOfferInfo = offerInfo
            val bankCode = Utils.getValueFromPaymentOption(
                "bankCode",
                selectedOption.otherParams as? HashMap<*, *>
            ) as String?
            if (bankCode != null) {
                selectedBankCode.value = bankCode
                emiOfferAvailable.value = Utils.isOfferAvailable(bankCode, PaymentType.EMI)
            }
            // paymentType is read with !!, so an option without a payment type throws here.
            AnalyticsUtils.logEmiTenureClicked(
                appContext,
                "EMI Tenure Selection",
                selectedOption.paymentType!!
            )
            paymentModeLiveData.value = "EMI"
            updateSubmitState(currentPaymentState)
            updateEmiAmount(selectedOption)
        }
    }

    fun markTenureSelected() {
        emiTenureSelected.value = true
    }

    /**
     * Pays the card entered on the add-card screen as the selected EMI tenure: the card fields
     * are copied onto that option. Without a selected tenure nothing is paid.
     */
    open fun proceedPayment() {
        val emiOption = currentEmiOption ?: return
        // Spaces are stripped before payment, so "4111 1111 1111 1111" is sent as 16 digits.
        emiOption.cardNumber = cardNumberInput.replace(whitespace, "", true)
        emiOption.expiryMonth = expiryMonth
        emiOption.expiryYear = expiryYear
        emiOption.cvv = cvvInput
        emiOption.shouldSaveCard = cardOption.shouldSaveCard
        updatePaymentState(emiOption)
    }

    /**
     * Handles the EMI calculation result. It writes the amounts into the cloned options and
     * publishes them. If a tenure was selected, it rebuilds that tenure's texts and InternalConfig
     * values under the current offer.
     */
    override fun onEmiCalculated(emiDetails: ArrayList<EmiDetails>?) {
        emiSummaryText.value = null
        processingFeeText.value = null
        // Read before the loop changes any option, so the old total is still known if the selected
        // option is one of the objects updated below.
        val previousTotal = currentEmiOption?.totalPayableAmount
        val updatedList = ArrayList<PaymentOption>()
        // Only EMIOption entries take part; any other entry in paymentOptionList is dropped from
        // the published list.
        for (paymentOption in paymentOptionList) {
            if (paymentOption is EMIOption) {
                updatedList.add(paymentOption)
            }
        }
        if (emiDetails != null) {
            for (paymentOption in updatedList) {
                val otherParams = paymentOption.otherParams
                if (otherParams is HashMap<*, *>) {
                    val bankCode = otherParams["bankCode"] as String?
                    for (emiInfo in emiDetails) {
                        // Options are matched to details by bank code alone. When several details
                        // share a code, each one overwrites the values in turn, and the last one
                        // wins.
                        if (bankCode == emiInfo.emiBankCode) {
                            val emiOption = paymentOption as EMIOption
                            emiOption.emiValue = emiInfo.emiAmount
                            emiOption.interestCharged = emiInfo.emiInterestPaid
                            emiOption.totalPayableAmount = emiInfo.totalPayableAmount
                            emiOption.nceDiscount = emiInfo.nceDiscount
                            emiOption.offerDiscount = emiInfo.offerDiscount
                            // A tenure counts as no-cost only when its nceDiscount exists and its
                            // total is not 0.0.
                            emiOption.isNoCostEmi = emiOption.nceDiscount != null && emiOption.nceDiscount!!.total != 0.0
                            // A missing processing fee leaves the option's earlier fee in place.
                            emiInfo.processingFee?.let { emiOption.processingFee = it.toDouble() }
                            emiOption.processingFeeMessage = emiInfo.processingFeeMessage
                        }
                    }
                }
            }
            emiOptionsLiveData.value= updatedList
            for (paymentOption in updatedList) {
                if (emiSelected) {
                    if (currentEmiOption != null) {
                        val emiOption = paymentOption as EMIOption
                        // The selected tenure is found again by its number of months, and then
                        // checked against its bank code.
                        if (emiOption.months == currentEmiOption?.months) {
                            val selectedCode = (currentEmiOption?.otherParams as? HashMap<*, *>)?.get("bankCode")
                            // For example, a stored total of 10500.0 and a new total of 10300.0
                            // for the same bank and months sets emiAmountChanged.
                            if ((emiOption.otherParams as? HashMap<*, *>)?.get("bankCode") == selectedCode && emiOption.totalPayableAmount != previousTotal) {
                                emiAmountChanged.value = true
                            }
                            // Chosen when the selected offer is no-cost and this tenure is also
                            // no-cost with a calculated total. The no-cost discount, interest and
                            // EMI text are then published directly.
                            if (InternalConfig.selectedOfferInfo!=null && InternalConfig.selectedOfferInfo?.isNoCostEmi == true && emiOption.isNoCostEmi && (emiOption.totalPayableAmount != 0.0)) {
                                val offerInfo = EmiOfferInfo()

                                offerInfo.nceDiscount = emiOption.nceDiscount
                                offerInfo.offerDiscount = emiOption.offerDiscount
                                offerInfo.totalPayableAmount = emiOption.totalPayableAmount
                                noCostEmiSelected.value = true
                                InternalConfig.interestCharged = emiOption.interestCharged
                                interestText.value =
                                    appContext.getString(R.string.payu_no_interest_charged)
                                InternalConfig.emiOfferInfo = offerInfo

                                emiAmountText.value =
                                    emiOption.emiValue?.let { String.format(Locale.US, "%.2f", it) }
                                        ?.let { Utils.formatAmount(it) }?.let {
                                            appContext.getString(
                                                R.string.payu_pay_emi_amount,
                                                it,
                                                emiOption.months.toString()
                                            )
                                        }
                            } else if (InternalConfig.selectedOfferInfo != null) {
                                val offerInfo = EmiOfferInfo()
                                offerInfo.offerDiscount = emiOption.offerDiscount
                                offerInfo.totalPayableAmount = emiOption.totalPayableAmount
                                InternalConfig.interestCharged = emiOption.interestCharged
                                InternalConfig.emiOfferInfo = offerInfo
                                showOfferSummary(emiOption)
                            } else {
                                noCostEmiSelected.value = false
                                cashbackText.value=null
                                val interest =
                                    String.format(Locale.US, "%.2f", paymentOption.interestCharged)
                                InternalConfig.interestCharged = emiOption.interestCharged
                                interestText.value = appContext.getString(
                                    R.string.payu_applicable_interest_rupees,
                                    interest,
                                    emiOption.interestRate.toString()
                                )
                                emiAmountText.value = emiOption.emiValue?.let {
                                    String.format(
                                        Locale.US, "%.2f",
                                        it
                                    )
                                }?.let { Utils.formatAmount(it) }?.let {
                                    appContext.getString(
                                        R.string.payu_pay_emi_amount,
                                        it,
                                        emiOption.months.toString()
                                    )
                                }
                                noCostEmiSelected.value = false
                                emiSummaryText.value = null
                                processingFeeText.value = null
                            }
                            showEmiSummary(emiOption)
                        }
                    }
                }
            }
            calculatedEmiOptions = updatedList
        }
        // These run even when emiDetails is null, so the progress flag drops and the submit state
        // is checked again after every answer.
        progressDialogVisible.value = false
        otherFieldsValid = true
        updateSubmitState(currentPaymentState)

    }

    /**
     * Only logs the error; it changes no LiveData, so the progress flag from calculateEmi stays on
     * unless showProgressDialog(false) is called.
     */
    override fun onError(errorResponse: ErrorResponse) {
        AnalyticsUtils.logEventNameForKibana(appContext, "error_code" + errorResponse.errorCode + " Error_Message" + errorResponse.errorMessage)
    }

    override fun showProgressDialog(showDialog: Boolean) {
        progressDialogVisible.value = showDialog
    }

    /**
     * A null BIN info clears the scheme, so the length and CVV checks then run without one.
     */
    open fun updateCardScheme(cardBinInfo: CardBinInfo?) {
        cardScheme.value= cardBinInfo?.cardScheme
    }

    /**
     * Does nothing while the card number is disabled. It sets an error for an invalid number but
     * never clears one.
     */
    fun validateCardNumber() {
        if (disableCardNumber.value != null && disableCardNumber.value == true) return
        if (!cardNumberValid) {
            cardNumberError.value= appContext.getString(R.string.payu_card_number_error)
        }
    }

    /**
     * Sets messages only for invalid fields and leaves valid fields' messages as they are. It
     * ignores hideCvvExpiry.
     */
    fun validateAllFields() {
        if (!cardNumberValid) {
            validateCardNumber()
        }
        if (!expiryValid) {
            expiryError.value= appContext.getString(R.string.payu_invalid_expiry)
        }
        if (!cvvValid) {
            cvvError.value= appContext.getString(R.string.payu_cvv_error)
        }
    }

    fun isCvvValidOrHidden(): Boolean {
        return if (hideCvvExpiry.value != null && hideCvvExpiry.value == true) {
            true
        } else {
            cvvValid
        }
    }

    fun isExpiryValidOrHidden(): Boolean {
        return if (hideCvvExpiry.value != null && hideCvvExpiry.value == true) {
            true
        } else {
            expiryValid
        }
    }

    /**
     * Checks the BIN against supportedBins. For example, with ["411111"], "4111112222" is
     * supported and "5500001111" gets the unsupported error. Numbers shorter than six digits keep
     * the previous result.
     */
    fun checkCardSupportedForEmi(cardNumber: String) {
        if (supportedBins == null) {
            cardSupportedForEmi = true
            return
        }
        if (supportedBins?.isEmpty() == true) {
            cardSupportedForEmi = false
            cardNumberError.value= appContext.getString(R.string.payu_card_not_supported_for_emi_payments)
            return
        }
        if (cardNumber.length > 5) {
            if (supportedBins?.contains(cardNumber.substring(0, 6)) == true) {
                cardSupportedForEmi = true
            } else {
                cardSupportedForEmi = false
                cardNumberError.value= (appContext.getString(R.string.payu_card_not_supported_for_emi_payments))
            }
        }
    }

    /**
     * While the field has focus, the error is cleared and the primary colour is used. On blur, a
     * valid number gets the neutral colour and an invalid one gets the error text and colour.
     */
    fun validatePhoneNumber(hasFocus: Boolean, number: String) {
        phoneValid =
            number.isNotEmpty() && Utils.isValidPhoneNumber(number)
        if (hasFocus) {
            phoneNumberError.value= null
            phoneNumberColor.value= R.color.one_payu_colorPrimary
        } else {
            if (phoneValid) {
                phoneNumberColor.value=  (R.color.payu_color_338f9dbd)
            } else {
                phoneNumberError.value= appContext.getString(R.string.payu_invalid_mobile_number)
                phoneNumberColor.value=  R.color.payu_color_de350b
            }
        }
    }

    /**
     * The answer comes back through onEmiCalculated, or through onError, because this instance is
     * passed as the listener.
     */
    fun calculateEmi(calculateEmiRequest: CalculateEmiRequest) {
        progressDialogVisible.value = true
        SdkUiInitializer.apiLayer?.calculateEmiApi(calculateEmiRequest, this)
    }

    /**
     * When the tenure layout is shown, a tenure must have been picked; otherwise the selection
     * always counts as valid.
     */
    fun isEmiSelectionValid(): Boolean {
        return if (showEmiTenureLayout.value!!) {
            emiSelected
        } else {
            true
        }
    }

    /**
     * Sends the offer check only with a valid card and tenure. bankCode is null when the current
     * option has no "bankCode". The answer comes back to this instance as the listener.
     */
    fun validateOffer(category: String) {
        val bankCode = Utils.getValueFromPaymentOption(
            "bankCode",
            currentEmiOption?.otherParams as? HashMap<*, *>
        ) as String?
        if (isEmiSelectionValid() && cardNumberValid) {
            InternalConfig.paymentOptionSelected = true
            loading.value = Event(true)
            val cardNumber = cardNumberInput.replace(" ", "", ignoreCase = true)
            SdkUiInitializer.apiLayer?.validateOfferDetails(
                category,
                cardNumber,
                bankCode, null,this
            )
        }
    }

    /**
     * Runs on every card number edit. It checks EMI support, starts a BIN lookup when a new BIN
     * appears, and ends by checking the card's validity again.
     */
    open fun onCardNumberChanged() {
        val cardNumber = cardNumberInput.replace(whitespace, "", ignoreCase = true)
        // An empty number clears the error instead of being reported as unsupported.
        if (cardNumber.isNotEmpty()) {
            checkCardSupportedForEmi(cardNumber)
        } else {
            cardNumberError.value= null
        }
        // The BIN lookup fires only when the first six digits change, not on every keystroke.
        // lastCardBin is reset when the number shrinks, so retyping the same six digits repeats
        // the lookup.
        if (cardNumber.length > 5) {
            if (cardNumber.substring(0, 6) != lastCardBin) {
                lastCardBin = cardNumber.substring(0, 6)
                SdkUiInitializer.apiLayer?.getCardBinInfo(cardNumber.substring(0, 6), this)
            }
        } else {
            // Below six digits no lookup is possible, so the card is invalid. AMEX is still
            // recognised from the first digits so the scheme, and with it the CVV rules, apply
            // early.
            cardNumberValid = false
            lastCardBin = null
            if (Utils.isAmexCard(cardNumber)) {
                val cardBinInfo = CardBinInfo()
                cardBinInfo.cardScheme = CardScheme.AMEX
                updateCardScheme(cardBinInfo)
            } else {
                cardNumberError.value= (null)
                updateCardScheme(null)
            }
        }
        updateCardValidity()
    }

    /**
     * The card is valid only if the format, the length for the current scheme, the Luhn check and
     * EMI support all pass. For example, a 16-digit number that passes Luhn but has an unsupported
     * BIN is invalid. offerAppliedText is cleared only while no card error is shown.
     */
    open fun updateCardValidity() {
        val cardNumber = cardNumberInput.replace(whitespace, "", ignoreCase = true)
        if (Utils.isValidNumberFormat(cardNumber)
            && Utils.isValidCardLength(cardScheme.value, cardNumber.length)
        ) {
            if (Utils.luhn(cardNumber) && cardSupportedForEmi) {
                cardNumberValid = true
                if (offerAppliedText.value== null) {
                    cardNumberError.value= (null)
                }
            } else {
                cardNumberValid = false
                // A failed card withdraws an auto-applied offer by emitting offerApplied false.
                if (InternalConfig.selectedOfferInfo!=null && InternalConfig.selectedOfferInfo?.isAutoApply == true) offerApplied.value =
                    Event(false)
                if (cardNumberError.value== null) {
                    offerAppliedText.value= (null)
                }
                InternalConfig.paymentOptionSelected = false
            }
        } else {
            if (InternalConfig.selectedOfferInfo!= null && InternalConfig.selectedOfferInfo?.isAutoApply == true) {
                offerApplied.value = Event(false)
            }
            cardNumberValid = false
            InternalConfig.paymentOptionSelected = false
            if (cardNumberError.value== null) {
                offerAppliedText.value= null
            }

        }
        // Runs after validity changes so the submit button follows the card result.
        updateSubmitState(currentPaymentState)
    }

    open fun onExpiryChanged() {
        validateExpiry()
        updateSubmitState(currentPaymentState)
    }

    /**
     * Checking the CVV also reports an invalid expiry. The CVV counts as valid if it fits the
     * scheme, or if it is empty and the scheme needs no CVV.
     */
    open fun onCvvChanged() {
        if (!expiryValid) {
            expiryError.value= (appContext.getString(R.string.payu_invalid_expiry))
        }
        val cvvValidInfo: Boolean = (Utils.isValidCvv(cvvInput, cardScheme.value)
                || cvvInput.isEmpty() && Utils.isCvvLessCard(cardScheme.value))
        cvvValid = cvvValidInfo
        // While focused, only the highlight is shown; when unfocused, the error is cleared here
        // and set again by onCvvFocusChanged.
        if (cvvFocused) {
            cvvFocusError.value= (true)
        } else {
            cvvError.value= (null)
        }
        updateSubmitState(currentPaymentState)
    }

    /**
     * On focus, the number is checked again and highlighted only when no error is showing. On
     * blur, the highlight is removed and an error is set for an invalid number.
     */
    fun onCardNumberFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            cardNumberFocused = true
            onCardNumberChanged()
            if (cardNumberError.value == null) {
                cardNumberFocusError.value=  true
            }
        } else {
            cardNumberFocusError.value=  false
            cardNumberFocused = false
            validateCardNumber()
            if (!cardNumberValid) {
                validateCardNumber()
            }
        }
    }

    /**
     * expiryFocused is set after onExpiryChanged on focus, so that one check still behaves as if
     * the field were unfocused.
     */
    fun onExpiryFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onExpiryChanged()
            expiryFocused = true
            if (expiryError.value== null) {
                expiryErrorVisible.value= true
            }
        } else {
            expiryFocused = false
            onExpiryChanged()
            if (expiryValid) {
                expiryError.value= (null)
            } else {
                expiryError.value= (appContext.getString(R.string.payu_invalid_expiry))
            }
        }
    }

    /**
     * Same order as the expiry handler: validate first, then set the focus flag, and on blur show
     * or clear the CVV error.
     */
    fun onCvvFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onCvvChanged()
            cvvFocused = true
            if (cvvError.value== null) {
                cvvFocusError.value= (true)
            }
        } else {
            cvvFocused = false

            onCvvChanged()
            if (cvvValid) {
                cvvError.value= (null)
            } else {
                cvvError.value= (appContext.getString(R.string.payu_cvv_error))
            }
        }
    }

    // Enables the submit button depending on which fields the payment state requires
    fun updateSubmitState(paymentState: PaymentState?) {
        if (!useSimpleCardFlow) {
            // The Cardnum states need no CVV or expiry, and the Mobile states also need a valid
            // phone number. Any other state uses cardValidForPayment instead of the field checks.
            when (paymentState) {
                PaymentState.CardMobileTenureEligibility -> submitEnabled.value=
                    (isCvvValidOrHidden()
                            && cardNumberValid
                            && isExpiryValidOrHidden()
                            && phoneValid
                            && emiSelected && otherFieldsValid
                            )

                PaymentState.CardnumMobileTenureEligibility -> submitEnabled.value=
                    (cardNumberValid
                            && phoneValid
                            && emiSelected && otherFieldsValid)

                PaymentState.CardTenureEligibility -> submitEnabled.value=
                    (isCvvValidOrHidden()
                            && cardNumberValid
                            && isExpiryValidOrHidden()
                            && emiSelected && otherFieldsValid)

                PaymentState.CardnumTenureEligibility -> submitEnabled.value=
                    (cardNumberValid
                            && (emiSelected && otherFieldsValid))

                else -> submitEnabled.value=
                    (cardValidForPayment && phoneValid && (emiSelected && otherFieldsValid))
            }
        } else {
            submitEnabled.value=
                (isCvvValidOrHidden() && cardNumberValid && isExpiryValidOrHidden() && (emiSelected && otherFieldsValid))
        }
    }

    /**
     * A BIN answer that arrives before any tenure is chosen is kept on a new placeholder
     * EMIOption; a null answer clears the card scheme.
     */
    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        if (currentEmiOption == null) {
            currentEmiOption = EMIOption()
        }
        currentEmiOption?.cardBinInfo = cardBinInfo
        cardBinEmiOption.value= (currentEmiOption)
        updateCardScheme(cardBinInfo)
    }

    /**
     * Expects "MM/YY". Shorter input is invalid but shows no message unless the field is focused.
     * A valid five-character value such as "08/27" sets expiryMonth to "08" and passes "27" to
     * Utils.getExpiryYear. Longer input leaves the earlier result unchanged.
     */
    fun validateExpiry() {
        if (expiryInput.length < 5) {
            if (expiryFocused) {
                expiryErrorVisible.value= true
            } else {
                expiryError.value= (null)
            }
            expiryValid = false
        } else if (expiryInput.length == 5) {
            if (!Utils.isValidExpiry(expiryInput)) {
                expiryValid = false
                expiryError.value= (appContext.getString(R.string.payu_invalid_expiry))
            } else {
                val monthYear = expiryInput.split("/")
                expiryMonth = monthYear[0]
                expiryYear = Utils.getExpiryYear(monthYear[1])
                if (expiryFocused) {
                    expiryErrorVisible.value= true
                } else {
                    expiryError.value= (null)
                }
                expiryValid = true
            }
        }
    }

    /**
     * Returns only the selected tenure's bank code when it has one; otherwise it returns every
     * bank code from initialEmiOptions.
     */
    fun getBankCodes(): ArrayList<String>? {
        val selected = currentEmiOption?.otherParams as? HashMap<*, *>
        var codes: ArrayList<String>? = null
        if (selected != null) {
            val code = selected["bankCode"] as String?
            if (code != null) {
                codes = ArrayList()
                codes.add(code)
            }
        }
        return if (codes.isNullOrEmpty()) bankCodesOf() else codes
    }

    /**
     * Shows the expiry tooltip; it has no image, unlike the CVV tooltips.
     */
    fun showExpiryTooltip() {
        tooltipVisible.value= true
        val extraText = appContext.getString(R.string.payu_card_expiry)
        val headingText = appContext.getString(R.string.payu_credit_card_expiry)
        expiryTooltip.value= (ToolTipModel(extraText, headingText, null))
    }

    fun showCvvTooltip() {
        tooltipVisible.value= (true)
        // The AMEX tooltip is also chosen when bankShortName contains the AMEX scheme name, even
        // before the scheme is known.
        if (cardScheme.value == CardScheme.AMEX || bankShortName?.contains(
                CardScheme.AMEX.name
            )== true
        ) {
            cvvTooltip.value= (ToolTipModel(
                appContext.getString(R.string.payu_what_is_csc),
                appContext.getString(R.string.payu_the_card_security_code),
                R.drawable.payu_tt_amex_cvv
            ))
        } else {
            cvvTooltip.value= (ToolTipModel(
                appContext.getString(R.string.payu_what_is_cvv),
                appContext.getString(R.string.payu_the_card_verification_value),
                R.drawable.payu_tt_cvv
            ))
        }
    }

    /**
     * Decides whether the save-card option is shown. With quick pay off and a non-empty user
     * credential, only enableSavedCard counts. Otherwise both quick pay and enableSavedCard must
     * be on, so no credential and quick pay off hides it.
     */
    fun loadSavedCardOption() {
        val paramUserCredential =
            SdkUiInitializer.apiLayer?.payUPaymentParams?.userCredential
        val hasParamCredential = paramUserCredential != null && paramUserCredential.isNotEmpty()
        val quickPayEnabled = InternalConfig.isQuickPayEnabled
        val savedCardEnabled = SdkUiInitializer.apiLayer?.config?.enableSavedCard
        if (!quickPayEnabled && hasParamCredential) {
            saveCardVisible.value= (savedCardEnabled == true)
            return
        }
        saveCardVisible.value= (quickPayEnabled && savedCardEnabled == true)
    }

    /**
     * Opens the save-card nudge sheet and marks it as not dismissed.
     */
    fun showSaveCardNudge() {
        nudgeVisible.value= (true)
        nudgeDismissed.value= (false)
        layoutResId.value= (R.layout.save_card_nudge_bottomsheet)
    }


    /**
     * Builds a non-BIN request for all initial bank codes. A missing or non-numeric amount becomes
     * 0.0. The request is only published; calculateEmi does the sending.
     */
    fun requestEmiCalculation() {
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount ?: "0.0"
        val amountValue = amount.toDoubleOrNull() ?: 0.0
        val bankCodes = bankCodesOf()
        val emiRequest =
            CalculateEmiRequest(
                isCardBin = false,
                bankCode = bankCodes,
                transactionAmount = amountValue
            )
        calculateEmiRequest.value= (emiRequest)
    }

    /**
     * With a selected offer, auto-apply shows the applied text in green and otherwise clears it
     * with the grey colour. Without an offer, the text is always cleared.
     */
    fun updateOfferApplied(autoApply: Boolean) {
        if (InternalConfig.selectedOfferInfo != null) {
            offerColorRes.value= (if (autoApply) R.color.payu_color_36b37e else R.color.payu_color_808080)
            offerAppliedText.value= (if (autoApply) appContext.getString(R.string.payu_offer_applied) else null)

        } else {
            offerAppliedText.value= (null)
        }
    }
}
