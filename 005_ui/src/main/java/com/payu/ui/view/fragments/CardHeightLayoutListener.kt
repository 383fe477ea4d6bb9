/*
 * On each global layout pass, reports a height to the fragment's height listener, then calls
 * updateCardHeights. A positive cached ViewUtils height is used first; otherwise the content
 * view's measured height is used. Which cache is read depends on whether saved cards exist.
 */
package com.payu.ui.view.fragments

import android.view.ViewTreeObserver
import com.payu.ui.model.utils.ViewUtils

internal class CardHeightLayoutListener(private val fragment: ViewAllSavedCardsFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        if (fragment.context == null) return

        fragment.layoutListener = this

        if (fragment.hasSavedCards) {
            if (ViewUtils.getSavedCardHeight() > 0) {
                fragment.heightListener?.setCardHeight(ViewUtils.getSavedCardHeight())
            } else {
                fragment.heightListener?.let {
                    it.setCardHeight(fragment.contentView?.measuredHeight!!)
                }
            }
        } else {
            if (ViewUtils.getSavedCardHeightWithAddCard() > 0) {
                fragment.heightListener?.setCardHeight(ViewUtils.getSavedCardHeightWithAddCard())
            } else {
                // Zero means not yet measured, so the first measured height is kept and reused on
                // later passes.
                if (fragment.savedHeightWithAdd == 0) {
                    fragment.savedHeightWithAdd = fragment.contentView?.measuredHeight!!
                }
                fragment.heightListener?.setCardHeight(fragment.savedHeightWithAdd)
            }
        }

        fragment.updateCardHeights()
    }
}
