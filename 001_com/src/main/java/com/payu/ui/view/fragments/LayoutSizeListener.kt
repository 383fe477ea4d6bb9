package com.payu.ui.view.fragments

import android.view.ViewTreeObserver
import com.payu.ui.model.utils.PayuUiHelper

internal class LayoutSizeListener(private val fragment: SavedCardsFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    private var observerAdded = false

    override fun onGlobalLayout() {
        // Context is null once the fragment is detached, so nothing runs then.
        if (fragment.context != null) {
            //Keep this listener so it can be removed later.
            fragment.globalLayoutListener = this

            //Use the stored height if there is one, else the measured layout height.
            if (fragment.shouldHideAddCard) {
                // Values set by SavedCardVisibilityObserver; zero or less falls back to the
                // measured layout height.
                val storedHeight = PayuUiHelper.savedCardHeight
                if (storedHeight > 0) fragment.cardViewModel?.updateViewMoreState(storedHeight)
                else fragment.cardViewModel?.updateViewMoreState(fragment.containerLayout!!.measuredHeight)
            } else {
                val storedHeight = PayuUiHelper.savedCardHeightWithAddCard
                if (storedHeight > 0) fragment.cardViewModel?.updateViewMoreState(storedHeight)
                else fragment.cardViewModel?.updateViewMoreState(fragment.containerLayout!!.measuredHeight)
            }
            // The observer is added only once per listener; SavedCardVisibilityObserver removes
            // this listener once the value is true.
            if (!observerAdded && fragment.cardViewModel?.showMoreButton != null) {
                observerAdded = true
                fragment.cardViewModel?.showMoreButton?.observe(fragment, SavedCardVisibilityObserver(fragment))
            }
        }
    }
}
