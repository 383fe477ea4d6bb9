/*
 * Handles a lookup for a saved card. On success it clears the view model's paymentFinished flag
 * and pays directly with that card. On error it tracks the message and only clears the flag.
 * Progress updates drive the view model's spinner LiveData.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.SavedCardOption
import com.payu.ui.model.utils.CheckoutEventTracker

class LookupCallback (
    private val viewModel: CheckoutViewModel,
    private val savedCardOption: SavedCardOption
) : OnLookupApiListener {

    override fun onLookupApiCalled() {
        viewModel.paymentFinished = false
        viewModel.makeDirectPayment(savedCardOption)
    }

    override fun onError(errorResponse: ErrorResponse) {
        CheckoutEventTracker.trackError(
            viewModel.appContext,
            errorResponse.errorMessage

        )
        viewModel.paymentFinished = false

    }

    override fun showProgressDialog(isShowDialog: Boolean) {
        viewModel.progressVisibleLiveData.value = isShowDialog
    }
}
