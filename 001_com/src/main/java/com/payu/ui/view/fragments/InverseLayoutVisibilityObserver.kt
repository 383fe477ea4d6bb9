/*
 * Hides the CVV and expiry layout with GONE when the value is true, and shows it when the value is
 * false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class InverseLayoutVisibilityObserver(private val owner: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(shouldHide: Boolean) {
        val layout = owner.cvvExpiryLayout
        if (shouldHide) layout?.visibility = View.GONE
        else layout?.visibility = View.VISIBLE
    }
}
