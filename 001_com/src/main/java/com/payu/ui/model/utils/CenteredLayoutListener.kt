package com.payu.ui.model.utils

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import kotlin.jvm.internal.Ref

class CenteredLayoutListener(
    private val holder: Ref.ObjectRef<Any?>,
    private val container: ViewGroup,
    private val target: View?
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Runs on every global layout pass, resizing target to the container's current measured size
     * each time.
     */
    override fun onGlobalLayout() {
        // Stores this listener in holder, giving the owner a reference to it.
        holder.element = this

        // New params ask for another layout pass, so they are set only when the size changed;
        // otherwise every pass would start the next one.
        val params = target?.layoutParams
        if (params?.width == container.measuredWidth && params.height == container.measuredHeight) return
        val lparams =
            RelativeLayout.LayoutParams(container.measuredWidth, container.measuredHeight)
        target?.layoutParams = lparams
    }
}
