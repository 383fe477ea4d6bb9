/*
 * Inverts the usual mapping: true hides the net-banking search container with GONE, while false or
 * null makes it visible.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class InvertedLayoutVisibilityObserver(private val fragment: NetBankingFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.searchViewContainer?.visibility = View.GONE
        } else {
            fragment.searchViewContainer?.visibility = View.VISIBLE
        }
    }
}
