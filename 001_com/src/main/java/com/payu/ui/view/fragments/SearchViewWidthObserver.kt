/*
 * Writes each emitted value straight into the search view's layout width, in pixels or as a
 * LayoutParams constant.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class SearchViewWidthObserver<T>(private val fragment: NetBankingFragment) : Observer<Int> {
    override fun onChanged(t: Int) {
        fragment.searchView?.apply {
            layoutParams.width = t
        }
    }
}
