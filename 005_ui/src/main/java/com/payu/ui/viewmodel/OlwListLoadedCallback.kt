package com.payu.ui.viewmodel

import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils

/** Handles a loaded OLW list: resets state, records the pre-auth flag, clears selection and applies the options. */
internal class OlwListLoadedCallback(
    private val viewModel: PaymentViewModel
) : (ArrayList<Any>?) -> Unit {

    override fun invoke(items: ArrayList<Any>?) {
        // Old OLW state is cleared before the new list is stored, so nothing from a previous load
        // carries over.
        viewModel.resetOlwState()
        viewModel.olwBankList = items

        // Any null in this chain gives false.
        viewModel.preAuthTxnState.value =
            SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isPreAuthTxn ?: false

        if (!Utils.isSiTxn()) {
            viewModel.handleNonSiTxn()
        }

        // The selection and payment state are cleared before the options are applied; offers are
        // dropped too.
        viewModel.selectedPaymentMode = null
        viewModel.clearPaymentState(keepOffer = false)
        viewModel.applyOlwOptions(items)
    }
}
