/*
 * Turns the OTP submit wait into a percentage, ticking every 300 ms and publishing it, with
 * onFinish setting exactly 100.
 */
package com.payu.ui.viewmodel

import android.os.CountDownTimer
import android.util.Log

class SubmitProgressTimer(millisInFuture: Long,
                          val viewModel: CheckoutViewModel2): CountDownTimer(
        millisInFuture,
        300
) {
    override fun onTick(millisUntilFinished: Long) {
        // This assumes 100 steps of 300 ms: with 15000 ms left, 100 - 50 gives 50.
        val progress = 100 - (millisUntilFinished / 300).toInt()
        viewModel.otpTimerLiveData
                .value = progress
        Log.d(viewModel.logTag, "showSubmitProgress $progress")
    }

    override fun onFinish() {
        viewModel.otpTimerLiveData.value = 100
        Log.d(viewModel.logTag, "showSubmitProgress 100")
    }
}
