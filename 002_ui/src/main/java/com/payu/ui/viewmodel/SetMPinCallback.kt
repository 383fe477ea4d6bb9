/*
 * Processes the response of a set-MPin request for an OLW wallet and shows the outcome. Each call
 * first clears emiStatus and both input texts, then branches on the OlwAPIResponse code. Success
 * runs successCallback, logs a success event and shows a success sheet. OTP or MPin validation
 * codes only put a message in otpText. Anything else, including a null response, logs a failure
 * event and shows a failure sheet with failureDismissAction.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.OlwPaymentOption
import com.payu.base.models.SetMPinResponse
import com.payu.ui.R
import com.payu.ui.model.models.SimpleStatusBottomSheetData
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ErrorConstants
import com.payu.ui.model.utils.EventStatus
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.view.fragments.onelinewallet.SimpleStatusBottomSheetFragment
import com.payu.ui.view.fragments.onelinewallet.PostSetMPinNavigation
import com.payu.ui.view.fragments.onelinewallet.PostSetMPinSuccessCallback
import org.json.JSONObject

internal class SetMPinCallback(
    private val viewModel: PayUWalletViewModel,
    private val successCallback: PostSetMPinNavigation?,
    private val paymentOption: OlwPaymentOption,
    private val successDismissAction: (() -> Unit)?,
    private val failureDismissAction: PostSetMPinSuccessCallback?,
    private val flow: String
) : (Any?) -> Unit {

    override fun invoke(result: Any?) {
        val response = result as SetMPinResponse?
        viewModel.emiStatus.value = false
        viewModel.otpText.value = ""
        viewModel.mpinText.value = ""
        val olwAPIResponse = response?.olwAPIResponse
        when (olwAPIResponse?.responseCode) {
            SdkUiConstants.CP_OLW_API_SUCCESS_CODE -> {
                // The navigation hook runs before the sheet is published to screen. A null hook is
                // skipped and the sheet still appears.
                successCallback?.invoke()
                // Success and failure log the same event name, olw_mpin_updated, and differ only
                // in eventStatus; flow is passed through from the constructor.
                AnalyticsUtils.logKibanaInfoEvent(
                    viewModel.application,
                    "olw_mpin_updated",
                    JSONObject().apply {
                        put("wallet_name", paymentOption.bankName)
                        put("mobile", viewModel.getVaultUserToken())
                        put("flow", flow)
                    }, eventStatus = EventStatus.Success.name
                )
                // The success sheet prefers the server's message and passes successDismissAction.
                // Apart from text, icon and color, it differs from the failure sheet only in the
                // boolean argument, true here and false there.
                val data = SimpleStatusBottomSheetData(
                    olwAPIResponse?.responseMessage ?: viewModel.application.getString(R.string.mpin_is_successfully_set),
                    viewModel.application.getString(R.string.closing_this_tab_please_wait),
                    R.drawable.payu_success_icon,
                    R.color.payu_color_E8EDF7,
                    3000L,
                    true,
                    paymentOption,
                    successDismissAction
                )
                viewModel.screen.value =
                    SimpleStatusBottomSheetFragment.newInstance(data)
            }

            // These codes keep the user on the current screen with the server message or a retry
            // text, and log no event and show no sheet.
            ErrorConstants.CP_OTP_EXPIRED_CODE, ErrorConstants.CP_MPIN_OR_OTP_DID_NOT_MATCH,
            ErrorConstants.CP_INVALID_OTP, ErrorConstants.CP_OTP_INVALID_CODE,
            ErrorConstants.CP_INVALID_OTP_LENGTH,
            ErrorConstants.CP_INVALID_MPIN_LENTH_CODE -> {
                viewModel.otpText.value = response?.olwAPIResponse?.responseMessage ?: viewModel.application.getString(R.string.payu_please_try_again)
            }

            else -> {
                // A null response also reaches this branch, because a null responseCode matches
                // none of the listed codes.
                AnalyticsUtils.logKibanaInfoEvent(
                    viewModel.application,
                    "olw_mpin_updated",
                    JSONObject().apply {
                        put("wallet_name", paymentOption.bankName)
                        put("mobile", viewModel.getVaultUserToken())
                        put("flow", flow)
                    }, eventStatus = EventStatus.Failure.name
                )
                val data = SimpleStatusBottomSheetData(
                    viewModel.application.getString(R.string.facing_issue_while_setting_up_mpin),
                    viewModel.application.getString(R.string.close_this_tab_and_retry),
                    R.drawable.ic_hexagonal_warning_red,
                    R.color.payu_color_F7E8E8,
                    3000L,
                    false,
                    paymentOption,
                    failureDismissAction

                )
                viewModel.screen.value =
                    SimpleStatusBottomSheetFragment.newInstance(data)
            }
        }
    }
}
