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
                // containerLayout height is used, and a null containerLayout throws.
                if (ViewUtils.getSavedCardHeight() > 0) {
                    fragment.cardViewModel?.updateViewMoreState(ViewUtils.getSavedCardHeight())
                } else {
                    fragment.cardViewModel?.updateViewMoreState(fragment.containerLayout?.measuredHeight!!)
                }
            } else {
                if (ViewUtils.getSavedCardHeightWithAddCard() > 0) {
                    fragment.cardViewModel?.updateViewMoreState(
                        ViewUtils.getSavedCardHeightWithAddCard()
                    )
                } else {
                    // A zero layoutHeight means no height has been measured yet. The first
                    // measured height is stored and reused on later layout passes.
                    if (fragment.layoutHeight == 0) {
                        fragment.layoutHeight = fragment.containerLayout?.measuredHeight!!
                    }
                    fragment.cardViewModel?.updateViewMoreState(fragment.layoutHeight)
                }
            }
            // This runs on every global layout pass that reaches here.
            fragment.observeSavedCardData()

        }
    }
}
