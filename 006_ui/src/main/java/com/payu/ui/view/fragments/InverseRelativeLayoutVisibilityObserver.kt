/*
 * The payment option fragment's overlay is hidden on true and shown on false, the reverse of
 * RelativeLayoutVisibilityObserver.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class InverseRelativeLayoutVisibilityObserver(val fragment: PaymentOptionFragment) :
    Observer<Boolean> {
    override fun onChanged(proceed: Boolean) {
        if (proceed) {
            fragment.overlayLayout?.visibility = View.GONE
        } else {
            fragment.overlayLayout?.visibility = View.VISIBLE
        }
    }
}
