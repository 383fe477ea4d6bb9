package com.payu.ui.model.utils

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import kotlin.jvm.internal.Ref

class ViewSizeSyncListener(
    private val listenerRef: Ref.ObjectRef<ViewTreeObserver.OnGlobalLayoutListener>,
    private val count: ViewGroup, private val back: View?
) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val listener = this
        // Exposes this instance through listenerRef.
        listenerRef.element = listener
        // Copies count's measured size onto back on every layout pass. These params presume back
        // sits in a RelativeLayout.
        val params = RelativeLayout.LayoutParams(count.measuredWidth, count.measuredHeight)
        back?.layoutParams = params
    }
}
