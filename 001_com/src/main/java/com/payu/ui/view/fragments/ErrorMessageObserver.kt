/*
 * Records a saved-cards error with the checkout event tracker and shows its message in a snack bar
 * with the cards icon.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.ErrorResponse
import com.payu.ui.R
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.ViewUtils

class ErrorMessageObserver(val fragment: SavedCardsFragment) : Observer<ErrorResponse?> {
    override fun onChanged(errorResponse: ErrorResponse?) {
        // Tracking runs only while the activity exists and is not finishing, but the snack bar is
        // shown either way.
        if (fragment.activity != null && !fragment.activity!!.isFinishing) {
            CheckoutEventTracker.trackError(fragment.activity!!.applicationContext, errorResponse!!.errorMessage)
        }
        ViewUtils.showSnackBar(errorResponse!!.errorMessage, R.drawable.payu_cards, fragment.activity)
    }
}
