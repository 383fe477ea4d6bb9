package com.payu.ui.viewmodel

import com.payu.base.models.OlwPaymentOption
import com.payu.ui.SdkUiInitializer

class SetMPinSubmitCallback(
    private val amountThreshold: Double,
    private val viewModel: PayUWalletViewModel,
    private val paymentOption: OlwPaymentOption
) : () -> Unit {
    override fun invoke() {
        val amount =
            SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        // An amount equal to or above the threshold goes to showLoadBalanceConfirmation. A missing
        // amount counts as 0.0.
        if (amount < amountThreshold) viewModel.showEnterMPin(paymentOption)
        else viewModel.showLoadBalanceConfirmation(paymentOption, false)
    }
}
