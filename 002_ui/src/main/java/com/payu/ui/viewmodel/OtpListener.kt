/*
 * Relays OTP parser callbacks to CheckoutViewModel2. A received OTP becomes an Editable in
 * parsedOtpLiveData, and a user denial sets the resend timer value to zero and cancels the running
 * timer.
 */
package com.payu.ui.viewmodel

import android.text.Editable
import android.util.Log
import com.payu.otpparser.OtpCallback

class OtpListener (private val viewModel: CheckoutViewModel2) : OtpCallback {
    override fun onOtpReceived(otp: String) {
        Log.d(viewModel.logTag, "SmsListener onOtpReceived")
        viewModel.parsedOtpLiveData.value = Editable.Factory.getInstance().newEditable(otp)
    }

    override fun onUserDenied() {
        Log.d(viewModel.logTag, "SmsListener onUserDenied")
        viewModel.resendOtpTimerLiveData.value = 0
        viewModel.resendTimer?.cancel()
    }
}
