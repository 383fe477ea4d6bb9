/*
 * Handles the result of an OTP send request. Success stores the returned string as the uuid, shows
 * the OTP screen and refreshes the vault; failure posts error text.
 */
package com.payu.ui.viewmodel

import android.util.Log
import com.payu.base.listeners.OnGVQuickPayListener
import com.payu.base.models.ErrorResponse
import com.payu.ui.R

class GvSendOtpListener(val viewModel: CheckoutViewModel2): OnGVQuickPayListener {

    override fun onSuccess(responseMap: Any) {
        Log.d(viewModel.logTag, "GV_SEND_OTP_SUCCESS")
        viewModel.uuid = responseMap as String
        // setValue must run on the main thread, while onError uses postValue, which works from any
        // thread.
        viewModel.otpScreenVisibleLiveData.value = true
        viewModel.refreshGlobalVault()
    }

    override fun onError(errorResponse: ErrorResponse) {
        Log.d(viewModel.logTag, "GV_SEND_OTP_ERROR")
        // A null message falls back to the generic couldn't-fetch-details text.
        if (errorResponse.errorMessage != null)
            viewModel.errorText.postValue(errorResponse.errorMessage as String)
        else
            viewModel.errorText.postValue(
                    viewModel.application.getString(R.string.payu_couldnt_fetch_details)
            )
    }
}
