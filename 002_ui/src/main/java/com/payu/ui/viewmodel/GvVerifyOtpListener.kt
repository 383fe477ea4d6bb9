package com.payu.ui.viewmodel

import android.util.Log
import com.payu.base.listeners.OnGVQuickPayListener
import com.payu.base.models.ErrorResponse
import com.payu.ui.R
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils

/**
 * mobileNumber is stored alongside the token returned by a successful verify.
 */
class GvVerifyOtpListener(val viewModel: CheckoutViewModel,
                          val mobileNumber: String?): OnGVQuickPayListener {

    override fun onSuccess(responseMap: Any) {
        Log.d(viewModel.tag, "GV_VERIFY_OTP_SUCCESS")
        // Verification succeeded, so the resend countdown stops before the token is stored and pay
        // is enabled.
        viewModel.resendTimer?.cancel()
        // responseMap must be a String; it is kept in mobileNumberText and persisted through
        // storeGlobalVaultUserToken.
        viewModel.mobileNumberText = responseMap as String
        Utils.storeGlobalVaultUserToken(viewModel.application, viewModel.mobileNumberText, mobileNumber)
        viewModel.payButtonEnabled.value = true
    }

    override fun onError(errorResponse: ErrorResponse) {
        if (errorResponse.errorMessage != null) {
            // Any error carrying a message stops gvTimer and logs a failed final status to both
            // analytics sinks before the code is checked.
            viewModel.gvTimer?.cancel()
            AnalyticsUtils.logOtpSubmission(viewModel.application, "OTP Authentication Final Status", "Failed")
            AnalyticsUtils.logOtpSubmissionForKibana(viewModel.application, "OTP Authentication Final Status", "Failed")
            when (errorResponse.errorCode) {
                // Codes 106 and 107 are treated as wrong OTP. maxRetries is not decremented here.
                // At 0 it is reset to 3 and the vault sheet is hidden and deactivated; otherwise
                // the remaining attempts are shown.
                107, 106 -> {
                    if (viewModel.maxRetries == 0) {
                        Log.d(viewModel.tag, "VERIFY_OTP_ATTEMPT_EXCEED")
                        viewModel.maxRetries = 3
                        viewModel.gvSheetVisible.postValue(false)
                        viewModel.globalVaultActive.postValue(false)
                        viewModel.resendTimer?.cancel()
                    } else {
                        Log.d(viewModel.tag, "VERIFY_OTP_INCORRECT")
                        viewModel.netBankingText
                                .postValue(viewModel.application.resources
                                        .getString(R.string.payu_otp_attempts,
                                                viewModel.maxRetries.toString()
                                        )
                                )
                    }
                }
                else -> {
                    Log.d(viewModel.tag, "VERIFY_OTP_FAILURE")
                    viewModel.netBankingText
                            .postValue(viewModel.application.resources
                                    .getString(R.string.payu_couldnt_fetch_details))
                }
          }
        } else {
            // A null errorMessage skips the gvTimer cancel and the analytics logging.
            Log.d(viewModel.tag, "VERIFY_OTP_FAILURE")
            viewModel.netBankingText
                    .postValue(viewModel.application.resources
                            .getString(R.string.payu_couldnt_fetch_details))
        }
    }
}
