/*
 * Forwards lookup callbacks for one saved card to its PaymentViewModel. Progress toggles
 * progressVisible; success clears isCancelConfirmed and starts payment with the card; an error
 * only clears the flag.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.SavedCardOption

internal class SavedCardLookupListener(
    @JvmField val owner: PaymentViewModel,
    @JvmField val savedCardOption: SavedCardOption,
) : OnLookupApiListener {
    override fun showProgressDialog(show: Boolean) {
        owner.progressVisible.value = show
    }

    override fun onLookupApiCalled() {
        owner.isCancelConfirmed = false
        owner.startPayment(savedCardOption)
    }

    override fun onError(errorResponse: ErrorResponse) {
        owner.isCancelConfirmed = false
    }
}
