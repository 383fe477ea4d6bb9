/*
 * Shows the manage layout on true and removes it from the layout with GONE on false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class LayoutVisibilityObserver(private val owner: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        if (show) owner.manageLayout?.visibility = View.VISIBLE
        else owner.manageLayout?.visibility = View.GONE
    }
}
