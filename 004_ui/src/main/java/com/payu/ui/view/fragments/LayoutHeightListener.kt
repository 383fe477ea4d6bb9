/*
 * On each layout pass while the fragment has a context, sends a height to the card view model's
 * updateViewMoreState and then calls observeSavedCardData. A positive stored SnackbarHelper height
 * is used first. Otherwise the height comes from a measured containerLayout.
 */
package com.payu.ui.view.fragments

import android.view.ViewTreeObserver
import com.payu.ui.model.utils.SnackbarHelper

class LayoutHeightListener(private val fragment: SavedCardsFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Pass a stored height if available, otherwise the measured layer height
        if (fragment.context != null) {
            // Registered on the fragment on every pass, before any height is chosen.
            fragment.globalLayoutListener = this
            if (fragment.shouldHideAddCard) {
                val storedHeight = SnackbarHelper.savedCardHeight
                // A positive stored height takes priority over the measured layer height.
                if (storedHeight > 0)
                    fragment.cardViewModel?.updateViewMoreState(storedHeight)
                else
                    fragment.cardViewModel?.updateViewMoreState(fragment.containerLayout?.measuredHeight!!)
            } else {
                val storedHeight = SnackbarHelper.savedCardHeightWithAddCard
                when {
                    storedHeight <= 0 -> {
                        // The height is measured once and cached. For example, if the first pass
                        // measures 480, a later pass measuring 600 still sends 480 until
                        // layoutHeight is reset to 0.
                        if (fragment.layoutHeight == 0) fragment.layoutHeight = fragment.containerLayout?.measuredHeight!!
                        fragment.cardViewModel?.updateViewMoreState(fragment.layoutHeight)
                    }
                    else -> fragment.cardViewModel?.updateViewMoreState(storedHeight)
                }
            }
            // Runs after either height branch.
            fragment.observeSavedCardData()
        }
    }
}
