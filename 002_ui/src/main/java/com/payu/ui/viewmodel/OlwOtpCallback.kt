/*
 * Routes the raw result of an OLW OTP send by response code on PayUWalletViewModel. The result is
 * cast to OlwAPIResponse, and a null result or null code falls to the else branch, which puts a
 * retry text in otpText.
 */
package com.payu.ui.viewmodel

import android.content.Context
import com.payu.base.models.OlwAPIResponse
import com.payu.base.models.OlwPaymentOption
import com.payu.ui.R
import com.payu.ui.model.utils.ErrorConstants
import com.payu.ui.model.utils.SdkUiConstants

class OlwOtpCallback(
    private val viewModel: PayUWalletViewModel,
    private val paymentOption: OlwPaymentOption,
    private val context: Context,
) : (Any?) -> Unit {

    override fun invoke(result: Any?) {
        val response = result as OlwAPIResponse?
        when (response?.responseCode) {
            SdkUiConstants.CP_OLW_API_SUCCESS_CODE -> {
                // The previous timer is cancelled first, so only the new 60-second countdown
                // drives isResendCountdownRunning.
                viewModel.resendTimer?.cancel()
                viewModel.isResendCountdownRunning.value = true
                // Resend is allowed again after 60 seconds
                viewModel.resendTimer =
                    OtpResendTimer(viewModel, 60 * 1000L).start()
            }

            // Blocked and limit-reached codes end the flow with a warning sheet and prefer the
            // server's message over the retry text.
            ErrorConstants.CP_USER_BLOCKED_CODE, ErrorConstants.CP_OTP_LIMIT_REACHED_CODE -> {
                viewModel.showWarningBottomSheet(
                    paymentOption,
                    response?.responseMessage ?: context.getString(R.string.payu_please_try_again),
                    context.getString(R.string.closing_this_tab_please_wait)
                )
            }

            else -> {
                viewModel.otpText.value = context.getString(R.string.payu_please_try_again)
            }
        }
    }
}
