/*
 * Shows the EMI tenures layout of an AddCardFragment when the flag is true and sets it to GONE
 * otherwise, so it takes no space.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

internal class LayoutVisibilityObserver2(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(visible: Boolean) {
        if (visible) fragment.emiTenuresLayout?.visibility = View.VISIBLE
        else fragment.emiTenuresLayout?.visibility = View.GONE
    }
}
