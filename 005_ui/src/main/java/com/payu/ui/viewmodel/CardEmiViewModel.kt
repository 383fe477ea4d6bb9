/*
 * Drives an EMI card-payment form: it validates the card number, expiry, CVV and mobile number,
 * looks up BIN details and requests EMI calculations, then publishes the results to the UI through
 * many LiveData fields. Setting cardNumber runs onCardNumberChanged, which checks EMI support
 * against supportedBins, fetches BIN details once per new six-digit prefix and then re-checks card
 * validity. Each validator ends in updatePayButtonState, which combines the private validity flags
 * according to the PaymentState read from the config map. Selecting a tenure with selectEmiOption
 * fills the summary texts, writes offer data into InternalConfig and emits a CalculateEmiRequest
 * on calculateEmiRequest. fetchEmiCalculation sends such a request with this object as both
 * listeners, and onEmiCalculated merges the returned EmiDetails into cloned options by bank code
 * and refreshes the selected tenure's texts.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.EmiCalculationListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.EMIOption
import com.payu.base.models.ErrorResponse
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
 * The config map may carry "emiList" and "paymentState", both read in init; the class passes
 * itself as the BIN and EMI-calculation listener in fetchEmiCalculation.
 */
abstract class CardEmiViewModel(application: Application, configDataObjectMap: Map<String?, Any>?) :
    BasePaymentViewModel(application), OnCardBinInfoListener, EmiCalculationListener {
    /**
     * Options as received from the config; collectBankCodes reads bank codes from these, while
     * calculated values go into the clones in emiOptions.
     */
    var emiList: ArrayList<PaymentOption>? = null
    /**
     * Kept for string resource lookups in every text that is built here.
     */
    val application2: Application = application

    val cardNumberChanged = MutableLiveData<Boolean>()
    /**
     * Set only by updateCardValidity; cleared as well when the BIN lookup returns no info or fewer
     * than six digits are entered.
     */
    private var cardValid = false
    val phoneValidLiveData = MutableLiveData<Boolean>()

    /**
     * Clones of emiList entries; onEmiCalculated writes EMI results into these clones rather than
     * into the emiList objects.
     */
    private var emiOptions = ArrayList<PaymentOption>()
    /**
     * Null means every card counts as supported, an empty list means none is, otherwise the first
     * six digits must appear in the list.
     */
    var supportedBins: ArrayList<String>? = null

    /**
     * Starts true so a card counts as supported until validateEmiSupport decides otherwise.
     */
    private var cardSupported = true
    /**
     * Set once a tenure is chosen in selectEmiOption; every branch of updatePayButtonState
     * requires it.
     */
    private var emiSelected = false
    val filteredOptions = MutableLiveData<ArrayList<PaymentOption>>()

    val selectedEmiOption = MutableLiveData<EMIOption>()
    val totalAmountText = MutableLiveData<String>()

    private var expiryValid = false
    private var expiryMonth = ""
    private var expiryYear = ""

    private var cvvValid = false

    /**
     * Chooses which fields updatePayButtonState requires; null falls through to the else branch.
     */
    private var paymentState: PaymentState? = null
    /**
     * Read only in the fallback branch of updatePayButtonState.
     */
    private var forceEnabled = false
    /**
     * When true, updatePayButtonState ignores paymentState and requires CVV, card, expiry, tenure
     * and a finished calculation.
     */
    private var skipStateFlag = false

    val tenureEnabled = MutableLiveData<Boolean>()
    val tenureVisible = MutableLiveData<Boolean>()
    val summaryVisible = MutableLiveData<Boolean>()

    /**
     * The chosen tenure, or a blank EMIOption created by onCardBinInfo to hold BIN info before any
     * tenure is chosen.
     */
    private var currentEmiOption: EMIOption? = null
    /**
     * Inserted into the fee summary text and checked for the AMEX scheme name when choosing the
     * CVV tooltip.
     */
    var feeSuffix: String? = null

    val additionalCharge: MutableLiveData<Double?> = MutableLiveData()
    val gstPair: MutableLiveData<Pair<Double?, Double?>> = MutableLiveData()

    val cardBinOption: MutableLiveData<EMIOption?> = MutableLiveData()
    val cardSchemeLive: MutableLiveData<*> = MutableLiveData<Any>()
    val saveCardVisible: MutableLiveData<Boolean?> = MutableLiveData()

    val cardScheme: MutableLiveData<CardScheme?> = MutableLiveData()

    var binFetched = false
    private var cardDirty = false

    val skipStateCheck: MutableLiveData<Boolean> = MutableLiveData()
    val cvvHintVisible: MutableLiveData<Boolean?> = MutableLiveData()
    val tooltipVisible: MutableLiveData<Boolean> = MutableLiveData()

    val cardValidLive: MutableLiveData<Boolean> = MutableLiveData()

    val cvvFocusRequest: MutableLiveData<Boolean> = MutableLiveData()
    val expiryCleared: MutableLiveData<Boolean> = MutableLiveData()
    val cardScheme2: MutableLiveData<CardScheme?> = MutableLiveData()
    val expiryError: MutableLiveData<String?> = MutableLiveData()
    val cvvError: MutableLiveData<String?> = MutableLiveData()
    val cvvFilled = MutableLiveData<Boolean?>()
    val cardFieldsValid: MutableLiveData<Boolean?> = MutableLiveData()
    val cardNumberError: MutableLiveData<String?> = MutableLiveData()
    private var expiryFocused = false
    private var cardNumberFocused = false

    val emiSummaryText = MutableLiveData<String?>()
    val feeMessage = MutableLiveData<String?>()
    val offerAppliedText = MutableLiveData<String?>()
    val offerColor = MutableLiveData<Int>()
    val expiryPrompt = MutableLiveData<Boolean>()
    val revisedPrincipal = MutableLiveData<Double?>()
    val offerAvailable: MutableLiveData<Boolean?> = MutableLiveData()

    val calculateEmiRequest: MutableLiveData<CalculateEmiRequest?> = MutableLiveData()

    val cardNumberFocus: MutableLiveData<*> = MutableLiveData<Any>()

    val emiOptionsState: MutableLiveData<*> = MutableLiveData<Any>()
    /**
     * Last six-digit prefix sent for a BIN lookup, so the lookup fires only when the prefix
     * changes; reset when fewer than six digits remain.
     */
    private var lastBin: String? = null
    /**
     * Starts false so the pay button stays disabled until updatePayButtonState first passes.
     */
    val payEnabled: MutableLiveData<Boolean?> = MutableLiveData(false)

    val selectedBankCode: MutableLiveData<String> = MutableLiveData()
    val tenureText: MutableLiveData<String> = MutableLiveData()
    val calculateRequestLive: MutableLiveData<Boolean> = MutableLiveData()

    val interestText: MutableLiveData<String?> = MutableLiveData()
    val cvvRequired = MutableLiveData<Boolean>()
    private var cvvFocused = false

    val cvvTooltip: MutableLiveData<ToolTipModel?> = MutableLiveData()
    val saveCardToggle = MutableLiveData<Boolean>()
    val mobileInputState: MutableLiveData<*> = MutableLiveData<Any>()
    val cashbackText: MutableLiveData<String?> = MutableLiveData()
    val cardFocused = MutableLiveData<Boolean?>()

    val emiSelectionLive: MutableLiveData<*> = MutableLiveData<Any>()
    val cvvLabel = MutableLiveData<String?>()
    val mobileErrorText = MutableLiveData<String?>()
    val mobileHint = MutableLiveData<Int>()

    private var phoneValid = false
    val cashbackLive = MutableLiveData<Any>()
    val cardNumberFocus2 = MutableLiveData<Boolean>()
    val mobileColor = MutableLiveData<Int>()
    val cvvHintText = MutableLiveData<String>()
    val expiryHint = MutableLiveData<String>()
    val noCostFlag = MutableLiveData<Boolean>()
    val cvvHintLive: MutableLiveData<*> = MutableLiveData<Any>()
    val cardFormatter: MutableLiveData<*> = MutableLiveData<Any>()
    /**
     * Separator stripped from the card number before any check.
     */
    private val space = " "
    val nceOfferState: MutableLiveData<*> = MutableLiveData<Any>()
    val emiChangeLive = MutableLiveData<EMIOption?>()
    val principalChanged = MutableLiveData<Boolean>()
    /**
     * Starts true so the pay button can enable before any calculation; disableSubmit clears it and
     * onEmiCalculated sets it again.
     */
    private var emiCalculated = true

    var cardNumber: String = ""
        set(value) {
            // A different number drops the BIN info of the current option so the previous card's
            // scheme and GST values are not reused.
            if (value != field) {
                currentEmiOption?.cardBinInfo = null
            }
            field = value
            // Raised on every assignment, even when the value is unchanged.
            cardNumberChanged.value = true
            cardDirty = true
            // Validation runs before cardValidLive is published, so the published value reflects
            // this number.
            onCardNumberChanged()
            cardValidLive.value = cardValid
        }
    var expiryInput: String = ""
    var cvvInput: String = ""

    /**
     * Unchecked casts: a non-list "emiList", an entry that is not an EMIOption or a "paymentState"
     * of another type throws a ClassCastException here.
     */
    init {
        configDataObjectMap?.get("emiList")?.let {
            emiList = it as ArrayList<PaymentOption>
        }
        emiList?.forEach { emiOptions.add((it as EMIOption).clone() as EMIOption) }

        configDataObjectMap?.get("paymentState")?.let {
            paymentState = it as PaymentState
        }
        // Save-card visibility is computed once at construction.
        updateSaveCardVisibility()
    }

    // Bank codes of all EMI options passed in
    private fun collectBankCodes(): ArrayList<String> {
        // Options without an otherParams map or without a "bankCode" add nothing; duplicate codes
        // are kept, so three tenures of one bank give that code three times.
        val list = arrayListOf<String>()
        emiList?.forEach { option ->
            (option.otherParams as? HashMap<*, *>)?.let {
                val code = it["bankCode"] as String?
                if (code != null) list.add(code)
            }
        }
        return list
    }

    /**
     * Does not call the API: it only posts a request to calculateEmiRequest. The default bankCodes
     * is evaluated at each call, and a null bankCodes posts null.
     */
    fun requestEmiCalculation(
        includeOffer: Boolean = true,
        bankCodes: ArrayList<String>? = collectBankCodes(),
        autoApply: Boolean? = null
    ) {
        // Holds at most one key, taken from the user-selected offer; an offer without a key adds
        // an empty string.
        val offerKeys = arrayListOf<String>()
        InternalConfig.userSelectedOfferInfo?.let {
            offerKeys.add(it.offerKey ?: "")
        }
        // Falls back to 0.0 when the amount is missing or not numeric.
        var amount = 0.0
        SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDoubleOrNull()?.let {
            amount = it
        }
        val request = bankCodes?.let {
            CalculateEmiRequest(
                includeOfferRequest = includeOffer,
                offerKey = offerKeys,
                bankCodes = bankCodes,
                amount = amount
            ).apply {
                // A null autoApply leaves autoApplyOffer at the request's own default.
                if (autoApply != null) {
                    autoApplyOffer = autoApply
                }
            }
        }
        calculateEmiRequest.value = request
    }

    /**
     * Server values win when non-zero, else figures are derived from the payment amount. Example:
     * amount 10000, NCE instant 500, additional charge 100 and no server principal or total give
     * revised 9600; with interest 0 the total is 0 + 9500 + 100 = 9600.
     */
    private fun updateEmiSummary(option: EMIOption) {
        selectedEmiOption.value = option
        var instant = 0.0
        option.nceDiscount?.instant?.let { instant += it }
        option.offerDiscount?.instant?.let { instant += it }
        var cashback = 0.0
        option.nceDiscount?.cashback?.let { cashback += it }
        option.offerDiscount?.cashback?.let { cashback += it }
        var revised: Double? =
            if (option.revisedPrincipal != 0.0) option.revisedPrincipal else null
        val base = SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount
            ?.toDoubleOrNull()
            ?.minus(instant)
        if (revised == null && base != null) {
            revised = base + (option.additionalCharge ?: 0.0)
        }
        val revisedText = Utils.formatAmount(String.format(Locale.US, "%.2f", revised))
        val interest = Utils.formatAmount(
            String.format(
                Locale.US, "%.2f",
                option.interestCharged
            )
        )
        var total: Double? =
            if (option.totalPayableAmount != 0.0) option.totalPayableAmount else null
        if (total == null && base != null) {
            total = option.interestCharged + base + (option.additionalCharge ?: 0.0)
        }
        val totalText =
            Utils.formatAmount(String.format(Locale.US, "%.2f", total))
        emiSummaryText.value = application2.getString(
            R.string.payu_emi_summary,
            revisedText,
            interest,
            totalText
        )
        // Cashback from the NCE and offer discounts is summed; the text is cleared when the sum is
        // not positive.
        if (cashback > 0.0) {
            val formattedCashback = Utils.formatAmount(
                String.format(Locale.US, "%.2f", cashback)
            )
            cashbackText.value =
                application2.getString(R.string.payu_cashback_info_text, formattedCashback)
        } else {
            cashbackText.value = null
        }
        // The fee line appends the formatted fee summary with feeSuffix to the server's message;
        // no message clears it.
        if (option.processingFeeMessage != null) {
            feeMessage.value = option.processingFeeMessage +
                    " " +
                    application2.getString(
                        R.string.payu_emi_fee_summary,
                        feeSuffix
                    )
        } else {
            feeMessage.value = null
        }
        updateRevisedPrincipal(option)
    }

    /**
     * Priority: server revised principal, then amount minus summed instant discounts, then amount
     * minus the discount of a user-selected "INSTANT" offer, else the plain amount. Example:
     * amount 5000, no instant discounts and a selected INSTANT offer of 250 give 4750. Result is
     * null when the amount is missing or not numeric.
     */
    private fun updateRevisedPrincipal(option: EMIOption) {
        var instant = 0.0
        option.nceDiscount?.instant?.let { instant += it }
        option.offerDiscount?.instant?.let { instant += it }
        val revised = when {
            option.revisedPrincipal != 0.0 -> option.revisedPrincipal
            instant != 0.0 -> SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount
                ?.toDoubleOrNull()
                ?.minus(instant)

            InternalConfig.userSelectedOfferInfo != null &&
                InternalConfig.userSelectedOfferInfo?.offerType == "INSTANT" -> {
                SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount
                    ?.toDoubleOrNull()
                    ?.minus(InternalConfig.userSelectedOfferInfo?.discountDetailsOfOffers?.discount ?: 0.0)
            }

            else -> {
                SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDoubleOrNull()
            }
        }
        revisedPrincipal.value = revised
    }

    /**
     * A null option is ignored and leaves all state unchanged.
     */
    fun selectEmiOption(option: EMIOption?, tenureText: String, totalAmountText: String) {
        if (option != null) {
            selectedEmiOption.value = option
            emiSelected = true

            additionalCharge.value = option.additionalCharge
            gstPair.value = Pair(option.gstPercentageValue, option.cardBinInfo?.gstFlatValue)

            // The new option takes over the BIN info held by the previous current option, so BIN
            // data fetched earlier survives a tenure change.
            option.cardBinInfo = currentEmiOption?.cardBinInfo
            currentEmiOption = option
            this.tenureText.value = tenureText
            noCostFlag.value = option.isNoCostEmi

            this.totalAmountText.value = totalAmountText
            tenureVisible.value = true
            calculateRequestLive.value = true
            tenureEnabled.value = true

            InternalConfig.interestCharged = option.interestCharged
            val offerInfo = EmiOfferInfo()
            // The no-cost path applies only when the server already returned a total; otherwise
            // updateOfferDetails fills the interest and tenure texts.
            if (option.isNoCostEmi && option.totalPayableAmount != 0.0) {
                offerInfo.nceDiscount = option.nceDiscount
                interestText.value =
                    application2.getString(R.string.payu_no_interest_charged)
            } else {
                updateOfferDetails(option)
            }
            // Runs after updateOfferDetails, which clears emiSummaryText and feeMessage, so the
            // summary is filled again here.
            updateEmiSummary(option)

            // Total falls back to interest plus amount when the server total is zero.
            offerInfo.totalPayableAmount = if (option.totalPayableAmount != 0.0) {
                option.totalPayableAmount
            } else {
                option.interestCharged +
                    (SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDouble() ?: 0.0)
            }

            // Principal falls back to amount plus additional charge when the server value is zero.
            offerInfo.revisedPrincipalAmount =
                if (option.revisedPrincipal != 0.0) {
                    option.revisedPrincipal
                } else {
                    val amount =
                        SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDouble() ?: 0.0
                    amount + (option.additionalCharge ?: 0.0)
                }
            offerInfo.offerDiscount = option.offerDiscount
            // Replaces whatever updateOfferDetails stored in InternalConfig.emiOfferInfo earlier
            // in this call.
            InternalConfig.emiOfferInfo = offerInfo

            val bankCode = Utils.getValueFromPaymentOption(
                "bankCode",
                option.otherParams as? HashMap<*, *>
            ) as String?
            if (bankCode != null) {
                selectedBankCode.value = bankCode
                offerAvailable.value = Utils.isOfferAvailable(bankCode, PaymentType.EMI)
            }
            AnalyticsUtils.logEmiTenureClicked(
                application2,
                "EMI Tenure Selection",
                option.paymentType!!
            )
            // Recalculation targets the selected option's bank; without its code, every bank code
            // from emiList is sent.
            val bankList = arrayListOf<String>()
            if (currentEmiOption?.otherParams != null) {
                (currentEmiOption?.otherParams as? HashMap<*, *>)?.let {
                    (it["bankCode"] as String?)?.let { code ->
                        bankList.add(code)
                    }
                }
            }
            if (bankList.isEmpty()) {
                bankList.addAll(collectBankCodes())
            }
            // Offers are requested only when no offer is selected yet.
            val includeOffer = InternalConfig.selectedOfferInfo == null
            requestEmiCalculation(
                includeOffer = includeOffer,
                bankCodes = bankList,
                autoApply = null
            )
            // The button uses emiCalculated from the last calculation, which is still true unless
            // disableSubmit was called.
            updatePayButtonState(paymentState)
            updateRevisedPrincipal(option)
        }
    }

    /**
     * Shows progress until onEmiCalculated or showProgressDialog hides it; the bank code comes
     * from the current option and may be null.
     */
    fun fetchEmiCalculation(calculateEmiRequest: CalculateEmiRequest) {
        progressState.value = true
        val bankCode = Utils.getValueFromPaymentOption(
            "bankCode",
            currentEmiOption?.otherParams as? HashMap<*, *>
        ) as String?
        calculateEmiRequest.cardBin = cardNumber.replace(" ", "")
        val cardBin = cardNumber.replace(" ", "", true)
        SdkUiInitializer.getApiLayer()?.calculateEmiApi(
            "EMI",
            cardBin,
            bankCode,
            null,
            getStoredUserToken(),
            if (calculateEmiRequest.includeOfferRequest) isOfferAvailable() else false,
            calculateEmiRequest,
            this,
            this
        )
    }

    /**
     * Runs on every cardNumber assignment and when the field gains focus.
     */
    open fun onCardNumberChanged() {
        val raw = cardNumber.replace(space, "", true)
        if (raw.isNotEmpty()) {
            // Any non-empty input is checked against supportedBins, which may set cardNumberError.
            validateEmiSupport(raw)
        } else {
            cardNumberError.value = null
        }
        // Six or more digits start a BIN lookup. Example: "4111 11" gives raw "411111" and one
        // lookup; a seventh digit keeps the prefix and sends no new call.
        if (raw.length > 5) {
            val prefix = raw.take(6)
            if (prefix != lastBin) {
                lastBin = prefix
                SdkUiInitializer.getApiLayer()?.fetchBinBaseDetails(
                    raw.take(6),
                    "",
                    null,
                    null,
                    isOfferAvailable() && !binFetched,
                    { binFetched = false; onCardBinInfo(it?.cardBinInfo); updateCardValidity() }
                )
            }
        } else {
            // Below six digits the scheme is cleared, unless Utils.isAmexCard recognises the
            // partial number, in which case AMEX is set locally without a lookup.
            cardValid = false
            lastBin = null
            if (Utils.isAmexCard(raw)) {
                val amexInfo = CardBinInfo()
                amexInfo.cardScheme = CardScheme.AMEX
                updateCardScheme(amexInfo)
            } else {
                cardNumberError.value = null
                updateCardScheme(null)
            }
        }
        updateCardValidity()
    }

    /**
     * Valid needs a numeric format, a length allowed for the current scheme, a Luhn pass, EMI
     * support and a known scheme; while the scheme is null the card stays invalid.
     */
    open fun updateCardValidity() {
        val raw = cardNumber.replace(space, "", true)
        if (Utils.isValidNumberFormat(raw) &&
            Utils.isValidCardLength(cardScheme.value, raw.length)
        ) {
            if (Utils.luhn(raw) && cardSupported && cardScheme.value != null) {
                cardValid = true
                // The card error is cleared only while no offer label is shown.
                if (offerAppliedText.value == null) cardNumberError.value = null
            } else {
                cardValid = false
                if (InternalConfig.selectedOfferInfo?.isAutoApply == true) {
                    // An auto-applied offer is withdrawn by posting Event(false) to offerApplied
                    // whenever the card fails.
                    offerApplied.value = Event(false)
                }
                if (cardNumberError.value == null) offerAppliedText.value = null
                // Invalid card marks no payment option as selected in InternalConfig.
                InternalConfig.paymentOptionSelected = false
            }
        } else {
            if (InternalConfig.selectedOfferInfo?.isAutoApply == true) {
                offerApplied.value = Event(false)
            }
            cardValid = false
            InternalConfig.paymentOptionSelected = false
            if (cardNumberError.value == null) offerAppliedText.value = null
        }
        updatePayButtonState(paymentState)
    }

    /**
     * A CVV counts as valid when it fits the scheme, or when it is empty on a card the scheme
     * marks as CVV-less.
     */
    open fun onCvvChanged() {
        cvvValid = Utils.isValidCvv(
            cvvInput,
            cardScheme.value
        ) || (cvvInput.isEmpty() && Utils.isCvvLessCard(cardScheme.value))
        updatePayButtonState(paymentState)
    }

    /**
     * Expiry is re-validated and an invalid one always gets the error text, even when
     * validateExpiry only prompted.
     */
    open fun onExpiryChanged() {
        validateExpiry()
        if (!expiryValid) {
            expiryError.value = application2.getString(R.string.payu_invalid_expiry)
        }
        // CVV is re-checked here too, since its rule depends on the current scheme.
        cvvValid = Utils.isValidCvv(
            cvvInput,
            cardScheme.value
        ) || (cvvInput.isEmpty() && Utils.isCvvLessCard(cardScheme.value))

        if (cvvFocused) {
            cvvRequired.value = true
        } else {
            cvvError.value = null
        }
        updatePayButtonState(paymentState)
    }

    /**
     * Gaining focus re-runs validation and marks the field focused only if no error is shown;
     * losing focus shows the error when the card is invalid.
     */
    fun onCardNumberFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            cardNumberFocused = true
            onCardNumberChanged()
            if (cardNumberError.value == null) cardFocused.value = true
        } else {
            cardFocused.value = false
            cardNumberFocused = false
            validateCardNumber()
            if (!cardValid) validateCardNumber()
        }
    }

    /**
     * Each state names the fields it needs. Example: PAY_BUTTON_STATE_CARD_NUMBER_FILLED needs
     * only a valid card, a chosen tenure and a finished calculation, while DEFAULT also needs CVV,
     * expiry and phone.
     */
    fun updatePayButtonState(state: PaymentState?) {
        if (!skipStateFlag) {
            when (state) {
                PaymentState.PAY_BUTTON_STATE_DEFAULT ->
                    payEnabled.value =
                        isCvvValid() && cardValid && isExpiryValid() && phoneValid && emiSelected && emiCalculated

                PaymentState.PAY_BUTTON_STATE_PHONE_NUMBER_FILLED ->
                    payEnabled.value = cardValid && phoneValid && emiSelected && emiCalculated

                PaymentState.PAY_BUTTON_STATE_CVV_FILLED ->
                    payEnabled.value =
                        isCvvValid() && cardValid && isExpiryValid() && emiSelected && emiCalculated

                PaymentState.PAY_BUTTON_STATE_CARD_NUMBER_FILLED ->
                    payEnabled.value = cardValid && emiSelected && emiCalculated

                else ->
                    payEnabled.value =
                        forceEnabled && phoneValid && emiSelected && emiCalculated
            }
        } else {
            payEnabled.value =
                isCvvValid() && cardValid && isExpiryValid() && emiSelected && emiCalculated
        }
    }

    /**
     * A null info clears the scheme, which keeps updateCardValidity from passing.
     */
    open fun updateCardScheme(cardBinInfo: CardBinInfo?) {
        val scheme = cardBinInfo?.cardScheme
        cardScheme.value = scheme
    }

    /**
     * Creates a placeholder option so BIN info can be held before a tenure is chosen;
     * selectEmiOption later copies it onto the chosen option.
     */
    override fun onCardBinInfo(info: CardBinInfo?) {
        if (currentEmiOption == null) {
            currentEmiOption = EMIOption()
        }
        currentEmiOption?.cardBinInfo = info
        cardBinOption.value = currentEmiOption
        updateCardScheme(info)
        // No BIN info makes the card invalid until the next validity check.
        if (info == null) cardValid = false
    }

    /**
     * With a non-empty list and fewer than six digits, cardSupported keeps its previous value.
     */
    fun validateEmiSupport(cardNumber: String) {
        if (supportedBins == null) {
            cardSupported = true
            return
        }
        if (supportedBins!!.isEmpty()) {
            cardSupported = false
            cardNumberError.value =
                application2.getString(R.string.payu_card_not_supported_for_emi_payments)
            return
        }
        if (cardNumber.length > 5) {
            if (supportedBins?.contains(cardNumber.take(6)) == true) {
                cardSupported = true
            } else {
                cardSupported = false
                cardNumberError.value =
                    application2.getString(R.string.payu_card_not_supported_for_emi_payments)
            }
        }
    }

    /**
     * Expects "MM/YY", exactly five characters; shorter input is invalid and longer input leaves
     * expiryValid unchanged.
     */
    fun validateExpiry() {
        if (expiryInput.length < 5) {
            if (expiryFocused) {
                expiryPrompt.value = true
            } else {
                expiryError.value = null
            }
            expiryValid = false
        } else if (expiryInput.length == 5) {
            if (Utils.isValidExpiry(expiryInput)) {
                // Month is kept as typed and the two-digit year goes through Utils.getExpiryYear.
                val parts = expiryInput.split("/")
                expiryMonth = parts[0]
                expiryYear = Utils.getExpiryYear(parts[1])
                if (expiryFocused) {
                    expiryPrompt.value = true
                } else {
                    expiryError.value = null
                }
                expiryValid = true
            } else {
                expiryValid = false
                expiryError.value = application2.getString(R.string.payu_invalid_expiry)
            }
        }
    }

    /**
     * The AMEX tooltip is chosen when the scheme is AMEX or feeSuffix contains the AMEX scheme
     * name; all other cases use the CVV tooltip.
     */
    fun updateCvvTooltip() {
        tooltipVisible.value = true
        cvvTooltip.value = when {
            cardScheme.value == CardScheme.AMEX ||
                feeSuffix?.contains(CardScheme.AMEX.name) == true -> ToolTipModel(
                application2.getString(R.string.payu_what_is_csc),
                application2.getString(R.string.payu_the_card_security_code),
                R.drawable.payu_tt_amex_cvv
            )

            else -> ToolTipModel(
                application2.getString(R.string.payu_what_is_cvv),
                application2.getString(R.string.payu_the_card_verification_value),
                R.drawable.payu_tt_cvv
            )
        }
    }

    /**
     * With quick pay off and a user credential present, visibility follows enableSavedCard;
     * otherwise it is shown only when quick pay is on and enableSavedCard is true.
     */
    fun updateSaveCardVisibility() {
        saveCardVisible.value =
            if (!InternalConfig.isQuickPayEnabled &&
                !SdkUiInitializer.getApiLayer()?.payUPaymentParams?.userCredential.isNullOrEmpty()
            ) {
                SdkUiInitializer.getApiLayer()?.config?.enableSavedCard == true
            } else {
                InternalConfig.isQuickPayEnabled &&
                    SdkUiInitializer.getApiLayer()?.config?.enableSavedCard == true
            }
    }

    /**
     * The label appears only for a selected offer reached from the chosen tenure; the colour is
     * updated in both offer branches but not when no offer is selected.
     */
    fun updateOfferAppliedLabel(isFromSelectedTenure: Boolean) {
        offerAppliedText.value = if (InternalConfig.selectedOfferInfo != null) {
            if (isFromSelectedTenure) {
                offerColor.value = R.color.payu_color_36b37e
                application2.getString(R.string.payu_offer_applied)
            } else {
                offerColor.value = R.color.payu_color_808080
                null
            }
        } else {
            null
        }
    }

    /**
     * phoneValid is updated even when canUpdateHint is true, which only shows the neutral hint;
     * this method does not refresh the pay button.
     */
    fun onMobileNumberChanged(number: String, canUpdateHint: Boolean) {
        phoneValid = number.isNotEmpty() &&
            Utils.isValidPhoneNumber(
                number
            )
        if (canUpdateHint) {
            mobileErrorText.value = null
            mobileHint.value = R.color.one_payu_colorPrimary
        } else if (phoneValid) {
            mobileErrorText.value = null
            mobileHint.value = R.color.payu_color_338f9dbd
        } else {
            mobileErrorText.value =
                application2.getString(R.string.payu_invalid_mobile_number)
            mobileHint.value = R.color.payu_color_de350b
        }
    }

    /**
     * Keeps the pay button disabled until onEmiCalculated; it does not itself refresh payEnabled.
     */
    fun disableSubmit() {
        emiCalculated = false
    }

    /**
     * A true cardFieldsValid overrides the separate CVV and expiry checks in both of these
     * methods.
     */
    fun isCvvValid(): Boolean {
        return cardFieldsValid.value == true || cvvValid
    }

    fun isExpiryValid(): Boolean {
        return cardFieldsValid.value == true || expiryValid
    }

    fun validateCardNumber() {
        // The error is set only while the field is not flagged as focused and the card is invalid.
        if (cardNumberFocus.value != true && !cardValid) {
            cardNumberError.value =
                application2.getString(R.string.payu_card_number_error)
        }
    }

    /**
     * With a null list the options are left as they were, but progress is still hidden and
     * emiCalculated set again.
     */
    override fun onEmiCalculated(emiDetailsList: ArrayList<EmiDetails>?) {
        if (emiDetailsList != null) {
            emiSummaryText.value = null
            feeMessage.value = null
        }
        val updatedOptions = arrayListOf<PaymentOption>()
        // Only EMIOption entries are carried over from the clones.
        emiOptions.forEach { option ->
            (option as? EMIOption)?.let { updatedOptions.add(it) }
        }
        if (emiDetailsList != null) {
            updatedOptions.forEach { option ->
                (option as? EMIOption)?.let { emi ->
                    (emi.otherParams as? HashMap<*, *>)?.let { params ->
                        val code = params["bankCode"] as String?
                        emiDetailsList.forEach { detail ->
                            if (code == detail.emiBankCode) {
                                // A zero emiValue falls back to emiAmount from the response.
                                emi.emiValue = if (detail.emiValue == 0.0) detail.emiAmount else detail.emiValue
                                emi.interestCharged = detail.emiInterestPaid
                                emi.totalPayableAmount = detail.totalPayableAmount
                                emi.revisedPrincipal = detail.revisedPrincipal
                                emi.nceDiscount = detail.nceDiscount
                                emi.offerDiscount = detail.offerDiscount
                                // No-cost means an NCE discount exists with a non-zero total.
                                emi.isNoCostEmi =
                                    emi.nceDiscount != null && emi.nceDiscount?.total != 0.0
                                detail.processingFee?.let { fee ->
                                    emi.processingFee = fee.toDouble()
                                }
                                emi.processingFeeMessage = detail.processingFeeMessage
                                emi.additionalCharge = detail.additionalCost
                            }
                        }
                    }
                }
            }

            filteredOptions.value = updatedOptions
            // Only options with the same months as the chosen tenure refresh the texts and
            // InternalConfig.
            updatedOptions.forEach { option ->
                (option as? EMIOption)?.let { emi ->
                    if (emiSelected && currentEmiOption != null &&
                        emi.months == currentEmiOption!!.months
                    ) {
                        // A changed total from the option held in currentEmiOption raises
                        // principalChanged.
                        if (emi.totalPayableAmount != currentEmiOption?.totalPayableAmount) {
                            principalChanged.value = true
                        }
                        val offerInfo = EmiOfferInfo()
                        // The no-cost branch runs only when the selected offer, the option and a
                        // non-zero total all agree.
                        if (InternalConfig.selectedOfferInfo?.isNoCostEmi == true &&
                            emi.isNoCostEmi &&
                            emi.totalPayableAmount != 0.0
                        ) {
                            offerInfo.nceDiscount = emi.nceDiscount
                            offerInfo.offerDiscount = emi.offerDiscount
                            offerInfo.totalPayableAmount = emi.totalPayableAmount
                            offerInfo.revisedPrincipalAmount = emi.revisedPrincipal
                            noCostFlag.value = true
                            InternalConfig.interestCharged = emi.interestCharged
                            this.interestText.value = application2.getString(R.string.payu_no_interest_charged)
                            InternalConfig.emiOfferInfo = offerInfo

                            val emiValue = Utils.formatAmount(
                                String.format(Locale.US, "%.2f", emi.emiValue)
                            )
                            this.tenureText.value = application2.getString(
                                R.string.payu_pay_emi_amount,
                                emiValue,
                                emi.months.toString()
                            )
                        } else if (InternalConfig.selectedOfferInfo != null) {
                            offerInfo.offerDiscount = emi.offerDiscount
                            offerInfo.totalPayableAmount = emi.totalPayableAmount
                            offerInfo.revisedPrincipalAmount = emi.revisedPrincipal
                            InternalConfig.interestCharged = emi.interestCharged
                            InternalConfig.emiOfferInfo = offerInfo
                            updateOfferDetails(emi)
                        } else {
                            noCostFlag.value = false
                            cashbackText.value = null
                            val interest = String.format(Locale.US, "%.2f", emi.interestCharged)
                            InternalConfig.interestCharged = emi.interestCharged
                            this.interestText.value = application2.getString(
                                R.string.payu_applicable_interest_rupees,
                                interest,
                                emi.interestRate.toString()
                            )
                            val emiValue = Utils.formatAmount(
                                String.format(Locale.US, "%.2f", emi.emiValue)
                            )
                            this.tenureText.value = application2.getString(
                                R.string.payu_pay_emi_amount,
                                emiValue,
                                emi.months.toString()
                            )
                            noCostFlag.value = false
                            emiSummaryText.value = null
                            feeMessage.value = null
                        }
                        // The summary is rebuilt last, after the branches above have cleared it.
                        updateEmiSummary(emi)
                    }
                }
            }

            lastFilteredOptions = updatedOptions
        }

        // Runs even for a null list, so the button can enable once the call has returned.
        progressState.value = false
        emiCalculated = true
        updatePayButtonState(paymentState)
        if (emiSelected) {
            // Observers get the current option again after each calculation, only once a tenure is
            // chosen.
            emiChangeLive.value = currentEmiOption
        }
    }

    private var lastFilteredOptions: ArrayList<PaymentOption>? = null

    /**
     * Cashback text uses the selected offer's total cashback; a null or zero value clears it.
     */
    private fun updateOfferDetails(option: EMIOption) {
        if (InternalConfig.selectedOfferInfo?.totalCashbackDiscount != null &&
            InternalConfig.selectedOfferInfo?.totalCashbackDiscount != 0.0
        ) {
            val cashback = Utils.formatAmount(
                String.format(
                    Locale.US, "%.2f",
                    InternalConfig.selectedOfferInfo?.totalCashbackDiscount
                )
            )
            cashbackText.value = application2.getString(R.string.payu_cashback_info_text, cashback)
        } else {
            cashbackText.value = null
        }
        val offerInfo = EmiOfferInfo()
        val discount = NceDiscount()
        val instant = InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
        discount.cashback =
            InternalConfig.selectedOfferInfo?.totalCashbackDiscount ?: 0.0
        discount.instant = instant
        offerInfo.offerDiscount = discount
        // Fallback total is amount minus instant discount plus interest. Example: amount 10000,
        // instant 1000, interest 200 and server total 0 give 9200.
        offerInfo.totalPayableAmount = if (option.totalPayableAmount != 0.0) {
            option.totalPayableAmount
        } else {
            SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDouble()?.minus(instant)
                ?.plus(InternalConfig.interestCharged ?: 0.0) ?: 0.0
        }
        offerInfo.revisedPrincipalAmount =
            if (option.revisedPrincipal != 0.0) {
                option.revisedPrincipal
            } else {
                val amount =
                    SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDouble() ?: 0.0
                amount + (option.additionalCharge ?: 0.0)
            }
        // Replaces any offer info stored earlier in InternalConfig.
        InternalConfig.emiOfferInfo = offerInfo
        val interest = String.format(Locale.US, "%.2f", option.interestCharged)
        interestText.value = application2.getString(
            R.string.payu_applicable_interest_rupees,
            interest,
            option.interestRate.toString()
        )
        val emiValue = Utils.formatAmount(
            String.format(Locale.US, "%.2f", option.emiValue)
        )
        tenureText.value = application2.getString(
            R.string.payu_pay_emi_amount,
            emiValue,
            option.months.toString()
        )
        // Summary and fee text are cleared here; callers that need them run updateEmiSummary
        // afterwards.
        noCostFlag.value = false
        emiSummaryText.value = null
        feeMessage.value = null
    }

    /**
     * Errors are only logged to analytics with their code and message.
     */
    override fun onError(errorResponse: ErrorResponse) {
        AnalyticsUtils.logEventNameForKibana(
            application2,
            "error_code" + errorResponse.errorCode + " Error_Message" +
                errorResponse.errorMessage
        )
    }

    /**
     * Lets the API layer show or hide progress through the shared progressState.
     */
    override fun showProgressDialog(isShow: Boolean) {
        progressState.value = isShow
    }
}
