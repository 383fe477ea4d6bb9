/*
 * Handles the result of verifying an OTP for one mobile number. Success cancels the resend
 * countdown, keeps the returned session id and stores it with the number as the vault user token,
 * then turns on quick pay. A failure with a message cancels otpTimer, logs the failed status to
 * both analytics sinks, and then either closes the OTP flow or posts an error. A failure without a
 * message only posts a generic error.
 */
package com.payu.ui.viewmodel

import android.util.Log
import com.payu.base.listeners.OnGVQuickPayListener
import com.payu.base.models.ErrorResponse
import com.payu.ui.R
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.GlobalVaultResponseCodes
import com.payu.ui.model.utils.Utils

class GvVerifyOtpListener(val viewModel: CheckoutViewModel2,
                          val mobileNumber: String): OnGVQuickPayListener {

    override fun onSuccess(responseMap: Any) {
        Log.d(viewModel.logTag, "GV_VERIFY_OTP_SUCCESS")
        viewModel.resendTimer?.cancel()
        viewModel.otpSessionId = responseMap as String
        // The token is stored before quick pay is turned on, so observers reacting to that change
        // can find it saved.
        Utils.storeGlobalVaultUserToken(viewModel.application, viewModel.otpSessionId, mobileNumber)
        viewModel.quickPayEnabledLiveData.value = true
    }

    override fun onError(errorResponse: ErrorResponse) {
        if (errorResponse.errorMessage != null) {
            viewModel.otpTimer?.cancel()
            AnalyticsUtils.logOtpSubmission(viewModel.application, "OTP Authentication Final Status", "Failed")
            AnalyticsUtils.logOtpSubmissionForKibana(viewModel.application, "OTP Authentication Final Status", "Failed")
            when (errorResponse.errorCode) {
                // Both codes lead to the same handling, and the outcome depends only on
                // verifyAttemptCount, which this listener never decrements.
                GlobalVaultResponseCodes.GV_VERIFY_OTP_ATTEMPT_EXCEED, GlobalVaultResponseCodes.GV_VERIFY_OTP_INCORRECT -> {
                    // Zero means no attempts are left. The counter is reset to 3 so a later OTP
                    // round starts fresh, and the OTP screen is hidden with a failed result.
                    if (viewModel.verifyAttemptCount == 0) {
                        Log.d(viewModel.logTag, "VERIFY_OTP_ATTEMPT_EXCEED")
                        viewModel.verifyAttemptCount = 3
                        viewModel.otpSuccessLiveData.postValue(false)
                        viewModel.otpScreenVisibleLiveData.postValue(false)
                        viewModel.resendTimer?.cancel()
                    } else {
                        // The remaining count fills the message, so a count of 2 is formatted as
                        // the string "2".
                        Log.d(viewModel.logTag, "VERIFY_OTP_INCORRECT")
                        viewModel.otpErrorLiveData
                                .postValue(viewModel.application.resources
                                        .getString(R.string.payu_otp_attempts,
                                                viewModel.verifyAttemptCount.toString()
                                        )
                                )
                    }
                }
                else -> {
                    Log.d(viewModel.logTag, "VERIFY_OTP_FAILURE")
                    viewModel.otpErrorLiveData
                            .postValue(viewModel.application.resources
                                    .getString(R.string.payu_couldnt_fetch_details))
                }
          }
        } else {
            // This path skips the timer cancellation and the analytics logging done when a message
            // is present.
            Log.d(viewModel.logTag, "VERIFY_OTP_FAILURE")
            viewModel.otpErrorLiveData
                    .postValue(viewModel.application.resources
                            .getString(R.string.payu_couldnt_fetch_details))
        }
    }
}
