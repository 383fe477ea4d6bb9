package com.payu.ui.viewmodel

import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

class PaymentOptionsLambda(private val viewModel: CheckoutViewModel2) : (result: ArrayList<*>?) -> Unit {
    override fun invoke(result: ArrayList<*>?) {
        viewModel.initPaymentScreen()
        viewModel.paymentOptionsList = result

        val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        // Missing SI params count as not pre-auth.
        viewModel.isPreAuthTransaction.value = (payUSIParams != null && payUSIParams.isPreAuthTxn)

        // Global vault quick pay is skipped for SI transactions.
        if (!Utils.isSiTxn()) {
            viewModel.fetchGlobalVaultQuickPay()
        }
        // Selection and flags are reset before handleModesList, so the new list starts with no
        // mode chosen.
        viewModel.selectedPaymentMode = null
        viewModel.resetFlags(isUserVpaFetchComplete = false)
        viewModel.handleModesList(result)
    }
}
