/*
 * Shows the net-banking all-banks label when the observed flag is true and removes it from layout
 * when the flag is false.
 */
package com.payu.ui.view.fragments

import android.widget.TextView
import androidx.lifecycle.Observer

class TextVisibilityObserver(private val netBankingFragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        when {
            value -> {
                netBankingFragment.allBanksLabel?.visibility = TextView.VISIBLE
            }
            else -> {
                netBankingFragment.allBanksLabel?.visibility = TextView.GONE
            }
        }
    }
}
