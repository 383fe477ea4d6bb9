/*
 * Routes the response of an OLW MPIN submission into PayUWalletViewModel state. It implements the
 * function type, so an instance can be passed directly as a callback. Success stores the MPIN and
 * returned token on the selected option and advances payment state. Token and MPIN errors reopen
 * the set-MPIN flow with different actions, blocked or limit errors show a warning sheet, and
 * anything else becomes an inline MPIN error.
 */
package com.payu.ui.viewmodel

import androidx.fragment.app.FragmentActivity
import com.payu.base.models.MPinAction
import com.payu.base.models.OlwAPIResponse
import com.payu.base.models.OlwPaymentOption
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.model.utils.ErrorConstants
import com.payu.ui.model.utils.SdkUiConstants

class OlwMPinResponseHandler(
    private val viewModel: PayUWalletViewModel,
    private val mpin: String,
    private val activity: FragmentActivity,
    private val option: OlwPaymentOption
) : (OlwAPIResponse?) -> Unit {
    override fun invoke(response: OlwAPIResponse?) {
        // The loading flag and the previous error are cleared first, so no branch leaves a stale
        // message showing.
        viewModel.emiStatus.value = false
        viewModel.enterMpinError.value = ""
        when (response?.responseCode) {
            SdkUiConstants.CP_OLW_API_SUCCESS_CODE -> {
                viewModel.toastMessage.value = true
                (viewModel.selectedPaymentOption as? OlwPaymentOption)?.let {
                    it.mPin = mpin
                    it.setToken(response!!.token)
                }
                val paymentOption = viewModel.selectedPaymentOption ?: PaymentOption()
                viewModel.updatePaymentState(paymentOption)
            }
            // Here the selected option, not the constructor's option, is updated and passed on. If
            // the selection is not an OlwPaymentOption, no set-MPIN screen is shown.
            ErrorConstants.CP_INVALID_TOKEN, ErrorConstants.CP_TOKEN_EXPIRED_CODE -> {
                (viewModel.selectedPaymentOption as? OlwPaymentOption)?.also { olwOptionResponse ->
                    olwOptionResponse.mPin = mpin
                    olwOptionResponse.setToken(response!!.token)
                }?.let { olwOption ->
                    viewModel.showSetMPin(activity, MPinAction.TOKENEXPIRED, olwOption)
                }
            }
            ErrorConstants.CP_MPIN_EXPIRED_CODE, ErrorConstants.CP_DEVICE_VERIFICATION_FAILED_CODE -> {
                // Uses the option given at construction, unmodified, with SETMPIN rather than
                // TOKENEXPIRED.
                viewModel.showSetMPin(activity, MPinAction.SETMPIN, option)
            }
            ErrorConstants.CP_USER_BLOCKED_CODE, ErrorConstants.CP_MPIN_LIMIT_REACHED_CODE, ErrorConstants.CP_OTP_LIMIT_REACHED_CODE -> {
                // Falls back to a generic retry message when the server sends none. The sheet also
                // carries a closing notice.
                val warningText = response!!.responseMessage ?: viewModel.application.getString(R.string.payu_please_try_again)

                val closingThisTab = viewModel.application.getString(R.string.closing_this_tab_please_wait)
                viewModel.showWarningBottomSheet(option, warningText, closingThisTab)
            }
            else -> viewModel.enterMpinError.value =
                response?.responseMessage ?: activity.getString(R.string.payu_please_try_again)
        }
    }

}
