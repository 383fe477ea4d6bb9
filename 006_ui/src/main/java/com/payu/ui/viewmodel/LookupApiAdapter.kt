package com.payu.ui.viewmodel

import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.models.ErrorResponse
import com.payu.ui.model.utils.ToastUtils

/**
 * An adapter for the Lookup API within the CardViewModel.
 */
class LookupApiAdapter(val cardViewModel: CardViewModel) : OnLookupApiListener {
    /**
     * Called when the Lookup API is invoked.
     */
    override fun onLookupApiCalled() {
    }

    /**
     * Called when an error occurs during the API call.
     *
     * @param errorResponse The error response.
     */
    override fun onError(errorResponse: ErrorResponse) {
        // Errors appear as a toast on the application context, so no Activity is needed.
        ToastUtils.show(cardViewModel.application, errorResponse.errorMessage)
    }

    /**
     * Called to show or hide the progress dialog.
     *
     * @param status `true` to show the progress dialog, `false` to hide it.
     */
    override fun showProgressDialog(status: Boolean) {
        // Progress status goes straight into cardInfoVisible; no separate progress flag is set.
        cardViewModel.cardInfoLocked.value = status
    }
}
