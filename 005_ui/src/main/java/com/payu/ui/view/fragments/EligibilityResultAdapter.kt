/*
 * Wraps an eligibility response's status and messages in a VerificationResult for the listener.
 */
package com.payu.ui.view.fragments

import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.ui.model.listeners.VerificationResultListener
import com.payu.ui.model.models.VerificationResult

internal class EligibilityResultAdapter(
    private val listener: VerificationResultListener
) : VerifyServiceListener {

    override fun eligibilityDetails(apiResponse: ApiResponse) {
        // A null status returns before any result is built, so the listener is not called.
        VerificationResult(
            apiResponse.status ?: return,
            apiResponse.errorMessage,
            apiResponse.successMessage
        ).let { listener.onResult(it) }
    }
}
