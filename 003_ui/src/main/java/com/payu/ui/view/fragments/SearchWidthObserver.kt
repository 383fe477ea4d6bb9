/*
 * Writes each posted value, with no range check, into the width of the net-banking SearchView's
 * layout params; a missing SearchView is skipped.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class SearchWidthObserver(private val fragment: NetBankingFragment) : Observer<Int?> {
    override fun onChanged(value: Int?) {
        val searchView = fragment.searchView
        if (searchView != null) {
            val layoutParams = searchView.layoutParams
            layoutParams!!.width = value!!
        }
    }
}
