/*
 * Receives the eligibility check for a BNPL payment mode, records on its first option whether the
 * user is eligible, and raises the loader event.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.BnplOption
import com.payu.base.models.PaymentMode
import com.payu.ui.model.utils.Utils

internal class EligibilityListener(
    private val paymentMode: PaymentMode,
    private val viewModel: CheckoutViewModel
) : VerifyServiceListener {
    override fun eligibilityDetails(apiResponse: ApiResponse) {
        // Throws if the mode type is null.
        val eligibilityError = Utils.getEligibilityDetails(apiResponse, paymentMode.type!!)
        paymentMode.optionDetail?.let {
            (it[0] as BnplOption).isEligible = eligibilityError == null
            viewModel.loaderEvent.value = Event(true)
        }
    }
}
