/*
 * Handles the result of a GV send-OTP request. Success stores the returned uuid on
 * CheckoutViewModel2, and failure posts the server's error message, or a generic one, to
 * errorText.
 */
package com.payu.ui.viewmodel

import android.util.Log
import com.payu.base.listeners.OnGVQuickPayListener
import com.payu.base.models.ErrorResponse
import com.payu.ui.R

class SendOtpCallback(
    private val viewModel: CheckoutViewModel2,
    private val onSuccessCallback: (() -> Unit)?
) : OnGVQuickPayListener {
    override fun onSuccess(responseMap: Any) {
        Log.d(viewModel.logTag, "GV_SEND_OTP_SUCCESS")
        viewModel.uuid = responseMap as String
        // When the caller gives a callback, the OTP screen and timer are left to it. Only without
        // one does this code show the OTP screen and start a new resend countdown.
        onSuccessCallback?.invoke()
        if (onSuccessCallback == null) {
            viewModel.otpScreenVisibleLiveData.value = true
            viewModel.resendOtpTimerLiveData.value = 0
            viewModel.resendTimer?.cancel()
            Log.d(viewModel.logTag, "showGlobalVaultResendOTPTimer")
            viewModel.resendTimer = GlobalVaultResendOtpTimer(viewModel).start()
        }
    }
    override fun onError(errorResponse: ErrorResponse) {
        Log.d(viewModel.logTag, "GV_SEND_OTP_ERROR")
        if (errorResponse.errorMessage != null) {
            errorResponse.errorMessage?.let { viewModel.errorText.postValue(it) }
        } else viewModel.errorText.postValue(viewModel.applicationContext.getString(
            R.string.payu_couldnt_fetch_details))
    }
}
