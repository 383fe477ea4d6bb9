/*
 * Drives an EMI card form. It reads the EMI options passed in under "emiList", picks a layout from
 * currentPaymentState, and checks the mobile number and card number as the user types. A valid
 * mobile number starts an eligibility request with this object as the listener, and
 * eligibilityDetails later publishes either the eligible options or an error. Both input handlers
 * and eligibilityDetails end by calling updateSubmitState, so the submit button follows the latest
 * checks. proceedPayment copies the entered values into currentEmiOption and hands a PaymentModel
 * to the API layer.
 */
package com.payu.ui.viewmodel

import android.app.Application
import com.payu.base.models.ImageDetails
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.PayuUiHelper
import java.util.regex.Pattern

/**
 * Also serves as the VerifyServiceListener passed to verifyEligibilityAPI, so eligibility results
 * come back to eligibilityDetails.
 */
internal class CardDetailsViewModel(application: Application, mParam: Map<String, Any?>) :
    EmiViewModel(application, mParam), VerifyServiceListener {

    val headerText: MutableLiveData<String> = MutableLiveData()
    val isEligibilityError: MutableLiveData<Boolean> = MutableLiveData()
    val eligibilityErrorMessage: MutableLiveData<String> = MutableLiveData()
    val isEligibilityFailed: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set true when an eligibility request is sent and false as soon as eligibilityDetails runs.
     */
    val isEligibilityLoading: MutableLiveData<Boolean> = MutableLiveData()
    var isCardNumberVisible: MutableLiveData<Boolean> = MutableLiveData()
    var isExpiryVisible: MutableLiveData<Boolean> = MutableLiveData()
    val isFormVisible: MutableLiveData<Boolean> = MutableLiveData()
    val mobileNumberMessage: MutableLiveData<String> = MutableLiveData()
    val infoText: MutableLiveData<String> = MutableLiveData()
    val infoTextColor: MutableLiveData<Int> = MutableLiveData()
    /**
     * Read and trimmed in proceedPayment. onMobileNumberChanged does not write here; it stores the
     * number on the first EMI option instead.
     */
    var phoneNumber: String = ""
    /**
     * Copied unchanged into the EMI option in proceedPayment.
     */
    var cardNumber: String = ""
    // States of the add-card screen's card-EMI form: loading, the EMI card number field in place
    // of the card number, the eligibility error, the EMI details footer and its bank name, the
    // save-card switch hidden, and a payment in progress.
    val isLoading: MutableLiveData<Boolean> = MutableLiveData()
    val isNumberFieldVisible: MutableLiveData<Boolean> = MutableLiveData()
    val isErrorVisible: MutableLiveData<Boolean> = MutableLiveData()
    val isDetailsVisible: MutableLiveData<Boolean> = MutableLiveData()
    val bankName: MutableLiveData<String?> = MutableLiveData()
    val switchVisibilityLiveData: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Cleared in eligibilityDetails when no eligible option comes back.
     */
    var isProcessing = false

    init {
        // mParam must hold a non-null "emiList", or this cast throws. It runs before
        // initializeScreen, which reads paymentOptionList[0].
        initialEmiOptions = mParam["emiList"] as ArrayList<PaymentOption>
        initializeScreen()
    }

    /**
     * Sets the shared loading, form and header state first, then returns early with only that
     * state when currentPaymentState is null. Both branches read paymentOptionList[0], so the list
     * must not be empty once a state is set.
     */
    fun initializeScreen() {
        isLoading.value = true
        isFormVisible.value = true
        submitEnabled.value = false
        headerText.value = application.getString(R.string.payu_enter_details)
        val state = currentPaymentState ?: return
        when (state) {
            // Card-number-only flow. phoneValid is preset to true so the phone check does not hold
            // back submit, and an error shows when no option in the list is eligible.
            PaymentState.ONLY_CARD_NUMBER -> {
                isLoading.value = true
                isFormVisible.value = true
                isNumberFieldVisible.value = true
                phoneValid = true
                headerText.value = application.getString(R.string.payu_enter_details)
                val isEmiOptionPresent = paymentOptionList.none { (it as? EMIOption)?.isEligible == true }
                if (isEmiOptionPresent) {
                    isErrorVisible.value = true
                    isEligibilityError.value = true
                    eligibilityErrorMessage.value =
                        application.getString(R.string.payu_emi_not_eligible_error)
                }
                val emiOption: EMIOption? = paymentOptionList[0] as? EMIOption
                if (emiOption != null) {
                    // An empty bin list is stored as null, the same as having no list.
                    supportedBins = if (emiOption.supportedBins.isNullOrEmpty()) null else emiOption.supportedBins
                    mobileNumberMessage.value =  application.getString(R.string.payu_mobile_number_registered_with_bank, emiOption.bankName)
                }
            }
            else -> {
                val emiOption: EMIOption? = paymentOptionList[0] as? EMIOption
                isLoading.value = true
                isCardNumberVisible.value = true
                isExpiryVisible.value = true
                titleText.value = application.getString(R.string.payu_emi_card_number)
                isDetailsVisible.value = true
                bankName.value = emiOption?.bankName
                val apiLayer = SdkUiInitializer.getApiLayer()
                if (emiOption != null && apiLayer != null) {
                    // The image arrives through the listener, possibly later, and is then pushed
                    // to cardImageDetails. With no API layer or no EMI option, no image is
                    // requested.
                    apiLayer.getImageForPaymentOption(
                        ImageParam(emiOption, false, R.drawable.payu_wallet),
                        object : OnFetchImageListener {
                            override fun onImageGenerated(bitmap: ImageDetails) {
                                cardImageDetails.value = bitmap
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Ten digits starting with 6, 7, 8 or 9 pass. matches() needs the whole trimmed string, so the
     * lazy {9}? still requires exactly nine more digits. Example: "9876543210" passes, while
     * "5876543210" and "987654321" fail.
     */
    fun onMobileNumberChanged(mobileNumber: String) {
        val trimmed = mobileNumber.trim()
        phoneValid = trimmed.isNotEmpty() &&
                Pattern.compile("[6789][0-9]{9}?").matcher(trimmed).matches()
        if (phoneValid) {
            val emiOption = paymentOptionList[0] as? EMIOption
            if (emiOption != null) {
                emiOption.phoneNumber = trimmed
                // Stays on until eligibilityDetails clears it; the result arrives there because
                // this object is the listener.
                isEligibilityLoading.setValue(true)
                val apiLayer = SdkUiInitializer.getApiLayer()
                if (apiLayer != null) {
                    apiLayer.verifyEligibilityAPI(emiOption, this)
                }
            }
        }
        // Runs on every change, valid or not, so an invalid number can turn submit off again.
        updateSubmitState(currentPaymentState)
    }

    /**
     * Accepts only 16-digit numbers that begin with 203040 and pass the Luhn checksum; anything
     * else sets cardNumberValid to false.
     */
    fun onBajajCardNumberChanged(bajajCardNumber: String) {
        val trimmed = bajajCardNumber.trim()
        cardNumberValid = if (trimmed.isNotEmpty() &&
            Pattern.compile("^203040\\d{10}$").matcher(trimmed).matches()
        ) {
            // Luhn checksum
            var sum = 0
            var doubleDigit = false
            // Walks from the rightmost digit, doubling every second one. Example: a doubled 7
            // gives 14, which reduces to 4 + 1 = 5, the same as summing its digits.
            for (index in trimmed.length - 1 downTo 0) {
                var digit = Integer.parseInt(trimmed.substring(index, index + 1))
                if (doubleDigit) {
                    digit *= 2
                    if (digit > 9) {
                        digit = digit % 10 + 1
                    }
                }
                sum += digit
                doubleDigit = !doubleDigit
            }
            // Valid when the digit sum is a multiple of 10.
            sum % 10 == 0
        } else {
            false
        }
        updateSubmitState(currentPaymentState)
    }

    /**
     * States other than ONLY_CARD_NUMBER run validateAllFields first. Nothing is sent when
     * currentEmiOption or the API layer is null.
     */
    override fun proceedPayment() {
        if (currentPaymentState != PaymentState.ONLY_CARD_NUMBER) {
            validateAllFields()
        }

        currentEmiOption?.let { emiOption ->
            emiOption.cardNumber = cardNumber
            // Bin info comes from cardOption, not from the entered number.
            emiOption.cardBinInfo = cardOption.cardBinInfo
            emiOption.phoneNumber = phoneNumber.trim()

            val flowState = PaymentFlowState().apply {
                this.paymentState = this@CardDetailsViewModel.currentPaymentState
            }

            SdkUiInitializer.getApiLayer()?.also { apiLayer ->
                val paymentModel = PaymentModel().apply {
                    this.paymentOption = emiOption
                    this.paymentFlowState = flowState
                }
                // The toolbar built here carries the option's additional charge.
                apiLayer.makePayment(
                    paymentModel,
                    PayuUiHelper.buildToolbar(application, emiOption.additionalCharge)
                )
            }
        }
    }

    /**
     * Keeps only EMIOption entries marked eligible. Example: three options with one eligible
     * publish a list of one. A null list or no eligible option shows the error, using the
     * response's errorMessage when it is non-empty and the default not-eligible text otherwise.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        isEligibilityLoading.value = false
        val filteredOptions = apiResponse.paymentOptionList
            ?.filterIsInstance<EMIOption>()
            ?.filter { option ->
                option.isEligible
            }
            ?.toCollection(ArrayList())
        if (filteredOptions.isNullOrEmpty()) {
            isProcessing = false
            isEligibilityFailed.value = true
            isErrorVisible.value = true
            isEligibilityError.value = true
            eligibilityErrorMessage.value = if (apiResponse.errorMessage.isNullOrEmpty()) {
                application.getString(R.string.payu_emi_not_eligible_error)
            } else {
                apiResponse.errorMessage
            }
        } else {
            isEligibilityFailed.value = false
            isErrorVisible.value = false
            isEligibilityError.value = false
            eligibilityErrorMessage.value = null
            emiOptionsLiveData.value = ArrayList<PaymentOption>(filteredOptions)
        }
        // Runs after both outcomes so submit reflects the new eligibility.
        updateSubmitState(currentPaymentState)
    }
}
