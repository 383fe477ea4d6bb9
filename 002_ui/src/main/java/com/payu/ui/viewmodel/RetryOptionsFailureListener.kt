package com.payu.ui.viewmodel

import com.payu.base.models.ErrorResponse

/**
 * Failure of the retry-options fetch (fetchRetryOptions): handled as any other api error, so the
 * merchant gets onError and checkout closes.
 */
class RetryOptionsFailureListener(private val viewModel: CheckoutViewModel2) : (ErrorResponse?) -> Unit {
    override fun invoke(errorResponse: ErrorResponse?) {
        viewModel.onError(errorResponse ?: ErrorResponse())
    }
}
