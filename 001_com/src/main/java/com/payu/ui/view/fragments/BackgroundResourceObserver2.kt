/*
 * Applies each emitted resource id as the background of the fragment's rlAccountType view, if
 * present.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundResourceObserver2<T>(
    private val fragment: NetBankingDetailsFragment
) : Observer<Int> {
    override fun onChanged(backgroundResource: Int) {
        fragment.rlAccountType?.setBackgroundResource(backgroundResource)
    }
}
