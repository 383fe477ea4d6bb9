package com.payu.ui.viewmodel

import android.app.Application
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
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

class CardViewModel(application: Application, mParam: Map<*, *>) : BaseCardViewModel(application, mParam),
    VerifyServiceListener {

    var emiCardNumber: String
    var phoneNumber: String

    init {
        val emiTenurList = Utils.getEligibleEmiTenuresList(getPaymentOptions())

        if (emiTenurList?.isNotEmpty() == true) {
            getEmiTenures().setValue(emiTenurList)
        }
        // Prefers the first eligible tenure and otherwise falls back to the first raw payment
        // option.
        val emiPaymentOption: EMIOption? = if (emiTenurList != null && emiTenurList.isNotEmpty()) {
            emiTenurList[0] as? EMIOption
        } else {
            getPaymentOptions()?.get(0) as? EMIOption
        }

        // An ineligible option disables inputs, tenures and pay together and shows the
        // not-eligible message.
        if (getPaymentOptions()?.let { !Utils.isEligibleForEMI(it) } == true) {
            getIneligibleState().setValue(true)
            getInputsDisabled().setValue(true)
            getTenuresHidden().setValue(true)
            getPayDisabled().setValue(true)
            getEligibilityError().setValue(getContext().getString(R.string.payu_emi_not_eligible_error))
        }

        emiPaymentOption?.let {
            // An empty bins list is passed as null, so empty and missing bins are handled alike.
            if (it.supportedBins.isNullOrEmpty())
                updateSupportedBins(null)
            else
                updateSupportedBins(it.supportedBins)
            getMobileNumberHint().setValue(
                getContext().getString(
                    R.string.payu_mobile_number_registered_with_bank,
                    it.bankName
                )
            )
            updateBankShortName(it.bankShortName)

            // The hint is the bank name, a space, then the card-number label.
            val strCardNumber: String = it.bankName.toString() + " " + getContext().getString(R.string.payu_card_number)
            getCardNumberHint().setValue(strCardNumber)

            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                ImageParam(it, false, R.drawable.payu_wallet),
                EmiImageListener(this, it)
            )
            updateViews()
        }

        getCustomNote().setValue(Utils.getCustomeNoteDetails(PaymentType.EMI, SdkUiInitializer.apiLayer?.config?.customNoteDetails))
        val bankCode = Utils.getValueFromPaymentOption( "bankCode",
            emiPaymentOption?.otherParams as? HashMap<*, *>
        ) as String?

        bankCode?.let {
            // Only the "ZESTMON" bank code sets the bank code and the offer availability.
            if(it == "ZESTMON"){
                getBankCode().setValue(it)
                getOfferAvailable().setValue(Utils.isOfferAvailable(it, PaymentType.EMI))
            }
        }

        getIsEmiFlow().setValue(true)
        getIsCardFlow().setValue(false)
        // These are declared without initializers, so they must be assigned here.
        emiCardNumber = ""
        phoneNumber = ""
    }

    /**
     * Does nothing when no EMI option is selected. Separators are stripped case-insensitively from
     * the card number before it is stored.
     */
    fun prepareEmiPayment() {
        val emiPaymentOption = selectedEmiOption
        emiPaymentOption?.let {
            val trimmedCardNumber = enteredCardNumber.replace(cardNumberSeparator, "", true)
            it.cardNumber = trimmedCardNumber
            it.expiryMonth = cardExpiryMonth
            // Expiry year and CVV are copied only in states that collect full card details.
            if (currentPaymentState === PaymentState.CardMobileTenureEligibility || currentPaymentState === PaymentState.CardTenureEligibility
                || currentPaymentState === PaymentState.CardMobileTenureEligibility
                || currentPaymentState === PaymentState.CardnumMobileTenureEligibility
            ) {
                it.expiryYear = cardExpiryYear
                it.cvv = cardCvv
            }
            // The phone number is copied only in states that collect a mobile number.
            if (currentPaymentState === PaymentState.MobilePanTenureEligibility
                || currentPaymentState === PaymentState.CardMobileTenureEligibility
                || currentPaymentState === PaymentState.CardnumMobileTenureEligibility
            ) {
                it.phoneNumber = phoneNumber.trim()
            }
            if (InternalConfig.selectedOfferInfo?.offerMap?.isNotEmpty() == true) {
                for (offerKey in InternalConfig.selectedOfferInfo?.offerMap!!.keys) {
                    // With more than one selected offer the key is written with a trailing comma.
                    // With one offer it is written bare.
                    if (InternalConfig.selectedOfferInfo?.offerMap!!.size > 1) {
                        it.offerKey = "$offerKey,"
                    } else {
                        it.offerKey = offerKey
                    }
                }
            }

            val paymentFlowState = PaymentFlowState().apply {
                paymentState = currentPaymentState
            }
            SdkUiInitializer.apiLayer?.updatePaymentState(
                Utils.getPaymentModel(it, paymentFlowState),
                ViewUtils.getToolbar(applicationContext, it.additionalCharge))
            AnalyticsUtils.logMakePaymentEvent(applicationContext, selectedEmiOption!!)
        }
    }

    /**
     * Stops the progress first. With a selected offer the plain eligible list is used; otherwise
     * the list is filtered by noCostEmiSelection.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        eligibilityProgress.setValue(false)
        val eligibleEmiTenuresList = Utils.getEligibleEmiTenuresList(apiResponse.paymentOptionList)
        val paymentOptionsList = if(InternalConfig.selectedOfferInfo != null ){
            eligibleEmiTenuresList
        }else{
            Utils.getNoCostEmiEligibleList(apiResponse.paymentOptionList, noCostEmiSelection)
        }
        // No eligible tenures locks inputs, tenures and pay. It shows the API error, or the
        // default message when that error is empty.
        if (paymentOptionsList == null || paymentOptionsList.isEmpty()) {
            isEmiEligible = false
            eligibilityErrorShown.setValue(true)
            inputsLocked.setValue(true)
            tenureListHidden.setValue(true)
            payButtonLocked.setValue(true)
            errorViewShown.setValue(true)
            var errorString: String = apiResponse.errorMessage
            if (errorString.isEmpty()) {
                errorString = applicationContext.getString(R.string.payu_emi_not_eligible_error)
            }
            eligibilityErrorMessage.setValue(errorString)
        } else {
            errorViewShown.setValue(false)
            inputsLocked.setValue(false)
            tenureListHidden.setValue(false)
            payButtonLocked.setValue(false)
            eligibilityErrorMessage.setValue(null)
            errorViewShown.setValue(false)
            eligibleTenures.setValue(paymentOptionsList)
            // Entries that are not EMIOption are skipped, and the rest are cloned before being
            // added. The unfiltered eligible list is used even when the shown tenures were no-cost
            // filtered.
            eligibleEmiTenuresList?.let {
                for (paymentOption in it) {
                    val emiPaymentOption = (paymentOption as? EMIOption)?.clone() as? EMIOption
                    eligibleEmiOptions?.let { list -> emiPaymentOption?.let { list.add(it) } }
                }
            }
        }
        // Runs for both outcomes.
        handlePaymentState(currentPaymentState)
    }
}
