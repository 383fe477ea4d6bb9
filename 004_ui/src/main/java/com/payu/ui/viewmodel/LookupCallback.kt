package com.payu.ui.viewmodel

import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.models.ErrorResponse

/**
 * Lookup API listener that forwards progress-dialog state to [CardViewModel.showExpiryView].
 */
class LookupCallback(private val viewModel: CardViewModel) : OnLookupApiListener {
    override fun onLookupApiCalled() {
        // no-op
    }

    override fun onError(errorResponse: ErrorResponse) {
        // no-op
    }

    /**
     * The lookup's progress-dialog flag doubles as the expiry view's visibility; lookup errors
     * leave that view unchanged.
     */
    override fun showProgressDialog(showDialog: Boolean) {
        viewModel.showExpiryView.value = showDialog
    }
}
