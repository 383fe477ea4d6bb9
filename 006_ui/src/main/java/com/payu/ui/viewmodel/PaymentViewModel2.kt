/*
 * Drives a UPI or wallet entry screen from the PaymentModel passed in the constructor map,
 * publishing everything the view shows through MutableLiveData fields. The init block reads the
 * option and flow state, sets isPhoneState through a(), fills the title, icon, note and input
 * limits, then records whether standing-instruction params exist through b(). Typed text goes
 * through validateInput, then verifyNumber, which calls verifyEligibilityAPI with this object as
 * listener. The result comes back in eligibilityDetails or a(String), and makePayment finally
 * sends the same mutated option with the stored flow state.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.telephony.TelephonyManager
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
import com.payu.ui.model.utils.ConnectivityHelper
import com.payu.ui.model.utils.ToastUtils
import java.util.regex.Pattern

/**
 * Implements VerifyServiceListener so the eligibility call can report back into the same LiveData
 * the view observes.
 */
class PaymentViewModel2(application: Application, mParam: Map<String, Any?>) : AndroidViewModel(application),
    VerifyServiceListener {

    private var paymentOption: PaymentOption? = null
    private val application = application
    var paymentType: PaymentType? = null
    private var paymentFlowState: PaymentFlowState? = null
    val title = MutableLiveData<String>()
    val subtitle = MutableLiveData<String>()
    val hint = MutableLiveData<String>()
    val inputType = MutableLiveData<Int>()
    val maxLength = MutableLiveData<Int>()
    val inputEnabled = MutableLiveData<Boolean>()
    val icon = MutableLiveData<Bitmap>()
    val verifyInProgress = MutableLiveData<Boolean>()
    val isValidInput = MutableLiveData<Boolean>()
    val isVerifying = MutableLiveData<Boolean>()
    val isVerified = MutableLiveData<Boolean>()
    val verifyButtonEnabled = MutableLiveData<Boolean>()
    val isSimVisible = MutableLiveData<Boolean>()
    val backgroundRes=MutableLiveData<Int>()
    val message = MutableLiveData<String>()
    val messageColor = MutableLiveData<Int>()
    val showSimError = MutableLiveData<Boolean>()
    val showMessage = MutableLiveData<Boolean>()
    val phoneNumberText = MutableLiveData<String>()
    var isPhoneState: Boolean = false
    var customNote = MutableLiveData<String>()
    var isAutoVerify=false
    val hasSiParams= MutableLiveData<Boolean>()

    init {

        // The map must hold a PaymentModel under "paymentModel"; the non-null cast throws
        // otherwise.
        paymentOption = (mParam["paymentModel"] as PaymentModel).paymentOption
        paymentType = paymentOption?.paymentType
        paymentFlowState = (mParam["paymentModel"] as PaymentModel).paymentFlowState
        // Must run after paymentFlowState is assigned, since it reads paymentState from it.
        a()
        setupPaymentFields(paymentOption, paymentType, paymentFlowState?.paymentState)
        b()
    }

    fun setupPaymentFields(option: PaymentOption?, type: PaymentType?, state: PaymentState?) {
        when (type) {
            PaymentType.UPI -> {
                title.value = application.getString(R.string.payu_pay_by_upi_id)
                subtitle.value=""
                // Option must be non-null for UPI and WALLET because of the !! here; the icon
                // arrives later through the listener.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(option!!,false,R.drawable.payu_bhim_upi),
                    UpiImageListener(this))
                // An empty list clears the note; otherwise the last note for this payment type wins
                customNote.value=if ((SdkUiInitializer.apiLayer?.config?.customNoteDetails?.isEmpty() == true)){
                    null
                }else {
                    var customNoteMsg: String? = ""
                    SdkUiInitializer.apiLayer?.config?.customNoteDetails?.let {
                        for (custom in it){
                            if (custom.custom_note_category?.contains(PaymentType.UPI) == true) customNoteMsg=custom.custom_note
                        }
                    }
                    customNoteMsg
                }
            }
            PaymentType.WALLET -> {
                title.value = option?.bankName
                subtitle.value = option?.bankName
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(option!!,false,R.drawable.payu_wallet),
                    WalletImageListener(this))
                // An empty list clears the note; otherwise the last note for this payment type wins
                customNote.value=if ((SdkUiInitializer.apiLayer?.config?.customNoteDetails?.isEmpty() == true)){
                    null
                }else {
                    var customNoteMsg: String? = ""
                    SdkUiInitializer.apiLayer?.config?.customNoteDetails?.let {
                        for (custom in it){
                            if (custom.custom_note_category?.contains(PaymentType.WALLET) == true) customNoteMsg=custom.custom_note
                        }
                    }
                    customNoteMsg
                }
            }
            else -> {}
        }
        // Runs for every type, so even an unmatched type ends with input enabled and no
        // verification in progress.
        inputEnabled.value = true
        verifyInProgress.value = false
        when (state) {
            PaymentState.PHONE -> {
                inputType.value = 2
                // Phone entry is limited to ten characters, matching the ten-digit check in
                // validateInput.
                maxLength.value = 10
                hint.value = application.getString(R.string.payu_phone_number)
            }
            PaymentState.VPA -> {
                inputType.value = 32
                maxLength.value = 100
                hint.value = application.getString(R.string.payu_upi_id)

            }
            else -> {}
        }
    }

    fun verifyNumber(number: String) {
        // Blank or whitespace-only input returns before any LiveData changes.
        if (number.trim().isEmpty()) return
        when (paymentType) {
            null -> return
            PaymentType.WALLET -> {
                isVerifying.value = true
                verifyButtonEnabled.value = false
                // Assumes paymentOption is a WalletOption whenever paymentType is WALLET; the
                // number is written into the shared option that makePayment later reuses.
                val wallOption = paymentOption as WalletOption
                wallOption.phoneNumber = number.trim()
                SdkUiInitializer.apiLayer?.verifyEligibilityAPI(wallOption, this)
            }
            PaymentType.UPI -> {
                val vpa = number.trim()
                // The regex needs at least three characters on each side of @, e.g. "abc@upi"
                // matches, while "ab@upi" fails on the name part.
                val isValidVpa = if (vpa.isNotEmpty() && vpa.length >= 3 && vpa.length <= 120) {
                    Pattern.compile("^[a-zA-Z0-9]+[a-zA-Z0-9-._]{1,118}[a-zA-Z0-9]+@[a-zA-Z0-9]+[a-zA-Z0-9-.]{1,118}[a-zA-Z0-9]+$")
                        .matcher(vpa).matches()
                } else {
                    false
                }
                if (isValidVpa) {
                    isVerifying.value = true
                    verifyButtonEnabled.value = false
                    val upiOption = paymentOption as UPIOption
                    upiOption.vpa = vpa
                    SdkUiInitializer.apiLayer?.verifyEligibilityAPI(upiOption, this)
                } else {
                    // A malformed VPA takes the same error path as a failed server check, so the
                    // view sees one kind of failure.
                    a(application.getString(R.string.payu_invalid_vpa))
                }
            }
            else -> {}
        }
    }

    fun validateInput(number: String) {
        // Any edit clears an earlier verification and hides the message, so a changed value must
        // be verified again.
        isVerified.value = false
        verifyButtonEnabled.value = true
        verifyInProgress.value = false
        showMessage.value = false
        when (paymentType) {
            null -> {
                return
            }
            PaymentType.UPI -> {
                // With SI params set, only VPAs ending in @paytm or @upi, in any case, count as
                // valid, and the supported-handles text is shown.
                if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams!=null){
                    isValidInput.value = number.trim().endsWith("@paytm",true)||number.trim().endsWith("@upi",true)
                message.value=application.getString(R.string.payu_vpa_supported_text)
                showMessage.value=true
                messageColor.value=R.color.payu_color_0065ff
                }else{
                    isValidInput.value = number.trim().length>0
                }
            }
            PaymentType.WALLET -> {
                // matches() requires the whole string, so the input must be exactly ten digits
                // starting with 6 to 9; it is not trimmed, so spaces fail.
                isValidInput.value = (Pattern.compile("[6789][0-9]{9}?").matcher(number)).matches()
            }
            else -> {

            }
        }
    }

    /**
     * Trims the number into the option and sends a fresh PaymentModel carrying the stored flow
     * state plus the additional-charge info; other types send nothing.
     */
    fun makePayment(number: String) {
        when (paymentType) {
            PaymentType.UPI -> {
                val upiOption = paymentOption as UPIOption
                upiOption.vpa = number.trim()
                SdkUiInitializer.apiLayer?.makePayment(
                    PaymentModel().apply {
                    paymentOption =upiOption
                    paymentFlowState =this@PaymentViewModel2.paymentFlowState
                },ConnectivityHelper.Companion.getAdditionalChargeInfo(application,upiOption.additionalCharge,null))
            }
            PaymentType.WALLET -> {
                val walletOption = paymentOption as WalletOption
                walletOption.phoneNumber = number.trim()
                SdkUiInitializer.apiLayer?.makePayment(
                    PaymentModel().apply {
                    paymentOption =walletOption
                    paymentFlowState =this@PaymentViewModel2.paymentFlowState
                },ConnectivityHelper.Companion.getAdditionalChargeInfo(application,walletOption.additionalCharge,null))
            }
            else -> {
                return
            }
        }
    }

    /**
     * status is nullable; a null status matches neither branch, so no LiveData changes and
     * isVerifying keeps its value.
     */
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        if (apiResponse.status == true) {
            paymentType?.let { ToastUtils.analytics.trackEvent(application, "Verify Clicked", it, true) }
            // On success the button stays disabled and the success message shows in the success
            // color.
            verifyButtonEnabled.value = false
            isVerifying.value = false
            isVerified.value = true
            showMessage.value = true
            message.value = apiResponse.successMessage
            messageColor.value = R.color.payu_color_36b37e
            verifyInProgress.value = true
        } else if (apiResponse.status == false) {
            paymentType?.let { ToastUtils.analytics.trackEvent(application, "Verify Clicked", it, false) }
            a(apiResponse.errorMessage)
        }
    }

    /**
     * Shared error sink for invalid VPAs and failed eligibility: it resets the verify flags,
     * re-enables the button and switches to the red background.
     */
    override fun a(errorMessage: String) {
        verifyButtonEnabled.value = true
        isVerifying.value = false
        isVerified.value = false
        verifyInProgress.value = false
        showMessage.value = true
        message.value = errorMessage
        messageColor.value = R.color.payu_color_de350b
        backgroundRes.value = R.drawable.payu_rounded_corner_image_red
    }

    /**
     * With simCheck true the field is highlighted, and the SIM error shows only if a SIM is
     * present and the screen is still in phone state; with false the error is forced on and the
     * plain background is used.
     */
    override fun a(simCheck: Boolean) {
        if (simCheck) {
            val telephMgr = application.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Without a telephony service the SIM is treated as present
            val isSimPresent = !(telephMgr != null && telephMgr.simState == TelephonyManager.SIM_STATE_ABSENT)
            if (isSimPresent && isPhoneState) {
                showSimError.value = true
                isSimVisible.value = true
            } else {
                showSimError.value = false
            }
            backgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
        } else {
            showSimError.value = true
            backgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext
        }
    }
    /**
     * Phone state holds only when the flow state asks for a phone number.
     */
    override fun a(){
        isPhoneState=paymentFlowState?.paymentState == PaymentState.PHONE
    }
    /**
     * Keeps the last ten characters, e.g. " +91 9876543210 " becomes "9876543210", leaves phone
     * state, then verifies that value.
     */
    fun onPhoneNumberEntered(number: String){
        isPhoneState=false
        phoneNumberText.value=number.trim().takeLast(10)
        verifyNumber(phoneNumberText.value!!)
    }

    /**
     * hasSiParams mirrors whether payUSIParams is set, the same condition validateInput uses to
     * restrict UPI handles.
     */
    override fun b(){
        val isSiParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        hasSiParams.value = isSiParams != null
    }
}
