package com.payu.ui.model.utils

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import kotlin.jvm.internal.Ref

class ViewSizeSyncListener(
    private val listenerRef: Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener>,
    private val container: ViewGroup, private val target: View?
) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Exposes this instance through listenerRef.
        listenerRef.element = this
        // Copies container's measured size onto target on every layout pass. These params presume
        // target sits in a RelativeLayout.
        val params = RelativeLayout.LayoutParams(container.measuredWidth, container.measuredHeight)
        target?.layoutParams = params
    }
}
