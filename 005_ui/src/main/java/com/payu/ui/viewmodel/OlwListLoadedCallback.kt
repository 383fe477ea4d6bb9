package com.payu.ui.viewmodel

import com.payu.base.models.PaymentMode
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

/** Handles a loaded OLW list: resets state, records the pre-auth flag, clears selection and applies the options. */
internal class OlwListLoadedCallback(
    private val viewModel: CheckoutViewModel2
) : (ArrayList<PaymentMode>?) -> Unit {

    override fun invoke(items: ArrayList<PaymentMode>?) {
        // Old OLW state is cleared before the new list is stored, so nothing from a previous load
        // carries over.
        viewModel.initCheckout()
        viewModel.paymentModeList = items

        // Any null in this chain gives false.
        viewModel.isPreAuthTransaction.value =
            SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isPreAuthTxn ?: false

        if (!Utils.isSiTxn()) {
            viewModel.fetchQuickPayOptions()
        }

        // The selection and the amount flags are reset before the options are applied, so the new
        // list starts with no mode chosen.
        viewModel.selectedPaymentMode = null
        viewModel.updateAmountsFlags()
        viewModel.onPaymentModesFetched(items)
    }
}
