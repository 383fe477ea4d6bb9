package com.payu.ui.model.widgets

import android.graphics.Point
import android.graphics.Rect
import android.view.ViewGroup
import android.view.ViewTreeObserver

// Adds the sheet view to the container and positions it relative to the anchor view
internal class PopupPositioner(private val host: ViewToolTip, private val container: ViewGroup) : Runnable {

    /**
     * The anchor bounds are converted into container coordinates before the sheet is added.
     */
    override fun run() {
        val anchorRect: Rect = Rect()
        // Figure out where the anchor view is
        ViewToolTip.instance?.anchorView?.getGlobalVisibleRect(anchorRect)

        // Figure out where the container view is
        val screenView = Rect()
        val offset = Point() // receives the container's offset on screen
        container.getGlobalVisibleRect(screenView, offset)

        var location = IntArray(2)
        ViewToolTip.instance?.anchorView?.getLocationOnScreen(location)
        // The left edge comes from the on-screen location and the rest from the visible rect, then
        // all edges are shifted by the container offset, e.g. anchor x 300 with offset x 40 gives
        // left 260.
        anchorRect.left = location[0]
        anchorRect.top -= offset.y
        anchorRect.bottom -= offset.y
        anchorRect.left -= offset.x
        anchorRect.right -= offset.x

        // Add the sheet view with wrap_content width and height
        container.addView(ViewToolTip.instance?.sheetView, -2, -2)
        host.sheetView.viewTreeObserver
            ?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Set the position after the view is LAID OUT, which will really give us the view
                    // measured bounds to work with.
                    host.sheetView.updatePosition(anchorRect, container.width)

                    // Position only once
                    host.sheetView.viewTreeObserver?.removeOnPreDrawListener(this)
                    // Returning false skips this draw pass, so the sheet is first drawn already
                    // positioned.
                    return false
                }
            })
    }
}
