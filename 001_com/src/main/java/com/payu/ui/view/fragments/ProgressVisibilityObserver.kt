/*
 * Shows the net banking details progress bar on true and removes it from the layout with GONE on
 * false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ProgressVisibilityObserver(val fragment: NetBankingDetailsFragment) : Observer<Boolean> {
    override fun onChanged(isVisible: Boolean) {
        if (isVisible) {
            fragment.progressBar?.visibility = View.VISIBLE
        } else {
            fragment.progressBar?.visibility = View.GONE
        }
    }
}
