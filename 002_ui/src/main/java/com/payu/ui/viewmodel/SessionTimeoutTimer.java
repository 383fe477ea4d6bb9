/*
 * Runs a session countdown of a length the caller chooses, ticking once a second. Each tick stores
 * the whole seconds left in the shared InternalConfig and posts a "Time out in" text, and expiry
 * reports a timeout ErrorResponse through the view model's onError.
 */
package com.payu.ui.viewmodel;

import android.os.CountDownTimer;

import com.payu.base.models.ErrorResponse;
import com.payu.base.models.InternalConfig;
import com.payu.ui.model.utils.SdkUiConstants;

public final class SessionTimeoutTimer extends CountDownTimer {

    public final CheckoutViewModel2 viewModel;

    public SessionTimeoutTimer(long millisInFuture, CheckoutViewModel2 checkoutViewModel) {
        super(millisInFuture, 1000);
        viewModel = checkoutViewModel;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        long time = millisUntilFinished / 1000;
        // Only whole seconds are stored, so 95,400 ms left stores 95.
        InternalConfig.INSTANCE.setTimerTime((int) time);
        // postValue, unlike setValue, may be called from any thread.
        viewModel.sessionTimeoutText.postValue("Time out in " + viewModel.formatTime(time));
    }

    @Override
    public final void onFinish() {
        ErrorResponse errorResponse = new ErrorResponse();
        // Expiry goes through the usual onError path, as an HTTP 408 Request Timeout.
        errorResponse.setErrorCode(SdkUiConstants.TIMEOUT_ERROR_CODE);
        errorResponse.setErrorMessage(SdkUiConstants.TIMEOUT_ERROR_Message);
        viewModel.onError(errorResponse);
    }
}
