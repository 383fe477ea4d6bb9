/*
 * Records whether to show the no-internet state and lets the fragment act on it. It then shows or
 * hides the consent text to match the same value.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ToggleVisibilityObserver(private val owner: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        owner.shouldShowNoInternet = show
        owner.showNoInternetIfNeeded()

        val textView = owner.consentText
        if (show) {
            textView?.visibility = View.VISIBLE
        } else {
            textView?.visibility = View.GONE
        }
    }
}
