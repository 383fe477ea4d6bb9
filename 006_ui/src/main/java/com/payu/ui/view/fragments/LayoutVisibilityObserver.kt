/*
 * The payment form's layout container is shown on true and set to GONE on false, so it takes no
 * space.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class LayoutVisibilityObserver(val fragment: PaymentFormFragment) : Observer<Boolean> {
    override fun onChanged(proceed: Boolean) {
        if (proceed) {
            fragment.layoutContainer?.visibility = View.VISIBLE
        } else {
            fragment.layoutContainer?.visibility = View.GONE
        }
    }
}
