package com.payu.ui.view.fragments

import android.view.ViewTreeObserver
import com.payu.ui.model.utils.UiUtils

/**
 * Sets the sheet height once layout is done, preferring a cached height over the measured
 * transparent layer, then starts observing saved options.
 */
class LayoutReadyListener(private val sheet: SavedCardsFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // A detached fragment has no context, so nothing is done.
        if (sheet.context != null) {

            sheet.layoutListener = this

            if (sheet.hideAddCard) {
                // A cached height of zero or less counts as unset, so the measured height is used
                // instead.
                if (UiUtils.heightHidden > 0) {
                    sheet.manageCardsViewModel?.setHeight(UiUtils.heightHidden)
                } else {
                    sheet.manageCardsViewModel?.setHeight(sheet.transparentLayer?.measuredHeight!!)
                }
            } else {
                if (UiUtils.heightShown > 0) {
                    sheet.manageCardsViewModel?.setHeight(UiUtils.heightShown)
                } else {
                    sheet.manageCardsViewModel?.setHeight(sheet.transparentLayer?.measuredHeight!!)
                }
            }

            sheet.manageCardsViewModel?.savedOptions?.observe(
                sheet,
                SavedOptionObserver(sheet)
            )
        }
    }
}
