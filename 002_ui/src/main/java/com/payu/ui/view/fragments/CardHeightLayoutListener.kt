package com.payu.ui.view.fragments

import android.view.ViewTreeObserver
import com.payu.ui.model.utils.ViewUtils

class CardHeightLayoutListener(private val fragment: SavedCardsFragment): ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A null context means the fragment is detached, so the whole height update is skipped.
        if (fragment.context != null) {
            fragment.globalLayoutListener = this
            if (fragment.shouldHideAddCard) {
                // A positive cached height takes priority. Otherwise the measured
                // transparentLayout height is used, and a null transparentLayout throws.
                if (ViewUtils.getSavedCardHeight() > 0) {
                    fragment.savedCardsViewModel?.updateCardHeight(ViewUtils.getSavedCardHeight())
                } else {
                    fragment.savedCardsViewModel?.updateCardHeight(fragment.transparentLayout?.measuredHeight!!)
                }
            } else {
                if (ViewUtils.getSavedCardHeightWithAddCard() > 0) {
                    fragment.savedCardsViewModel?.updateCardHeight(
                        ViewUtils.getSavedCardHeightWithAddCard()
                    )
                } else {
                    // A zero maxCardCount means no height has been measured yet. The first
                    // measured height is stored and reused on later layout passes.
                    if (fragment.maxCardCount == 0) {
                        fragment.maxCardCount = fragment.transparentLayout?.measuredHeight!!
                    }
                    fragment.savedCardsViewModel?.updateCardHeight(fragment.maxCardCount)
                }
            }
            // This runs on every global layout pass that reaches here.
            fragment.observeCardHeight()

        }
    }
}
