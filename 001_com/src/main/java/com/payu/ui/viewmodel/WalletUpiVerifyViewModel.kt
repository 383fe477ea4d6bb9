/*
 * Drives a screen where the user enters a wallet phone number or a UPI VPA, has it checked for
 * eligibility by the SDK api layer, and then starts payment. The constructor reads a PaymentModel
 * from the parameter map and sets the title, logo, hint, input type and length from its option and
 * flow state. While the user types, validateInput sets inputValid. validateAndVerify writes the
 * trimmed text onto the option and calls verifyEligibilityAPI with this object as listener, and
 * eligibilityDetails then updates the verifying, verified and message LiveData. submitPayment
 * sends the same option, now holding the entered value, to makePayment in a new PaymentModel.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.telephony.TelephonyManager
import android.text.InputType
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.ViewUtils
import java.util.regex.Pattern

class WalletUpiVerifyViewModel(
    application: Application,
    mParam: Map<String, Any>
) : AndroidViewModel(application), VerifyServiceListener {

    /**
     * Assigned from the constructor argument in init and used for string resources, the telephony
     * service and event tracking.
     */
    @JvmField
    var application: Application
    /**
     * Set from the PaymentModel in init. validateAndVerify and submitPayment cast it to
     * WalletOption or UPIOption according to paymentType and write the entered value onto it, so
     * one object carries the input into both the eligibility call and the payment.
     */
    var paymentOption: PaymentOption? = null
    var paymentType: PaymentType? = null
    var paymentFlowState: PaymentFlowState? = null
    /**
     * Set once in init by updateSiParamsAvailable.
     */
    val hasSiParams = MutableLiveData<Boolean>()
    /**
     * True only when the flow state is PHONE, as set by updatePhoneFlag. onPhoneTextChanged clears
     * it, and after that setSimStateFocus no longer highlights the field.
     */
    var isPhoneNumberFlag = false
    var isReadyToLoad = false

    val titleText = MutableLiveData<String>()
    val subtitleText = MutableLiveData<String>()
    val inputHint = MutableLiveData<String>()
    val inputType = MutableLiveData<Int>()
    val inputLength = MutableLiveData<Int>()
    val detailsVisible = MutableLiveData<Boolean>()
    val logoImage = MutableLiveData<Bitmap>()
    val loadingVisible = MutableLiveData<Boolean>()
    val inputValid = MutableLiveData<Boolean>()
    val verifying = MutableLiveData<Boolean>()
    val verified = MutableLiveData<Boolean>()
    val verifyButtonEnabled = MutableLiveData<Boolean>()
    val simReady = MutableLiveData<Boolean>()
    val backgroundRes = MutableLiveData<Int>()
    val messageText = MutableLiveData<String>()
    val messageColor = MutableLiveData<Int>()
    val fieldHighlighted = MutableLiveData<Boolean>()
    val messageVisible = MutableLiveData<Boolean>()
    val phoneNumberText = MutableLiveData<String>()

    /**
     * The map must hold a PaymentModel under "paymentModel", or the cast throws. paymentFlowState
     * is assigned before updatePhoneFlag reads it, and paymentType before applyPaymentOption
     * branches on it.
     */
    init {
        this.application = application
        val paymentModel = mParam["paymentModel"] as PaymentModel
        paymentOption = paymentModel.paymentOption
        paymentType = paymentOption?.paymentType
        paymentFlowState = paymentModel.paymentFlowState
        updatePhoneFlag()
        applyPaymentOption(paymentOption, paymentType, paymentFlowState?.paymentState)
        updateSiParamsAvailable()
    }

    fun applyPaymentOption(
        paymentOption: PaymentOption?,
        paymentType: PaymentType?,
        paymentState: PaymentState?
    ) {
        // WALLET shows the option's bankName as both title and subtitle, while UPI shows a fixed
        // title with an empty subtitle. Other types set no text and no logo. Both branches need a
        // non-null paymentOption because of the !!. If apiLayer is null, no logo is requested.
        when (paymentType) {
            PaymentType.WALLET -> {
                titleText.value = paymentOption?.bankName
                subtitleText.value = paymentOption?.bankName
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    ImageParam(paymentOption!!, false, R.drawable.payu_wallet),
                    object : OnFetchImageListener {
                        override fun onImageGenerated(bitmap: Bitmap) {
                            logoImage.value = bitmap
                        }
                    })
            }
            PaymentType.UPI -> {
                titleText.value = application.getString(R.string.payu_pay_by_upi_id)
                subtitleText.value = ""
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    ImageParam(paymentOption!!, false, R.drawable.payu_bhim_upi),
                    object : OnFetchImageListener {
                        override fun onImageGenerated(bitmap: Bitmap) {
                            logoImage.value = bitmap
                        }
                    })
            }
            else -> {
            }
        }
        detailsVisible.value = true
        loadingVisible.value = false
        // PHONE allows 10 numeric characters, and VPA allows up to 100 characters with an
        // email-style keyboard. Other states leave the input settings unchanged.
        when (paymentState) {
            PaymentState.PHONE -> {
                inputType.value = InputType.TYPE_CLASS_NUMBER
                inputLength.value = 10
                inputHint.value = application.getString(R.string.payu_phone_number)
            }
            PaymentState.VPA -> {
                inputType.value = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                inputLength.value = 100
                inputHint.value = application.getString(R.string.payu_upi_id)
            }
            else -> {
            }
        }
    }

    /**
     * Each call first clears verified, re-enables the verify button and hides the message. Editing
     * the text after a successful verification therefore undoes it until verification runs again.
     */
    fun validateInput(number: String) {
        verified.value = false
        verifyButtonEnabled.value = true
        loadingVisible.value = false
        messageVisible.value = false
        when (paymentType) {
            PaymentType.UPI -> {
                if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams == null) {
                    // Without SI params, any text that is not blank counts as valid.
                    inputValid.value = number.trim().isNotEmpty()
                } else {
                    // With SI params only @paytm and @upi handles are accepted
                    if (number.trim { it <= ' ' }.endsWith("@paytm", true) ||
                        number.trim { it <= ' ' }.endsWith("@upi", true)
                    ) {
                        // The suffix match ignores case, so "abc@UPI" is accepted.
                        inputValid.value = true
                    } else {
                        inputValid.value = false
                    }
                    // The note listing supported handles is shown whether or not the input passes.
                    messageText.value = application.getString(R.string.payu_vpa_supported_text)
                    messageVisible.value = true
                    messageColor.value = R.color.payu_color_0065ff
                }
            }
            PaymentType.WALLET -> {
                // matches() needs the whole string to fit: ten digits, the first one 6 to 9.
                // "9876543210" passes, while "5876543210" and "987654321" fail.
                val validPhoneRegex = "[6789][0-9]{9}?"
                inputValid.value = number.matches(validPhoneRegex.toRegex())
            }
            else -> {
            }
        }
    }

    /**
     * Blank or whitespace-only input returns with no state change and no API call.
     */
    fun validateAndVerify(number: String) {
        val trimmedNumber = number.trim { it <= ' ' }
        if (trimmedNumber.isNullOrEmpty()) {
            return
        }
        when (paymentType) {
            // This branch does no format check of its own and sends any text that is not blank.
            // The result arrives later in eligibilityDetails.
            PaymentType.WALLET -> {
                verifying.value = true
                verifyButtonEnabled.value = false
                val walletOption =
                    paymentOption as WalletOption
                walletOption.phoneNumber = trimmedNumber
                val apiLayer = SdkUiInitializer.apiLayer
                apiLayer?.verifyEligibilityAPI(
                    walletOption,
                    this
                )
            }
            PaymentType.UPI -> {
                var isValidVPA = false
                if (trimmedNumber.isNotEmpty()) {
                    // Each side of the single @ must have at least three characters and must start
                    // and end with a letter or digit. "abc@upi" passes, but "ab@upi" and "a.b@u"
                    // fail.
                    isValidVPA = trimmedNumber.length >= 3 &&
                            trimmedNumber.length <= 120 &&
                            Pattern.compile("^[a-zA-Z0-9]+[a-zA-Z0-9-._]{1,118}[a-zA-Z0-9]+@[a-zA-Z0-9]+[a-zA-Z0-9-.]{1,118}[a-zA-Z0-9]+$")
                                .matcher(trimmedNumber)
                                .matches()
                }
                // Only a VPA that matches the pattern disables the button and calls the API. Any
                // other input shows the invalid-VPA error and leaves the button enabled.
                if (isValidVPA) {
                    verifying.value = true
                    verifyButtonEnabled.value = false
                    val upiOption = paymentOption as UPIOption
                    upiOption.vpa = trimmedNumber
                    val apiLayer = SdkUiInitializer.apiLayer
                    apiLayer?.verifyEligibilityAPI(
                        upiOption,
                        this
                    )
                } else {
                    showErrorMessage(application.getString(R.string.payu_invalid_vpa))
                }
            }
            else -> {
            }
        }
    }

    /**
     * Puts the screen into the failed state: verification can be retried, and the message shows in
     * the error colour with a red field border.
     */
    fun showErrorMessage(errorMessage: String) {
        verifyButtonEnabled.value = true
        verifying.value = false
        verified.value = false
        loadingVisible.value = false
        messageVisible.value = true
        messageText.value = errorMessage
        messageColor.value = R.color.payu_color_de350b
        backgroundRes.value = R.drawable.payu_rounded_corner_image_red
    }

    /**
     * On focus, the highlighted background is set in both branches. The SIM check and the phone
     * flag decide only fieldHighlighted and simReady. simReady is set only to true here and is
     * never reset.
     */
    fun setSimStateFocus(isFocused: Boolean) {
        if (isFocused) {
            val telephonyManager = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Highlight only when a SIM is present and the flow asks for a phone number
            if (telephonyManager?.simState != TelephonyManager.SIM_STATE_ABSENT && isPhoneNumberFlag) {
                fieldHighlighted.value = true
                simReady.value = true
            } else {
                fieldHighlighted.value = false
            }
            backgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        } else {
            fieldHighlighted.value = false
            backgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }

    /**
     * Trims the text again and writes it onto the option. It then passes makePayment a fresh
     * PaymentModel with the current flow state, plus a toolbar built from the option's
     * additionalCharge.
     */
    fun submitPayment(number: String) {
        val trimmedNumber = number.trim { it <= ' ' }
        when (paymentType) {
            PaymentType.WALLET -> {
                val walletOption =
                    paymentOption as WalletOption
                walletOption.phoneNumber = trimmedNumber
                val apiLayer = SdkUiInitializer.apiLayer
                val paymentModel = PaymentModel().also {
                    it.paymentOption = walletOption
                    it.paymentFlowState = paymentFlowState
                }
                apiLayer?.makePayment(
                    paymentModel,
                    ViewUtils.getToolbar(application, walletOption.additionalCharge)
                )
            }
            PaymentType.UPI -> {
                val upiOption = paymentOption as UPIOption
                upiOption.vpa = trimmedNumber
                val apiLayer = SdkUiInitializer.apiLayer
                val paymentModel = PaymentModel().also {
                    it.paymentOption = upiOption
                    it.paymentFlowState = paymentFlowState
                }
                apiLayer?.makePayment(
                    paymentModel,
                    ViewUtils.getToolbar(application, upiOption.additionalCharge)
                )
            }
            else -> {
            }
        }
    }

    /**
     * Must run after paymentFlowState is set. Any state other than PHONE, including null, gives
     * false.
     */
    fun updatePhoneFlag() {
        isPhoneNumberFlag =
            paymentFlowState?.paymentState == PaymentState.PHONE
    }

    fun onPhoneTextChanged(number: String) {
        isPhoneNumberFlag = false
        // Keeps the last ten characters of the trimmed text, so "+91 9876543210" becomes
        // "9876543210". That value is then verified at once.
        phoneNumberText.value = number.trim { it <= ' ' }.takeLast(10)
        validateAndVerify(phoneNumberText.value!!)
    }

    fun updateSiParamsAvailable() {
        val apiLayer = SdkUiInitializer.apiLayer
        // If apiLayer is null, the result counts as no SI params.
        val siParams = apiLayer?.payUPaymentParams?.payUSIParams
        hasSiParams.value = siParams != null
    }

    /**
     * A true status marks the input verified, disables the verify button and shows the success
     * message. A false status passes the error message to showErrorMessage. A null status changes
     * nothing. When paymentType is known, both outcomes are tracked as "Verify Clicked" together
     * with the result.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        when {
            apiResponse.status == true -> {
                paymentType?.let {
                    CheckoutEventTracker.trackUpiOrAccountCta(
                        application,
                        "Verify Clicked",
                        it,
                        true
                    )
                }
                verifyButtonEnabled.value = false
                verifying.value = false
                verified.value = true
                messageVisible.value = true
                messageText.value = apiResponse.successMessage
                messageColor.value = R.color.payu_color_36b37e
                backgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext
                // loadingVisible becomes true only here, after a successful verification.
                // applyPaymentOption, validateInput and showErrorMessage set it back to false.
                loadingVisible.value = true
            }
            apiResponse.status == false -> {
                paymentType?.let {
                    CheckoutEventTracker.trackUpiOrAccountCta(
                        application,
                        "Verify Clicked",
                        it,
                        false
                    )
                }
                showErrorMessage(apiResponse.errorMessage)
            }
            else -> {

            }
        }
    }

}
