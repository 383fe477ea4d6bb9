/*
 * Counts down the OTP resend delay in one-second ticks, publishing the whole seconds left and then
 * 0 when it finishes.
 */
package com.payu.ui.viewmodel

import android.os.CountDownTimer
import android.util.Log

class ResendOtpTimer(millisInFuture: Long,
                     val viewModel: CheckoutViewModel2):
        CountDownTimer(
                millisInFuture,
                1000
        ) {
    override fun onTick(millisUntilFinished: Long) {
        // Integer division rounds down, so 4500 ms left shows as 4.
        viewModel.resendOtpTimerLiveData
                .value = (millisUntilFinished / 1000).toInt()
    }

    override fun onFinish() {
        Log.d(viewModel.logTag, "showGlobalVaultResendOTPTimer finish")
        viewModel.resendOtpTimerLiveData.value = 0
    }
}
