/*
 * Hides the fragment's searchLayout when true is emitted and shows it when false is emitted,
 * skipping the change while the layout is null.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class LayoutVisibilityObserver3(private val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) fragment.searchLayout?.visibility = View.GONE else fragment.searchLayout?.visibility =
            View.VISIBLE
    }
}
