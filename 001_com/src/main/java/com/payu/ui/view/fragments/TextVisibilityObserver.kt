/*
 * Shows the wallet consent text on true and hides it with GONE on false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class TextVisibilityObserver(private val owner: WalletFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        if (show) owner.consentTextView?.visibility = View.VISIBLE
        else owner.consentTextView?.visibility = View.GONE
    }
}
