/*
 * Shows the EMI footer layout for true and sets it to GONE, collapsing its space, for false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class LinearLayoutVisibilityObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        fragment.emiFooterLayout?.visibility = if (t) View.VISIBLE else View.GONE
    }
}
