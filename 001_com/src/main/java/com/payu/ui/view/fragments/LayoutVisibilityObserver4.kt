/*
 * Shows the view-more-cards control for true and sets it to GONE for false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class LayoutVisibilityObserver4<T>(private val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        fragment.viewMoreCards?.visibility = if (t) View.VISIBLE else View.GONE
    }
}
