/*
 * Completes an eNACH payment by storing the response map on CheckoutViewModel2 and notifying the
 * payment status. When ads are enabled, it then publishes the payment id read from the
 * payuResponse JSON string.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.InternalConfig
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.EnachCallback
import com.payu.ui.model.models.PaymentStatus
import org.json.JSONObject

class EnachCompletionCallback(
    private val responseMap: Any?,
    private val viewModel: CheckoutViewModel2,
    private val paymentStatus: PaymentStatus
) : EnachCallback {
    override fun onCompleted() {
        val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        // A feedback URL entry is added only when SI params exist and enachEnableFeedbackHandler
        // is false, and only when the response map is a HashMap.
        if (payUSIParams != null && payUSIParams.enachEnableFeedbackHandler == false) {
            (responseMap as? HashMap<String, Any?>)?.put("enachFeedbackUrl", "https://feedback.example/enach")
            viewModel.paymentResponse = responseMap
        } else {
            viewModel.paymentResponse = responseMap
        }
        viewModel.notifyPaymentStatus(paymentStatus)
        if (InternalConfig.isAdsEnabled() == true && responseMap is HashMap<*, *>) {
            // Invalid JSON gives null through runCatching, so no ads payment id is published.
            val payuResponseObj = (responseMap["payuResponse"] as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (payuResponseObj != null && payuResponseObj.has("id") && payuResponseObj.getString("id") != null) {
                viewModel.adsPaymentIdLiveData.value = payuResponseObj.getString("id")
            }
        }
    }
}
