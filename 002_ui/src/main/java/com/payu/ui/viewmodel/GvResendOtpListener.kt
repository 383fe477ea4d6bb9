/*
 * Handles the result of a resend-OTP request in the GV quick-pay flow of CheckoutViewModel2. On
 * success it resets the countdown LiveData to 0 and replaces any running resend timer with a new
 * GlobalVaultResendOtpTimer. On failure it posts a localized message to otpMessageLiveData and
 * leaves the timer alone. onSuccess writes LiveData with value, which must run on the main thread;
 * onError uses postValue.
 */
package com.payu.ui.viewmodel

import android.util.Log
import com.payu.base.listeners.OnGVQuickPayListener
import com.payu.base.models.ErrorResponse
import com.payu.ui.R
import com.payu.ui.model.utils.GlobalVaultResponseCodes

class GvResendOtpListener(
    private val viewModel: CheckoutViewModel2
) : OnGVQuickPayListener {

    override fun onSuccess(responseMap: Any) {
        Log.d(viewModel.logTag, "GV_RESEND_OTP_SUCCESS")
        viewModel.resendOtpTimerLiveData.value = 0
        // The old timer is cancelled before resendTimer is reassigned, so the old countdown stops
        // writing to the same LiveData.
        viewModel.resendTimer?.cancel()
        Log.d(viewModel.logTag, "showGlobalVaultResendOTPTimer")
        viewModel.resendTimer = GlobalVaultResendOtpTimer(viewModel).start()
    }

    override fun onError(errorResponse: ErrorResponse) {
        // A missing message falls to the elvis branch and shows the generic text, so the error
        // code is only checked when a message exists.
        errorResponse.errorMessage?.let {
            // Error code 103 means the resend limit has been exceeded
            if (errorResponse.errorCode != null && errorResponse.errorCode == GlobalVaultResponseCodes.GV_RESEND_OTP_ATTEMPT_EXCEED) {
                viewModel.otpMessageLiveData.postValue(viewModel.applicationContext.resources.getString(R.string.payu_resend_otp_exceed))
            } else {
                viewModel.otpMessageLiveData.postValue(viewModel.applicationContext.resources.getString(R.string.payu_couldnt_fetch_details))
            }
        } ?: viewModel.otpMessageLiveData.postValue(viewModel.applicationContext.resources.getString(
            R.string.payu_couldnt_fetch_details))
    }
}
