/*
 * Drives a submit progress value over a 30 second countdown with 300 ms ticks. Each tick sets the
 * view model's submitProgress and writes a debug log, and the finish forces the value to 100.
 */
package com.payu.ui.viewmodel;

import android.os.CountDownTimer;
import android.util.Log;

public final class SubmitProgressTimer extends CountDownTimer {

    public final CheckoutViewModel2 viewModel;

    public SubmitProgressTimer(CheckoutViewModel2 checkoutViewModel) {
        super(30000, 300);
        viewModel = checkoutViewModel;
    }

    public final void onTick(long l) {
        // Progress grows from 0 to 100 as the 30 second countdown runs out
        int progress = 100 - (int) (l / 300);
        viewModel.submitProgress.setValue(progress);
        Log.d(viewModel.logTag, new StringBuilder("showSubmitProgress ").append(progress).toString());
    }

    public final void onFinish() {
        viewModel.submitProgress.setValue(100);
        Log.d(viewModel.logTag, "showSubmitProgress 100");
    }
}
