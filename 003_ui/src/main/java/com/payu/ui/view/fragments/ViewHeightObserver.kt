/*
 * Hands each non-null layout height to a new SecondaryBottomSheetObserver for the add-card
 * fragment.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

// Observer for the layout height
class ViewHeightObserver(private val host: AddCardFragment) : Observer<Int> {

    override fun onChanged(layoutHeight: Int?) {

        SecondaryBottomSheetObserver(host).onChanged(layoutHeight!!)
    }
}
