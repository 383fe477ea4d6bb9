package com.payu.ui.viewmodel;

import android.os.CountDownTimer;

public final class OtpResendTimer extends CountDownTimer {

    public final PayUWalletViewModel viewModel;

    public OtpResendTimer(PayUWalletViewModel payUWalletViewModel, long millisInFuture) {
        super(millisInFuture, 1000);
        viewModel = payUWalletViewModel;
    }

    public final void onTick(long l) {
        l = l / 1000;
        // resendSecondsLeft receives whole seconds left, so 4,800 ms posts 4.
        viewModel.resendSecondsLeft.setValue((int) l);
    }

    public final void onFinish() {
        viewModel.resendSecondsLeft.setValue(0);
        // isResendCountdownRunning is cleared only when the countdown finishes.
        viewModel.isResendCountdownRunning.setValue(false);
    }
}
