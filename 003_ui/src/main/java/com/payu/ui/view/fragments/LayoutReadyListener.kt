/*
 * Runs on layout passes of the saved-cards sheet. It reports a height to the sheet's card view
 * model, then observes the show-more state with a SavedOptionObserver.
 */
package com.payu.ui.view.fragments

import android.view.ViewTreeObserver
import com.payu.ui.model.utils.ViewUtils

class LayoutReadyListener(private val sheet: SavedCardsFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Does nothing once the fragment has no context.
        if (sheet.context != null) {

            sheet.globalLayoutListener = this

            // shouldHideAddCard picks which cached height to use. A cached height above zero wins;
            // otherwise the container's measured height is used, and a null container throws.
            if (sheet.shouldHideAddCard) {
                if (ViewUtils.getSavedCardHeight() > 0) {
                    sheet.cardViewModel?.updateViewMoreState(ViewUtils.getSavedCardHeight())
                } else {
                    sheet.cardViewModel?.updateViewMoreState(sheet.containerLayout?.measuredHeight!!)
                }
            } else {
                if (ViewUtils.getSavedCardHeightWithAddCard() > 0) {
                    sheet.cardViewModel?.updateViewMoreState(ViewUtils.getSavedCardHeightWithAddCard())
                } else {
                    sheet.cardViewModel?.updateViewMoreState(sheet.containerLayout?.measuredHeight!!)
                }
            }

            sheet.cardViewModel?.showMoreButton?.observe(
                sheet,
                SavedOptionObserver(sheet)
            )
        }
    }
}
