/*
 * Receives a fetched OLW payment option and decides what the wallet view model shows next. It
 * copies bank name and payment type from the view model's selected option onto the fetched one,
 * then reports fetch failures through bankItemError or paymentState. For a successful fetch it
 * compares the payment amount with the option's balance and routes to a registration error,
 * set-MPIN, top-up or MPIN entry.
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

/** Handles post-fetch state: balance checks, MPIN flow, or payment. */
internal class OlwOptionFetchedCallback(
    private val viewModel: PayUWalletViewModel,
    private val context: Context,
) : (OlwPaymentOption?) -> Unit {

    override fun invoke(option: OlwPaymentOption?) {
        viewModel.toastMessage.value = true
        // The fetched option takes the selected option's bank name, or an empty one, which the
        // analytics event below then logs.
        option?.bankName = viewModel.selectedPaymentOption?.bankName ?: ""
        option?.paymentType = viewModel.selectedPaymentOption?.paymentType

        if (option == null || option.fetchedStatus != 1) {
            // Only a non-null option with no error message and an unregistered customer gets the
            // per-bank error; every other failure, including a null option, shows the retry
            // snackbar.
            if (option?.errorMessage == null && option != null && !option.customerRegistered) {
                viewModel.selectedPaymentOption?.setError(
                    viewModel.application.getString(
                        R.string.number_not_registered_with_bank,
                        viewModel.selectedPaymentOption?.bankName
                    )
                )
                viewModel.bankItemError.value = viewModel.selectedPaymentOption
            } else {
                viewModel.paymentState.value =
                    SnackBarModel(context.getString(R.string.payu_please_try_again), R.drawable.ic_hexagonal_warning_red)
            }
            return
        }

        // A missing or unparseable amount or balance becomes 0.0, so amount "abc" with any
        // non-negative balance counts as covered.
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        val balance = option.balance.toDoubleOrNull() ?: 0.0
        val hasInsufficientBalance = amount > balance

        // Registration is checked first, so an unregistered customer never reaches the MPIN or
        // top-up branches.
        when {
            !option.customerRegistered -> {
                // Log for user firing off without OLW Registration
                AnalyticsUtils.logKibanaInfoEvent(
                    viewModel.application.applicationContext,
                    "olw_unregistered_user",
                    JSONObject().apply {
                        put("wallet_name", option.bankName)
                        put("mobile", viewModel.getVaultUserToken())
                    }
                )
                viewModel.selectedPaymentOption?.setError(
                    viewModel.application.getString(
                        R.string.number_not_registered_with_bank, viewModel.selectedPaymentOption?.bankName
                    )
                )
                viewModel.bankItemError.value = viewModel.selectedPaymentOption
            }

            // Without an MPIN, amount 100 with balance 150 leads to setting an MPIN, while balance
            // 50 leads to top-up.
            !option.isMPinSet && !hasInsufficientBalance -> viewModel.showSetMPin(context, MPinAction.SETMPIN, option)

            !option.isMPinSet && hasInsufficientBalance -> viewModel.showTopUpScreen(option)

            // A balance that covers the amount, e.g. amount 100 with balance 100, goes to MPIN entry.
            amount <= balance -> viewModel.showEnterMPin(option)

            else -> viewModel.showTopUpScreen(option)
        }
    }
}
