/*
 * Handles the result of a global vault OTP verification by writing outcomes into the shared
 * CheckoutViewModel2 state. On success it stores the returned session id with the vault token,
 * saves any consent and refreshes the quick pay flag. On error it logs the failure to analytics
 * and picks a message or exit path from the error code and the view model's verifyAttemptCount.
 */
package com.payu.ui.viewmodel

import android.util.Log
import com.payu.base.listeners.OnGVQuickPayListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.ui.R
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.GlobalVaultResponseCodes
import com.payu.ui.model.utils.Utils

class GvOtpVerifyListener (
    private val viewModel: CheckoutViewModel2,
    private val successCallback: (() -> Unit)?,
    private val vaultToken: String,
    private val userConsent: Boolean?
) : OnGVQuickPayListener {

    override fun onSuccess(responseMap: Any) {
        Log.d(viewModel.logTag, "GV_VERIFY_OTP_SUCCESS")
        successCallback?.invoke()
        viewModel.resendTimer?.cancel()
        // The response must be the OTP session id as a String, or the cast throws. It is assigned
        // before the store call below, which reads it back from the view model.
        viewModel.otpSessionId = responseMap as String
        Utils.storeGlobalVaultUserToken(
            viewModel.applicationContext,
            viewModel.otpSessionId,
            vaultToken
        )
        // With null consent, nothing is stored and personalised offers are not fetched.
        if (userConsent != null) {
            Utils.storeUserConsent(viewModel.applicationContext, userConsent)
            viewModel.fetchPersonalisedOffers(userConsent)
        }
        viewModel.quickPayEnabledLiveData.value = InternalConfig.isQuickPayEnabled()
    }

    override fun onError(errorResponse: ErrorResponse) {
        if (errorResponse.errorMessage != null) {
            viewModel.otpTimer?.cancel()
            AnalyticsUtils.logOtpSubmission(
                viewModel.applicationContext,
                "OTP Authentication Final Status",
                "Failed"
            )
            AnalyticsUtils.logOtpSubmissionForKibana(
                viewModel.applicationContext,
                "OTP Authentication Final Status",
                "Failed"
            )
            // Only error codes 107 and 106 use up the remaining verify attempts
            if (errorResponse.errorCode == GlobalVaultResponseCodes.GV_VERIFY_OTP_ATTEMPT_EXCEED || errorResponse.errorCode == GlobalVaultResponseCodes.GV_VERIFY_OTP_INCORRECT) {
                // A count of 0 ends verification here. The count is then reset to 3 before the
                // user is moved away from OTP entry.
                if (viewModel.verifyAttemptCount == 0) {
                    Log.d(viewModel.logTag, "VERIFY_OTP_ATTEMPT_EXCEED")
                    viewModel.verifyAttemptCount = 3
                    // Without a success callback, the OTP screen itself is hidden. With one, the
                    // failure is shown as a coupon error and offerCleared is signalled instead.
                    if (successCallback == null) {
                        viewModel.otpSuccessLiveData.postValue(false)
                        viewModel.otpScreenVisibleLiveData.postValue(false)
                    } else {
                        viewModel.couponErrorEvent.value = Event(
                            Pair(
                                true,
                                viewModel.applicationContext.getString(R.string.otp_verification_limit_exhausted_please_try_again)
                            )
                        )
                        viewModel.offerCleared.value = Event(true)
                    }
                    viewModel.resendTimer?.cancel()
                } else {
                    Log.d(viewModel.logTag, "VERIFY_OTP_INCORRECT")
                    // Shows the current count as the attempts figure. This listener only reads
                    // verifyAttemptCount here and never decrements it.
                    viewModel.otpErrorLiveData.postValue(
                        viewModel.applicationContext.resources.getString(
                            R.string.payu_otp_attempts, "" + viewModel.verifyAttemptCount
                        )
                    )
                }
            } else {
                Log.d(viewModel.logTag, "VERIFY_OTP_FAILURE")
                viewModel.otpErrorLiveData.postValue(
                    viewModel.applicationContext.resources.getString(R.string.payu_couldnt_fetch_details)
                )
            }
        } else {
            // A null error message is treated as a generic fetch failure, without cancelling the
            // OTP timer or logging analytics.
            Log.d(viewModel.logTag, "VERIFY_OTP_FAILURE")
            viewModel.otpErrorLiveData.postValue(
                viewModel.applicationContext.resources.getString(R.string.payu_couldnt_fetch_details)
            )
        }
    }
}
