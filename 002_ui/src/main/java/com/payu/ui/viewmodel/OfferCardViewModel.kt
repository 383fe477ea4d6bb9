/*
 * Takes the fetched list of payment modes and either starts checkout with it or reports that no
 * mode is allowed.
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

/**
 * Handles the fetched list of payment options.
 *
 * A non-empty list initialises the payment screen; an empty one is reported
 * to the checkout listener as an error.
 */
internal class OfferCardViewModel(private val viewModel: CheckoutViewModel2) :
    Function1<ArrayList<PaymentMode>?, Unit> {
    override fun invoke(paymentModes: java.util.ArrayList<PaymentMode>?) {
        if (!paymentModes.isNullOrEmpty()) {
            viewModel.initCheckout()
            viewModel.paymentModeList = paymentModes
            // Quick pay options are not fetched for SI transactions.
            if (!Utils.isSiTxn()) {
                viewModel.fetchQuickPayOptions()
            }
            viewModel.onPaymentModesFetched(paymentModes)
            // Start the session timer once, if it is enabled.
            if (InternalConfig.isTimerEnabled == true && (InternalConfig.timerTime
                    ?: 0) > 0 && viewModel.timer == null
            ) {
                // The timer is created only when it is enabled, timerTime is positive and no timer
                // exists yet, so repeated fetches do not restart it. timerTime is multiplied by
                // 1000, so 120 gives 120000.
                viewModel.timer = SessionTimeoutTimer(
                    ((InternalConfig.timerTime ?: 0) * 1000).toLong(),
                    viewModel
                ).start()
            }
        } else {
            // A null or empty list is reported as CP_ERROR_PAYMENT_MODE_NOT_ALLOWED. It is logged
            // as an error callback, passed to the checkout listener, and offerInfoLiveData is then
            // set to true.
            val errorResponse = ErrorResponse().apply {
                errorCode = SdkUiConstants.CP_ERROR_PAYMENT_MODE_NOT_ALLOWED
                errorMessage = "Payment mode not allowed"
            }
            AnalyticsUtils.logCPCallbackEventKibana(
                viewModel.application.applicationContext,
                CPCallbackType.Error
            )
            SdkUiInitializer.checkoutProListener?.onError(errorResponse)
            viewModel.offerInfoLiveData.value = true
        }
    }
}
