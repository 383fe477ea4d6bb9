/*
 * Shows the net-banking search close button when the observed flag is true and removes it from
 * layout when false, so it takes no space while hidden.
 */
package com.payu.ui.view.fragments

import android.widget.ImageView
import androidx.lifecycle.Observer

class ImageVisibilityObserver(private val netBankingFragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        when {
            value -> {
                netBankingFragment.searchCloseButton?.visibility = ImageView.VISIBLE
            }
            else -> {
                netBankingFragment.searchCloseButton?.visibility = ImageView.GONE
            }
        }
    }
}
