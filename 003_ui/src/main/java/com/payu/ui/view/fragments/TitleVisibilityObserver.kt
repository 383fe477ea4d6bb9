/*
 * Shows the wallet fragment's verify-number view on true and sets it GONE on false or null; a null
 * view is skipped.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class TitleVisibilityObserver(private val fragment: WalletFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.verifyNumberView?.visibility = View.VISIBLE
        } else {
            fragment.verifyNumberView?.visibility = View.GONE
        }
    }
}
