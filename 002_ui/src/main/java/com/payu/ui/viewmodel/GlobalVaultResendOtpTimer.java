/*
 * Counts down 30 seconds, ticking once a second, and posts the seconds left to the view model's
 * resendOtpTimerLiveData, ending at 0.
 */
package com.payu.ui.viewmodel;

import android.os.CountDownTimer;
import android.util.Log;

public final class GlobalVaultResendOtpTimer extends CountDownTimer {

    public final CheckoutViewModel2 viewModel;

    public GlobalVaultResendOtpTimer(CheckoutViewModel2 checkoutViewModel) {
        super(30000, 1000);
        viewModel = checkoutViewModel;
    }

    public final void onTick(long l) {
        // Integer division drops the remainder, so 29,400 ms left posts 29.
        l = l / 1000;
        viewModel.resendOtpTimerLiveData.setValue((int) l);
    }

    public final void onFinish() {
        Log.d(viewModel.logTag, "showGlobalVaultResendOTPTimer finish");
        viewModel.resendOtpTimerLiveData.setValue(0);
    }
}
