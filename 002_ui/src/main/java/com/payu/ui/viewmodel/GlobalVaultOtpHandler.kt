package com.payu.ui.viewmodel

import android.util.Log
import com.payu.base.models.OfferInfo
import com.payu.ui.R

/**
 * Shows the GlobalVault OTP bottom sheet, restarts the resend OTP timer
 * and stores the offer info it was created with.
 */
internal class GlobalVaultOtpHandler(
    private val viewModel: CheckoutViewModel2,
    private val offerInfo: OfferInfo,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.updateAmountsFlags(isOtpVerification = true)
        viewModel.bottomSheetLayoutLiveData.value = Pair(R.layout.globalvault_bottomsheet, null)
        // Each new OTP sheet starts with a retry count of zero.
        viewModel.resendOtpTimerLiveData.value = 0
        // The previous timer is cancelled before a new one starts, so only the newest countdown
        // drives the resend state.
        viewModel.resendTimer?.cancel()
        Log.d(viewModel.logTag, "showGlobalVaultResendOTPTimer")
        viewModel.resendTimer =
            GlobalVaultResendOtpTimer(viewModel).start()
        viewModel.selectedOfferInfo = offerInfo
    }
}
