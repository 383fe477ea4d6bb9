package com.payu.ui.model.utils

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import kotlin.jvm.internal.Ref

/**
 * A custom [ViewTreeObserver.OnGlobalLayoutListener] that synchronizes the size
 * of the target view with the layout of its parent.
 *
 * When the global layout changes (e.g., the parent layout is measured and laid out),
 * this listener sets the size of the target view to match the measured width and height
 * of the parent view.
 *
 * @property listenerRef holder that receives this listener on each layout pass.
 * @property parentGroup the parent view whose dimensions are used to synchronize the target view's size.
 * @property targetView the view that will be resized to match the parent view's size.
 */
class SizeSyncLayoutListener(
    private val listenerRef: Ref.ObjectRef<Any>,
    private val parentGroup: ViewGroup,
    private val targetView: View?,
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Called when the global layout changes. This method adjusts the size of the [targetView]
     * to match the measured width and height of the [parentGroup].
     */
    override fun onGlobalLayout() {
        // Store the current listener in the holder
        listenerRef.element = this

        // Get the measured width and height of the parent view
        val width = parentGroup.measuredWidth
        // Measured sizes are zero until the parent has been measured, so a pass before that sizes
        // the target to 0x0. RelativeLayout.LayoutParams fits a target whose parent is a
        // RelativeLayout.
        val height = parentGroup.measuredHeight

        // Create a new LayoutParams object with the size of the parent
        val layoutParams = RelativeLayout.LayoutParams(width, height)

        // Set the layout parameters for the target view to match the parent view's size
        targetView?.layoutParams = layoutParams
    }
}
