/*
 * Forwards an animation's end to the wrapped listener first, then tells the sheet view's
 * revealListener, if set, that the view was revealed.
 */
package com.payu.ui.model.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class ChainedAnimatorListener(private val listener: Animator.AnimatorListener,
                                                private val view: ViewToolTip.SheetView
) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        listener.onAnimationEnd(animation)
        view.revealListener?.onRevealed(view)
    }
}
