/*
 * Handles fetched payment modes. A non-empty list initializes checkout, stores the list, fetches
 * quick-pay options for non-SI transactions, notifies the view model and starts one session timer.
 * An empty or null list reports a payment-mode-not-allowed error to the checkout listener.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.model.utils.Utils

class PaymentModesCallback(val viewModel: CheckoutViewModel2) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        val paymentModes = response as ArrayList<PaymentMode>?
        if (!paymentModes.isNullOrEmpty()) {
            viewModel.initCheckout()
            viewModel.paymentModeList = paymentModes
            if (!Utils.isSiTxn()) viewModel.fetchQuickPayOptions()
            viewModel.onPaymentModesFetched(paymentModes)
            // Needs the timer flag set and a positive time; a null time counts as 0.
            if (InternalConfig.isTimerEnabled == true && (InternalConfig.timerTime
                    ?: 0) > 0
            ) {
                // The timer is created only if none exists, so repeated responses don't start a
                // second one; e.g. timerTime 300 gives 300000 ms.
                if (viewModel.timer == null) {
                    // timer time is configured in seconds
                    viewModel.timer = SessionTimeoutTimer(
                        ((InternalConfig.timerTime ?: 0) * 1000).toLong(),
                        viewModel
                    ).start()
                }
            }
        } else {
            val errorResponse = ErrorResponse()
            errorResponse.errorCode = SdkUiConstants.CP_ERROR_PAYMENT_MODE_NOT_ALLOWED
            errorResponse.errorMessage = "Payment mode not allowed"
            AnalyticsUtils.logCPCallbackEventKibana(viewModel.application.applicationContext, CPCallbackType.Error)
            SdkUiInitializer.checkoutProListener?.onError(errorResponse)
            viewModel.offerInfoLiveData.value = true
        }
    }
}
