/*
 * When an animation ends, tells the sheet view's collapseListener, if one is set, that the view
 * has collapsed.
 */
package com.payu.ui.model.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class OnAnimationEndNotifier(private val view: ViewToolTip.SheetView) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        view.collapseListener?.onCollapsed(view)
    }
}
