package com.payu.ui.viewmodel

import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.Utils

class PaymentModesCallback(val viewModel: PaymentViewModel) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        val savedCardsResponses = response as ArrayList<*>?
        if (!savedCardsResponses.isNullOrEmpty()) {
            viewModel.resetSelection()
            viewModel.paymentModes = savedCardsResponses
            if (!Utils.isSiTxn) PaymentViewModel.resetPaymentState(viewModel)
            viewModel.showPaymentModes(savedCardsResponses)
            if (InternalConfig.isTimerEnabled == true && (InternalConfig.timerTime
                    ?: 0) > 0
            ) {
                if (viewModel.timer == null) {
                    // timer time is configured in seconds
                    viewModel.timer = PaymentCountDownTimer(
                        ((InternalConfig.timerTime ?: 0) * 1000).toLong(),
                        viewModel
                    ).start()
                }
            }
        } else {
            val errorResponse = ErrorResponse()
            errorResponse.errorCode = 19
            errorResponse.errorMessage = "Payment mode not allowed"
            AnalyticsUtils.logCPCallbackEventKibana(viewModel.application.applicationContext, CPCallbackType.Error)
            SdkUiInitializer.checkoutProListener?.onError(errorResponse)
            viewModel.transactionDone.value = true
        }
    }
}
