/*
 * Dismisses the status sheet and then runs the follow-up step: after a successful M-Pin setup with
 * no explicit follow-up action, the checkout amount is compared with the wallet balance to choose
 * the next screen.
 */
package com.payu.ui.view.fragments.onelinewallet

import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.SimpleStatusBottomSheetData

class PostStatusAction(val sheetFragment: SimpleStatusBottomSheetFragment,
                       val statusData: SimpleStatusBottomSheetData) : Function0<Unit> {
    override fun invoke() {
        sheetFragment.dismiss()
        // If the fragment has no view model, the sheet is still dismissed, but no follow-up step
        // runs.
        val viewModel = sheetFragment.viewModel ?: return
        val data = statusData
        if(data.postDelayAction == null &&data.isSetMPinSuccess) {
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
            val balance = data.paymentOption.balance?.toDoubleOrNull() ?: 0.0

            // The comparison is strict, so an amount of 500 against a balance of 500 goes to the
            // load-balance confirmation, not to M-Pin entry.
            if (amount < balance) {
                viewModel.showEnterMPin(data.paymentOption)
            }else {
                viewModel.showLoadBalanceConfirmation(data.paymentOption, true)
            }

        }else{
            data.postDelayAction?.invoke()
        }

    }
}
