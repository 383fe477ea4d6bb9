/*
 * Shows the wallet fragment's verified text view on true and sets it GONE on false or null; a null
 * view is skipped.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class SubtitleVisibilityObserver(private val fragment: WalletFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.verifiedTextView?.visibility = View.VISIBLE
        } else {
            fragment.verifiedTextView?.visibility = View.GONE
        }
    }
}
