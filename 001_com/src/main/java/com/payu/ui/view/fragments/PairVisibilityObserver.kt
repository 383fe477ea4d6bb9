/*
 * Shows or hides the mobile-number label and its input layout together. Both become VISIBLE on a
 * true value and GONE on a false one.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class PairVisibilityObserver(private val owner: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        if (show) {
            owner.mobileNumberLabel?.visibility = View.VISIBLE
            owner.mobileNumberLayout?.visibility = View.VISIBLE
        } else {
            owner.mobileNumberLabel?.visibility = View.GONE
            owner.mobileNumberLayout?.visibility = View.GONE
        }
    }
}
