/*
 * Builds the quick pay option list for CheckoutViewModel3 from a fetched quick options response.
 * Saved modes are kept unless they are UPI, closed-loop wallet or Sodexo. If any remain, and quick
 * pay is enabled, not enforced and not an SI transaction, at most three are shown, followed by an
 * "other options" entry. Otherwise a fallback event is posted.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.QuickOptionsModel
import com.payu.ui.R
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils

/**
 * Handler for quick pay options fetch response.
 */
internal class QuickPayHandler(private val viewModel: CheckoutViewModel3) : Function1<QuickOptionsModel?, Unit> {
    override fun invoke(quickOptionsModel: QuickOptionsModel?) {
        var paymentModes: ArrayList<PaymentMode> = ArrayList()

        val otherOptions = PaymentMode().apply {
            this.optionDetail = arrayListOf(
                PaymentOption().apply {
                    bankName = viewModel.application.getString(R.string.payu_other_options)
                }
            )
        }

        quickOptionsModel?.quickOptionsList?.let { paymentModeList ->
            quickOptionsModel.let {
                for (paymentMode in paymentModeList) {

                    // The UPI check reads the type of the first option detail, while the wallet
                    // checks read the mode's own type.
                    val paymentType = paymentMode.optionDetail?.get(0)?.paymentType

                    if (paymentType == PaymentType.UPI
                        || paymentMode.type == PaymentType.CLOSED_LOOP_WALLET
                        || paymentMode.type == PaymentType.SODEXO
                    ) {
                        continue
                    }

                    paymentModes.add(paymentMode)
                }
            }
        }

        if (paymentModes.isNotEmpty() && !InternalConfig.isEnforced &&
            InternalConfig.isQuickPayBottomSheetEnabled && InternalConfig.isQuickPayEnabled && !Utils.isSiTxn()
        ) {
            // For example, five kept modes become the first three, so four items are published
            // once the other-options entry is added.
            if (paymentModes.size > 3) {
                paymentModes = ArrayList(paymentModes.take(3))
            }

            paymentModes.apply {
                add(otherOptions)
            }
            viewModel.quickPayOptions.value = paymentModes
            viewModel.progressDialogVisible.value = false
            // Analytics receives the list size, which includes the other-options entry, plus the
            // first mode's type and bank name, or an empty name if it has none.
            AnalyticsUtils.logQuickPayOptionsFetched(
                viewModel.application,
                paymentModes.size,
                paymentModes[0].type.toString(),
                paymentModes[0].optionDetail?.get(0)?.bankName ?: ""
            )
        } else {
            viewModel.quickPayFallback.value = Event(true)
        }
    }
}
