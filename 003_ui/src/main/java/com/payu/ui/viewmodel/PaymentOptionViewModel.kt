/*
 * Drives the entry screen for paying by wallet or UPI ID, publishing labels, input rules, logo and
 * status as LiveData. The constructor reads a PaymentModel from the parameter map, then sets the
 * title, logo request and keyboard from the payment type and flow state. When the text changes,
 * onNumberTextChanged resets the status and checks the format. verifyNumber writes the input into
 * the shared payment option and asks the api layer to check eligibility, with this object as
 * listener, and eligibilityDetails or showError then set the status and the pay button.
 * submitPayment passes the same changed option to makePayment.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.telephony.TelephonyManager
import android.text.InputType
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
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
import com.payu.ui.model.utils.ViewUtils
import java.util.regex.Pattern

class PaymentOptionViewModel(application: Application, mParam: Map<String, Any>) : AndroidViewModel(application), VerifyServiceListener {

    /**
     * The casts in verifyNumber and submitPayment assume that a WALLET type comes with a
     * WalletOption and a UPI type with a UPIOption.
     */
    var paymentOption: PaymentOption? = null
    var paymentType: PaymentType? = null
    var paymentFlowState: PaymentFlowState? = null
    val title = MutableLiveData<String>()
    val subtitle = MutableLiveData<String>()
    val inputHint = MutableLiveData<String>()
    val inputType = MutableLiveData<Int>()
    val maxLength = MutableLiveData<Int>()
    val inputVisible = MutableLiveData<Boolean>()
    val logo = MutableLiveData<Bitmap>()
    val buttonEnabled = MutableLiveData<Boolean>()
    val validInput = MutableLiveData<Boolean>()
    val verifying = MutableLiveData<Boolean>()
    val eligible = MutableLiveData<Boolean>()
    val showHint = MutableLiveData<Boolean>()
    val showSimIcon = MutableLiveData<Boolean>()
    val backgroundRes = MutableLiveData<Int>()
    val statusMessage = MutableLiveData<String>()
    val statusColor = MutableLiveData<Int>()
    val highlighted = MutableLiveData<Boolean>()
    val showStatus = MutableLiveData<Boolean>()
    val phoneNumber = MutableLiveData<String>()
    /**
     * True only when the flow starts in the PHONE state; onPhoneNumberChanged clears it, after
     * which onSimStateChecked no longer highlights the field.
     */
    var isPhoneState = false
    @JvmField
    var application: Application
    val hasSiParams = MutableLiveData<Boolean>()

    init {
        this.application = application
        // The map must hold a PaymentModel under this key; a missing or differently typed value
        // makes the cast throw, so the view model cannot be built.
        val paymentModel = mParam["paymentModel"] as PaymentModel
        paymentOption = paymentModel.paymentOption
        paymentType = paymentOption?.paymentType
        paymentFlowState = paymentModel.paymentFlowState
        isPhoneState = paymentFlowState?.paymentState == PaymentState.PHONE
        val paymentState = paymentFlowState?.paymentState

        // paymentType comes from paymentOption, so reaching WALLET or UPI means paymentOption is
        // non-null and the !! below cannot throw. Other types get no title or logo.
        when (paymentType) {
            PaymentType.WALLET -> {
                title.value = paymentOption?.bankName
                subtitle.value = paymentOption?.bankName
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        ImageParam(paymentOption!!, false, R.drawable.payu_wallet),
                        WalletImageCallback(this))
            }
            PaymentType.UPI -> {
                title.value = application.getString(R.string.payu_pay_by_upi_id)
                subtitle.value = ""
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        ImageParam(paymentOption!!, false, R.drawable.payu_bhim_upi),
                        UpiImageCallback(this))
            }
            else -> {
            }
        }

        inputVisible.value = true;
        buttonEnabled.value = false;

        // PHONE allows at most 10 digits and VPA at most 100 text characters; any other state
        // leaves inputType, maxLength and inputHint unset.
        when (paymentState) {
            PaymentState.PHONE -> {
                inputType.value = InputType.TYPE_CLASS_NUMBER
                maxLength.value = 10
                inputHint.value = application.getString(R.string.payu_phone_number)
            }
            PaymentState.VPA -> {
                inputType.value = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                maxLength.value = 100
                inputHint.value = application.getString(R.string.payu_upi_id)
            }
            else -> {}
        }
        // This is false when the SI params are missing, and also when apiLayer or its payment
        // params are null.
        hasSiParams.value = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
    }

    fun verifyNumber(number: String) {
        val trimmed = number.trim()

        // Blank input such as "   " does nothing: it shows no error and makes no API call.
        if (trimmed.length == 0) return

        when (paymentType) {
            // Wallet numbers get no format check here; the trimmed number goes into the shared
            // option before the call, and the result comes back through eligibilityDetails.
            PaymentType.WALLET -> {
                verifying.value = true
                showHint.value = false;

                val option = paymentOption as WalletOption
                option.phoneNumber = trimmed
                SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, this)
            }

            PaymentType.UPI -> {
                // UPI id of the form handle@provider, 3 to 120 characters
                val isValidVpa = trimmed.length > 0
                        && trimmed.length >= 3
                        && trimmed.length <= 120
                        && Pattern.compile("^[a-zA-Z0-9]+[a-zA-Z0-9-._]{1,118}[a-zA-Z0-9]+@[a-zA-Z0-9]+[a-zA-Z0-9-.]{1,118}[a-zA-Z0-9]+\$")
                    .matcher(trimmed).matches()

                // The pattern needs at least three characters on each side of the @. So "abc@xyz"
                // goes to the eligibility call, while "ab@cd" shows the invalid-VPA error without
                // calling the API.
                if (isValidVpa) {
                    verifying.value = true;
                    showHint.value = false;

                    val option = paymentOption as com.payu.base.models.UPIOption
                    option.vpa = trimmed
                    SdkUiInitializer.apiLayer?.verifyEligibilityAPI(option, this)
                } else {
                    val errormessage = application.getString(R.string.payu_invalid_vpa)
                    showError(errormessage)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Every edit throws away the last verification result, so the pay button stays disabled until
     * the new text is verified again.
     */
    fun onNumberTextChanged(number: String) {
        eligible.value = false;
        showHint.value = true;
        buttonEnabled.value = false;
        showStatus.value = false;

        if (paymentType == PaymentType.UPI) {
            // UPI only needs non-blank text here, and the full pattern runs in verifyNumber. For a
            // wallet, "9876543210" is valid, while "5876543210" and "98765" are not.
            validInput.value = number.trim().length > 0
        } else if (paymentType == PaymentType.WALLET) {
            // 10-digit mobile number starting with 6, 7, 8 or 9
            validInput.value = Pattern.compile("[6789][0-9]{9}?").matcher(number).matches()
        }
    }

    /**
     * Success enables paying. A status that is neither true nor false changes nothing, so
     * verifying stays true.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        val status = apiResponse.status
        if (status == true) {
            showHint.value = false;
            verifying.value = false;
            eligible.value = true;
            showStatus.value = true;
            statusMessage.value = apiResponse.successMessage
            statusColor.value = R.color.payu_color_36b37e
            backgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext
            buttonEnabled.value = true
        } else if (status == false) {
            showError(apiResponse.errorMessage)
        }

    }

    fun showError(errorMessage: String) {
        showHint.value = true;
        verifying.value = false;
        eligible.value = false;
        buttonEnabled.value = false;
        showStatus.value = true;
        statusMessage.value = errorMessage
        statusColor.value = R.color.payu_color_de350b
        // A successful verification or onSimStateChecked replaces this red background.
        backgroundRes.value = R.drawable.payu_rounded_corner_image_red;
    }

    /**
     * With isNonSimDevice true, the device counts as having a SIM unless a TelephonyManager exists
     * and reports SIM_STATE_ABSENT. The field is highlighted only with a SIM present and
     * isPhoneState still true, but it gets the highlighted background either way. This method
     * never sets showSimIcon back to false.
     */
    fun onSimStateChecked(isNonSimDevice: Boolean) {
        if (isNonSimDevice) {
            val telephonyManager = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

            val noSim =
                (telephonyManager != null && telephonyManager.simState == TelephonyManager.SIM_STATE_ABSENT)
            val sim = !noSim

            if (sim && isPhoneState) {
                highlighted.value = true;
                showSimIcon.value = true;
            } else {
                highlighted.value = false;
            }
            backgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted;
        } else {
            highlighted.value = true;
            backgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext;
        }
    }

    /**
     * No emptiness or format check runs here. The trimmed text becomes the VPA for UPI or the
     * phone number for a wallet, and a new PaymentModel carries that same option object with the
     * current flow state.
     */
    fun submitPayment(number: String) {
        val phoneNumber = number.trim()
        when (paymentType) {
            PaymentType.UPI -> {
                val option = paymentOption as UPIOption
                option.vpa = phoneNumber
                SdkUiInitializer.apiLayer?.makePayment(
                    PaymentModel().apply {
                        paymentOption = option
                        paymentFlowState = this@PaymentOptionViewModel.paymentFlowState
                    }, ViewUtils.getToolbar(application, option.additionalCharge))
            }
            PaymentType.WALLET -> {
                val option = paymentOption as WalletOption
                option.phoneNumber = phoneNumber
                SdkUiInitializer.apiLayer?.makePayment(
                    PaymentModel().apply {
                        paymentOption = option
                        paymentFlowState = this@PaymentOptionViewModel.paymentFlowState
                    }, ViewUtils.getToolbar(application, option.additionalCharge))
            }
            else -> {
            }
        }
    }

    /**
     * Trims the input and keeps only its last 10 characters, so "+91 9876543210" becomes
     * "9876543210", then verifies the result at once.
     */
    fun onPhoneNumberChanged(number: String) {
        isPhoneState = false
        phoneNumber.value = number.trim().takeLast(10)
        verifyNumber(phoneNumber.value!!)
    }
}
