/*
 * Fades the name-on-card field in or out for AddCardFragment. Both fades use the fragment's
 * focusDelayMillis as their duration. The fragment's isAnimating flag keeps a second fade-out from
 * starting while one is running.
 */
package com.payu.ui.view.fragments

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import androidx.lifecycle.Observer

class AnimatedVisibilityObserver(private val owner: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        val nameOnCardLayout = owner.nameOnCardLayout

        if (show) {
            nameOnCardLayout?.visibility = View.VISIBLE

            val fadeIn = AlphaAnimation(0f, 1f).apply {
                interpolator = DecelerateInterpolator()
                duration = owner.focusDelayMillis
            }

            owner.nameOnCardLayout?.animation = fadeIn
        } else if (nameOnCardLayout != null && nameOnCardLayout.visibility == View.VISIBLE && !owner.isAnimating) {
            owner.isAnimating = true
            val fadeOut = AlphaAnimation(1f, 0f).apply {
                interpolator = AccelerateInterpolator()
                duration = owner.focusDelayMillis
            }

            owner.nameOnCardLayout?.animation = fadeOut
            fadeOut.setAnimationListener(AnimationEndListener(owner))
        }
    }
}
