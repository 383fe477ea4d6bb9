/*
 * Shows the all-banks header for true and sets it to GONE for false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class TextVisibilityObserver2<T>(private val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        fragment.allBanksHeader?.visibility = if (t) View.VISIBLE else View.GONE
    }
}
