/*
 * Drives an EMI card payment form whose state is inherited from EmiViewModel. At construction it
 * picks the first eligible tenure option, or else the first initial option, fills the screen's
 * LiveData, asks for the option's image and publishes a calculate-EMI request for the transaction
 * amount. A valid mobile number sends the first initial option to the eligibility API with this
 * object as listener, and eligibilityDetails then locks or unlocks the inputs and appends cloned
 * eligible options. submitEmiPayment copies the form inputs into currentEmiOption according to
 * currentPaymentState, attaches offer keys and passes the payment model to the API layer.
 */
package com.payu.ui.viewmodel

import android.app.Application
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

class BajajCardViewModel (application: Application, mParam : Map<String, Any>):
    EmiViewModel(application,mParam), VerifyServiceListener {

    lateinit var emiInputText: String
    lateinit var phoneNumber: String

    init {
        // The LiveData is only written when the filtered list is non-empty, so an empty result
        // leaves any earlier value showing.
        var emiOptions = Utils.getEligibleEmiTenuresList(initialEmiOptions)

        if (emiOptions!=null && emiOptions.isNotEmpty()) {
            emiOptionsLiveData.value = emiOptions
        }

        // With no eligible tenure, the first raw initial option still supplies the bank name, bins
        // and image below.
        var emiOption : EMIOption? = if (emiOptions!= null && emiOptions.isNotEmpty()){
            emiOptions.get(0) as? EMIOption
        } else {
            initialEmiOptions?.get(0) as? EMIOption
        }

        // An ineligible option shows the not-eligible message in eligibilityErrorText and sets the card-number,
        // phone, card-info and CVV flags.
        initialEmiOptions?.let {
            if (!Utils.isEligibleForEMI(it)) {
                disableCardNumber.value = true
                phoneNumberVisible.value = true
                cardInfoLocked.value = true
                inputsLocked.value = true
                eligibilityErrorText.value = appContext.getString(R.string.payu_emi_not_eligible_error)
            }
        }

        emiOption?.let { emiOption ->
            supportedBins = if(emiOption.supportedBins == null || emiOption.supportedBins?.isEmpty()!!) null else emiOption.supportedBins
            phoneNumberText.value = appContext.getString(R.string.payu_mobile_number_registered_with_bank, emiOption.bankName)
            bankShortName = emiOption.bankShortName
            titleText.value = emiOption.bankName + ' ' + appContext.getString(R.string.payu_card_number)

            SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(emiOption, false, R.drawable.payu_wallet), object :OnFetchImageListener{
                override fun onImageGenerated(imageDetails: ImageDetails) {
                    // The callback fills the image details and stores the bank name in
                    // cardImageUrl.
                    cardImageDetails.value = imageDetails
                    cardImageUrl.value = emiOption.bankName
                }
            })

            // A missing or non-numeric amount becomes 0.0, so an amount of "abc" yields a request
            // for 0.0.
            val txnAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
            val bankCodes = bankCodesOf()
            val calculateEmiRequest = CalculateEmiRequest(null, false, null, bankCodes, null, false, txnAmount)
            this.calculateEmiRequest.value = calculateEmiRequest

            // Starts false so the submit state waits for the remaining card fields.
            otherFieldsValid = false
        }

        tenureText.value = Utils.getCustomeNoteDetails(PaymentType.EMI, SdkUiInitializer.apiLayer?.config?.customNoteDetails)
        
        // The safe cast passes null when otherParams is not a HashMap or no option was found.
        val bankCode: String? = Utils.getValueFromPaymentOption(
            "bankCode",
            (emiOption?.otherParams as? HashMap<*, *>)
        ) as String?

            if (bankCode == "ZESTMON") {
                selectedBankCode.value = bankCode
                emiOfferAvailable.value = Utils.isOfferAvailable(bankCode, PaymentType.EMI)
            }

        // The tenure container is shown, but its content stays hidden until eligibility returns
        // options.
        showEmiTenureLayout.value = true
        tenureLayoutVisible.value = false
        // Giving the lateinit fields a value here keeps early reads from throwing
        // UninitializedPropertyAccessException.
        emiInputText = ""
        phoneNumber = ""
    }

    fun submitEmiPayment() {
        val emiOption = currentEmiOption
        if (emiOption != null) {
            // Characters matching whitespace are stripped, so an input of "4111 1111" is stored as
            // "41111111".
            emiOption.cardNumber = cardNumberInput.replace(whitespace, "", true)
            emiOption.expiryMonth = expiryMonth
            // Expiry year and CVV are copied only for states that include card details.
            if (currentPaymentState == PaymentState.CardMobileTenureEligibility || currentPaymentState == PaymentState.CardTenureEligibility || currentPaymentState == PaymentState.CardMobileTenureEligibility || currentPaymentState == PaymentState.CardnumMobileTenureEligibility) {
                emiOption.expiryYear = expiryYear
                emiOption.cvv = cvvInput
            }
            // The phone number is copied only for states that involve a mobile number.
            if (currentPaymentState == PaymentState.MobilePanTenureEligibility || currentPaymentState == PaymentState.CardMobileTenureEligibility || currentPaymentState == PaymentState.CardnumMobileTenureEligibility) {
                phoneNumber?.let {
                    emiOption.phoneNumber = it.trim()
                }
            }
            // With more than one offer key, all keys are joined with commas, so keys {A, B}
            // give "A,B".
            if (InternalConfig.selectedOfferInfo?.offerMap?.isNotEmpty() == true) {
                for (offerKey in InternalConfig.selectedOfferInfo?.offerMap?.keys!!) {
                    if (InternalConfig.selectedOfferInfo?.offerMap?.size!! > 1) {
                        emiOption.offerKey = InternalConfig.selectedOfferInfo?.offerMap?.keys!!.joinToString(",")
                    } else {
                        emiOption.offerKey = offerKey
                    }
                }
            }
            // The flow state carries currentPaymentState, so the payment model records which
            // eligibility path was used.
            val paymentFlowState = PaymentFlowState().apply {
                this.paymentState = this@BajajCardViewModel.currentPaymentState
            }
            SdkUiInitializer.apiLayer?.updatePaymentState(
                Utils.getPaymentModel(emiOption, paymentFlowState),
                ViewUtils.getToolbar(appContext, emiOption.additionalCharge)
            )
            AnalyticsUtils.logMakePaymentEvent(appContext, currentEmiOption!!)
        }
    }

    override fun eligibilityDetails(apiResponse : ApiResponse) {
        // Clears the flag that onMobileNumberChanged set before the call.
        eligibilityCheckInProgress.value = false
        val emiOptions = Utils.getEligibleEmiTenuresList(apiResponse.paymentOptionList)
        // With an offer selected, every eligible tenure is kept; otherwise the list is narrowed
        // against calculatedEmiOptions to no-cost EMI entries.
        val eligibleOptions =
            if (InternalConfig.selectedOfferInfo != null) emiOptions else Utils.getNoCostEmiEligibleList(apiResponse.paymentOptionList, calculatedEmiOptions)
        if (eligibleOptions==null || eligibleOptions.isEmpty()) {
            emiSelected = false
            cardNumberEditable.value = true
            disableCardNumber.value = true
            phoneNumberVisible.value = true
            cardInfoLocked.value = true
            inputsLocked.value = true
            // The API's own error message wins; an empty message falls back to the generic
            // not-eligible string.
            eligibilityErrorText.value = apiResponse.errorMessage.ifEmpty { appContext.getString(R.string.payu_emi_not_eligible_error)}
        } else {
            inputsLocked.value = false
            disableCardNumber.value = false
            phoneNumberVisible.value = false
            cardInfoLocked.value = false
            eligibilityErrorText.value = null
            inputsLocked.value = false
            emiOptionsLiveData.value = eligibleOptions
            // Clones are appended rather than the received objects, so later field writes on the
            // listed options do not reach these entries.
            if (emiOptions != null) {
                for (paymentoption in emiOptions) {
                    if (paymentoption is EMIOption) {
                        (paymentoption.clone() as? EMIOption)?.let {
                            initialEmiOptions?.add(it)
                        }
                    }
                }
            }
        }
        // Runs in both branches so the submit button follows the new lock state.
        updateSubmitState(currentPaymentState)
    }

    fun onMobileNumberChanged(mobileNumber: String?) {
        mobileNumber?.let {
            val emiOption = it.trim()
            // A null input skips this block and leaves phoneValid as it was.
            phoneValid = (emiOption
                .isNotEmpty() && Utils.isValidPhoneNumber(emiOption))
            if (phoneValid){
                // The trimmed number is written onto the first initial option, and the result
                // comes back through eligibilityDetails.
                val paymentOption = initialEmiOptions?.get(0) as? EMIOption
                paymentOption?.let {
                    it.phoneNumber = emiOption
                    eligibilityCheckInProgress.value = true
                    SdkUiInitializer.apiLayer?.verifyEligibilityAPI(paymentOption, this)
                }
            }
        }
        updateSubmitState(currentPaymentState)
    }
}
