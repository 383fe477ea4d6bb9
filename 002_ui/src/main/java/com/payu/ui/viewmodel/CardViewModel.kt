/*
 * EMI card-entry view model built on EmiViewModel. Its init reads initialEmiOptions, publishes the
 * eligible tenures and uses the first option for the bank text, supported bins, bank image and an
 * EMI calculation. It locks the form when the options are not EMI-eligible. eligibilityDetails
 * takes the eligibility response, locks or unlocks the inputs and refreshes the submit state.
 * prepareEmiPayment copies the typed card, expiry, CVV, phone and offer keys onto currentEmiOption
 * and passes it to apiLayer, while fillCardOption copies the same form fields into a plain
 * CardOption.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

open class CardViewModel(application: Application, mParam: Map<String, Any?>) : EmiViewModel(application, mParam),
    VerifyServiceListener {

    /**
     * Both are set to empty at the end of init; phoneNumber is trimmed when prepareEmiPayment
     * copies it onto the EMI option.
     */
    var emiCardNumber: String
    var phoneNumber: String

    // From the 004 copy of this class, for its EMI view models (BaseCheckoutViewModel,
    // EmiDetailsViewModel) and LookupCallback: the form flags they set, and fillCardOption below.
    var showNameOnCard = MutableLiveData<Boolean>()
    var showExpiryView = MutableLiveData<Boolean>()
    val showMobileNumberView = MutableLiveData<Boolean>()
    var binInfoLoaded = false
    var cvvReset = true

    init {
        val emiTenurList = Utils.getEligibleEmiTenuresList(initialEmiOptions)

        if (emiTenurList?.isNotEmpty() == true) {
            emiOptionsLiveData.setValue(emiTenurList)
        }
        // Prefers the first eligible tenure and otherwise falls back to the first initial option;
        // an entry that is not an EMIOption yields null, which skips the bank setup below.
        val emiPaymentOption: EMIOption? = if (emiTenurList != null && emiTenurList.isNotEmpty()) {
            emiTenurList[0] as? EMIOption
        } else {
            initialEmiOptions?.get(0) as? EMIOption
        }

        // A null initialEmiOptions makes this false, so the form is locked with the not-eligible
        // error only when a list exists and fails the eligibility check.
        if (initialEmiOptions?.let { !Utils.isEligibleForEMI(it) } == true) {
            disableCardNumber.setValue(true)
            phoneNumberVisible.setValue(true)
            cardInfoLocked.setValue(true)
            inputsLocked.setValue(true)
            eligibilityErrorText.setValue(appContext.getString(R.string.payu_emi_not_eligible_error))
        }

        emiPaymentOption?.let {
            // An empty bin list is stored as null, so later code treats empty and missing bins the
            // same way.
            if (it.supportedBins.isNullOrEmpty())
                supportedBins = null
            else
                supportedBins = it.supportedBins
            phoneNumberText.setValue(
                appContext.getString(
                    R.string.payu_mobile_number_registered_with_bank,
                    it.bankName
                )
            )
            bankShortName = it.bankShortName

            val strCardNumber: String = it.bankName.toString() + " " + appContext.getString(R.string.payu_card_number)
            titleText.setValue(strCardNumber)

            // The image arrives through EmiImageListener, which writes cardImageDetails and
            // cardImageUrl on this view model.
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                ImageParam(it, false, R.drawable.payu_wallet),
                EmiImageListener(this, it)
            )
            requestEmiCalculation()
        }

        tenureText.setValue(Utils.getCustomeNoteDetails(PaymentType.EMI, SdkUiInitializer.apiLayer?.config?.customNoteDetails))
        // bankCode is read from otherParams only when they are a HashMap; any other type gives
        // null, and the block below is skipped.
        val bankCode = Utils.getValueFromPaymentOption( "bankCode",
            emiPaymentOption?.otherParams as? HashMap<*, *>
        ) as String?

        bankCode?.let {
            // Only the exact code ZESTMON selects the bank and checks for an EMI offer; any other
            // code leaves both LiveData untouched.
            if(it == "ZESTMON"){
                selectedBankCode.setValue(it)
                emiOfferAvailable.setValue(Utils.isOfferAvailable(it, PaymentType.EMI))
            }
        }

        showEmiTenureLayout.setValue(true)
        tenureLayoutVisible.setValue(false)
        emiCardNumber = ""
        phoneNumber = ""
    }

    /**
     * The card number is stored with whitespace stripped; the additional charge is set only when
     * the option already carries cardBinInfo.
     */
    fun fillCardOption(cardOption: CardOption) {
        cardOption.expiryMonth = expiryMonth
        cardOption.expiryYear = expiryYear
        cardOption.cardNumber = cardNumberInput.replace(whitespace, "", ignoreCase = true)
        cardOption.cvv = cvvInput
        cardOption.paymentType = PaymentType.CARD
        cardOption.cardBinInfo?.additionalCharge = additionalChargeLiveData.value
    }

    /**
     * Does nothing when currentEmiOption is null. The expiry month is always copied, while the
     * expiry year and CVV are copied only in the card-bearing states below, and the phone number
     * only in states with a mobile step.
     */
    fun prepareEmiPayment() {
        val emiPaymentOption = currentEmiOption
        emiPaymentOption?.let {
            val trimmedCardNumber = cardNumberInput.replace(whitespace, "", true)
            it.cardNumber = trimmedCardNumber
            it.expiryMonth = expiryMonth
            if (currentPaymentState === PaymentState.CardMobileTenureEligibility || currentPaymentState === PaymentState.CardTenureEligibility
                || currentPaymentState === PaymentState.CardMobileTenureEligibility
                || currentPaymentState === PaymentState.CardnumMobileTenureEligibility
            ) {
                it.expiryYear = expiryYear
                it.cvv = cvvInput
            }
            if (currentPaymentState === PaymentState.MobilePanTenureEligibility
                || currentPaymentState === PaymentState.CardMobileTenureEligibility
                || currentPaymentState === PaymentState.CardnumMobileTenureEligibility
            ) {
                it.phoneNumber = phoneNumber.trim()
            }
            // With one offer its key is used as is; with several, each key gets a trailing comma,
            // so keys A and B give "A,B,".
            if (InternalConfig.selectedOfferInfo?.offerMap?.isNotEmpty() == true) {
                it.offerKey = ""
                for (offerKey in InternalConfig.selectedOfferInfo?.offerMap!!.keys) {
                    if (InternalConfig.selectedOfferInfo?.offerMap!!.size > 1) {
                        it.offerKey = it.offerKey + "$offerKey,"
                    } else {
                        it.offerKey = offerKey
                    }
                }
            }

            val paymentFlowState = PaymentFlowState().apply {
                paymentState = currentPaymentState
            }
            // The payment model built from the filled option and flow state goes to apiLayer
            // together with a toolbar showing the option's additional charge, and the make-payment
            // analytics event is logged afterwards.
            SdkUiInitializer.apiLayer?.updatePaymentState(
                Utils.getPaymentModel(it, paymentFlowState),
                ViewUtils.getToolbar(appContext, it.additionalCharge))
            AnalyticsUtils.logMakePaymentEvent(appContext, currentEmiOption!!)
        }
    }

    /**
     * Stops the progress first. With a selected offer the plain eligible list is used; otherwise
     * the list is filtered by calculatedEmiOptions.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        eligibilityCheckInProgress.setValue(false)
        val eligibleEmiTenuresList = Utils.getEligibleEmiTenuresList(apiResponse.paymentOptionList)
        val paymentOptionsList = if(InternalConfig.selectedOfferInfo != null ){
            eligibleEmiTenuresList
        }else{
            Utils.getNoCostEmiEligibleList(apiResponse.paymentOptionList, calculatedEmiOptions)
        }
        // A null or empty result locks every input, clears emiSelected and shows the API error
        // message, or the generic not-eligible text when that message is empty.
        if (paymentOptionsList == null || paymentOptionsList.isEmpty()) {
            emiSelected = false
            cardNumberEditable.setValue(true)
            disableCardNumber.setValue(true)
            phoneNumberVisible.setValue(true)
            cardInfoLocked.setValue(true)
            inputsLocked.setValue(true)
            var errorString: String = apiResponse.errorMessage
            if (errorString.isEmpty()) {
                errorString = appContext.getString(R.string.payu_emi_not_eligible_error)
            }
            eligibilityErrorText.setValue(errorString)
        } else {
            inputsLocked.setValue(false)
            disableCardNumber.setValue(false)
            phoneNumberVisible.setValue(false)
            cardInfoLocked.setValue(false)
            eligibilityErrorText.setValue(null)
            inputsLocked.setValue(false)
            emiOptionsLiveData.setValue(paymentOptionsList)
            // Each eligible option from the response is cloned and appended to initialEmiOptions,
            // so the stored list holds copies rather than the response objects.
            eligibleEmiTenuresList?.let {
                for (paymentOption in it) {
                    val emiPaymentOption = (paymentOption as? EMIOption)?.clone() as? EMIOption
                    initialEmiOptions?.let { list -> emiPaymentOption?.let { list.add(it) } }
                }
            }
        }
        // Runs after both branches so the submit state reflects the new lock state.
        updateSubmitState(currentPaymentState)
    }
}
