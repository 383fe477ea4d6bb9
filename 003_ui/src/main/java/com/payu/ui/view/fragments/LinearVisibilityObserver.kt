/*
 * Shows the wallet footer layout for a true flag and removes it from layout otherwise; a null flag
 * throws at the assertion.
 */
package com.payu.ui.view.fragments

import android.widget.TextView
import androidx.lifecycle.Observer

class LinearVisibilityObserver(private val walletFragment: WalletFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean?) {
        when {
            show!! -> walletFragment.walletFooterLayout?.visibility = TextView.VISIBLE
            else -> walletFragment.walletFooterLayout?.visibility = TextView.GONE
        }
    }
}
