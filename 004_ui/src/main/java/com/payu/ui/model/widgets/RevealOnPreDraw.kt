/*
 * Reveals the target within the given bounds at its next pre-draw, then unregisters so it fires
 * once, and cancels that draw pass.
 */
package com.payu.ui.model.widgets

import android.graphics.Rect
import android.view.ViewTreeObserver

internal class RevealOnPreDraw(
    private val target: ViewToolTip.SheetView,
    private val bounds: Rect
) :
    ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        target.reveal(bounds)
        target.viewTreeObserver.removeOnPreDrawListener(this)
        return false
    }
}
