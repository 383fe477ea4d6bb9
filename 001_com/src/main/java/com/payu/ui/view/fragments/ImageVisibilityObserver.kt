/*
 * Shows the search close button for true and removes it from layout with GONE for false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ImageVisibilityObserver<T>(private val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        fragment.searchCloseButton?.visibility = if (t) View.VISIBLE else View.GONE
    }
}
