package com.payu.ui.viewmodel;

import android.os.CountDownTimer;

import com.payu.base.models.ErrorResponse;
import com.payu.base.models.InternalConfig;

public final class SessionTimeoutTimer extends CountDownTimer {

    public final CheckoutViewModel2 viewModel;

    public SessionTimeoutTimer(long millisLong, CheckoutViewModel2 checkoutViewModel) {
        super(millisLong, 1000);
        viewModel = checkoutViewModel;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        long time = millisUntilFinished / 1000;
        // Remaining seconds are also stored in InternalConfig, so 125,500 ms stores 125.
        InternalConfig.INSTANCE.setTimerTime((int) time);
        // postValue, unlike setValue, accepts updates from a non-main thread.
        viewModel.sessionTimeoutText.postValue("Time out in " + viewModel.formatTime(time));
    }

    @Override
    public final void onFinish() {
        ErrorResponse errorResponse = new ErrorResponse();
        // 408 is the HTTP Request Timeout status, and expiry goes through the usual onError path.
        errorResponse.setErrorCode(408);
        errorResponse.setErrorMessage("Session Timeout. Please retry.");
        viewModel.onError(errorResponse);
    }
}
