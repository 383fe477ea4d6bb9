/*
 * Forwards each emitted flag unchanged to setHideSearchView on the fragment's netBankingAdapter,
 * which is read without a null check.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class SearchVisibilityObserver(private val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        fragment.netBankingAdapter.setHideSearchView(value)
    }
}
