/*
 * The net-banking fragment's verification mode container is shown on true and set to GONE on
 * false, so it takes no layout space.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class LinearLayoutVisibilityObserver(val fragment: AddNetBankingDetailsFragment) :
    Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        if (show) {
            fragment.verificationModeContainer?.visibility = View.VISIBLE
        } else {
            fragment.verificationModeContainer?.visibility = View.GONE
        }
    }
}
