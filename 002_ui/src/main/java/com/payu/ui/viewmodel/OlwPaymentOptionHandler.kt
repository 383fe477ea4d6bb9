/*
 * Picks the next wallet screen after an OLW payment option lookup returns. The result is cast to
 * OlwPaymentOption and given the bank name and payment type of viewModel.selectedPaymentOption. A
 * fetchedStatus of 1 then leads, by registration, MPin state and balance, to a bank-item error,
 * set MPin, enter MPin or top up. Other statuses and a null result show a retry snackbar or the
 * not-registered error.
 */
package com.payu.ui.viewmodel

import android.content.Context
import com.payu.base.models.MPinAction
import com.payu.base.models.OlwPaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.SnackBarModel
import com.payu.ui.model.utils.AnalyticsUtils
import org.json.JSONObject

class OlwPaymentOptionHandler(
    private val viewModel: PayUWalletViewModel,
    private val context: Context
) : (Any?) -> Unit {

    override fun invoke(result: Any?) {
        val olwPaymentOption = result as OlwPaymentOption?
        viewModel.toastMessage.value = true
        // The copied bank name is what the unregistered-user analytics event reports, and it is an
        // empty string when nothing is selected.
        olwPaymentOption?.bankName = viewModel.selectedPaymentOption?.bankName ?: ""
        olwPaymentOption?.paymentType = viewModel.selectedPaymentOption?.paymentType
        
        if (olwPaymentOption != null) {
            if (olwPaymentOption.fetchedStatus == 1) {
                // Amount and balance are parsed as doubles, and missing or unparsable values count
                // as 0.0. For example, an amount of 500 with a balance of 300 makes showTop true.
                val amount =
                    SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDoubleOrNull()
                        ?: 0.0
                // The wallet balance does not cover the payment amount
                val showTop = amount > (olwPaymentOption.balance?.toDoubleOrNull() ?: 0.0)
                if (!olwPaymentOption.customerRegistered) {
                    AnalyticsUtils.logKibanaInfoEvent(
                        viewModel.application.applicationContext,
                        "olw_unregistered_user",
                        JSONObject().apply {
                            put("wallet_name", olwPaymentOption.bankName)
                            put("mobile", viewModel.getVaultUserToken())
                        }
                    )
                    // Sets the not-registered message on the selected option and republishes it
                    // through bankItemError, the same two steps used further down for an
                    // unregistered result whose fetchedStatus is not 1.
                    viewModel.selectedPaymentOption?.setError(
                        viewModel.application.getString(
                            R.string.number_not_registered_with_bank,
                            viewModel.selectedPaymentOption?.bankName
                        )
                    )
                    viewModel.bankItemError.value = viewModel.selectedPaymentOption
                } else {
                    if (!olwPaymentOption.isMPinSet) {
                        // Without an MPin, a balance that covers the amount leads to setting one
                        // and a shortfall leads to top up. An amount of 500 with a balance of 300
                        // goes to top up.
                        if (!showTop) viewModel.showSetMPin(
                            context,
                            MPinAction.SETMPIN,
                            olwPaymentOption
                        )
                        else viewModel.showTopUpScreen(olwPaymentOption)
                    } else {
                        // This check is less than or equal, so a balance equal to the amount goes
                        // to MPin entry.
                        if (amount <= (olwPaymentOption.balance?.toDoubleOrNull() ?: 0.0)) {
                            viewModel.showEnterMPin(olwPaymentOption)
                        } else {
                            viewModel.showTopUpScreen(olwPaymentOption)
                        }
                    }
                }
            } else if (olwPaymentOption.errorMessage != null || olwPaymentOption.customerRegistered) {
                viewModel.paymentState.value = SnackBarModel(
                    context.getString(R.string.payu_please_try_again),
                    R.drawable.ic_hexagonal_warning_red
                )
            } else {
                viewModel.selectedPaymentOption?.setError(
                    viewModel.application.getString(
                        R.string.number_not_registered_with_bank,
                        viewModel.selectedPaymentOption?.bankName
                    )
                )
                viewModel.bankItemError.value = viewModel.selectedPaymentOption
            }
        } else {
            viewModel.paymentState.value = SnackBarModel(
                context.getString(R.string.payu_please_try_again),
                R.drawable.ic_hexagonal_warning_red
            )
        }
    }
}
