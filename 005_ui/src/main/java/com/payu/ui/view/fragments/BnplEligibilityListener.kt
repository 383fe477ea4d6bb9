package com.payu.ui.view.fragments

import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.BnplOption
import com.payu.ui.R
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.models.VerificationResult

/**
 * Converts a BNPL eligibility API response into a [VerificationResult] and forwards it. Overrides
 * the API's own error message with the bundled "not eligible" copy when the option is not eligible.
 */
internal class BnplEligibilityListener(
    private val fragment: PaymentOptionFragment,
    private val listener: VerificationResultListener
) : VerifyServiceListener {

    override fun eligibilityDetails(apiResponse: ApiResponse) {
        // Only the first option in the response is used.
        val option = apiResponse.paymentOptionList?.get(0) as BnplOption
        // Null eligibility counts as not eligible. The API error is replaced with the bundled "not
        // eligible" text.
        if (option.isEligible != true) {
            apiResponse.errorMessage = fragment.requireContext().getString(R.string.payu_mobile_not_eligible_error)
        }
        VerificationResult(
            option.isEligible == true,
            apiResponse.errorMessage,
            apiResponse.successMessage
        ).let { listener.onResult(it) }
    }
}
