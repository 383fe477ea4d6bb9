/*
 * Adds a ViewToolTip's frame to a container and places it at the anchor view. run measures the
 * anchor globally, rebases that rectangle onto the container, adds the frame and registers
 * PositionOnPreDraw. That listener runs once before the frame draws, stores the rectangle as
 * lastRect, and reveals the frame either at once or through RevealOnPreDraw on the next pass.
 */
package com.payu.ui.model.widgets

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

internal class AddViewRunnable(
    private val container: ViewGroup,
    private val host: ViewToolTip
) :
    Runnable {
    class PositionOnPreDraw(
        private val host: ViewToolTip,
        private val viewRect: Rect,
        private val container: ViewGroup
    ) :
        ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            val widget = host.frame
            val width = container.width
            widget.lastRect = Rect(viewRect)
            val bounds = Rect(viewRect)
            // When canReveal is false, the reveal happens in this pass; otherwise it waits one
            // more pre-draw, through RevealOnPreDraw, with the same bounds.
            if (!widget.canReveal(bounds, width)) {
                widget.reveal(bounds)
            } else {
                widget.viewTreeObserver.addOnPreDrawListener(RevealOnPreDraw(widget, bounds))
            }
            host.frame.viewTreeObserver?.removeOnPreDrawListener(this)
            // Removing itself keeps positioning to one run, and returning false cancels this draw
            // pass.
            return false
        }


    }

    override fun run() {
        val viewRect = Rect()
        var anchorView: View? = null
        ViewToolTip.instance?.anchorView?.let {
            anchorView = it
            anchorView?.getGlobalVisibleRect(viewRect)
        }

        //Get bounds of elements meant to be hidden behind toolbars etc.
        val containingRect = Rect()
        val containingOffset = Point()
        container.getGlobalVisibleRect(containingRect, containingOffset)

        //Get global visible offset of anchor view, take into account app offsets like toolbars etc.
        val anchorXY = IntArray(2)
        val offsetX: Int


        ViewToolTip.instance?.anchorView?.getLocationOnScreen(anchorXY)

        //Add in sizing of anchor view.
        offsetX = anchorXY[0]
        viewRect.left = offsetX

        //Re-base our view rect based or offset rects.
        viewRect.top -= containingOffset.y
        viewRect.bottom -= containingOffset.y
        viewRect.left = offsetX - containingOffset.x
        viewRect.right -= containingOffset.x



        container.addView(
            ViewToolTip.instance?.frame,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        host.frame.viewTreeObserver?.addOnPreDrawListener(PositionOnPreDraw(host, viewRect, container))
    }
}
