/*
 * Handles the fetched payment modes: it initialises checkout, stores the list, flags pre-auth from
 * the SI params, clears the selected mode, updates the amount flags and forwards the list. Quick
 * pay options are fetched only for non-SI transactions.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.PaymentMode
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

class PaymentOptionsLambda(private val viewModel: CheckoutViewModel2) : (ArrayList<PaymentMode>?) -> Unit {
    override fun invoke(result: ArrayList<PaymentMode>?) {
        viewModel.initCheckout()
        viewModel.paymentModeList = result

        val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        viewModel.isPreAuthTransaction.value = (payUSIParams != null && payUSIParams.isPreAuthTxn)

        if (!Utils.isSiTxn()) {
            viewModel.fetchQuickPayOptions()
        }
        viewModel.selectedPaymentMode = null
        viewModel.updateAmountsFlags()
        viewModel.onPaymentModesFetched(result)
    }
}
