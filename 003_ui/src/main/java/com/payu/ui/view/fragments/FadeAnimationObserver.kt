/*
 * Fades the name-on-card layout in on true and out on false or null, with
 * fragment.focusDelayMillis as the length of each fade. The fade-in makes the layout visible at
 * once and runs a decelerating alpha from 0 to 1. The fade-out runs an accelerating alpha from 1
 * to 0 and starts only when the layout is visible and isAnimating is false. It then sets
 * isAnimating and hands the animation's events to a CollapseAnimationListener built from the
 * fragment.
 */
package com.payu.ui.view.fragments

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import androidx.lifecycle.Observer

class FadeAnimationObserver(private val fragment: AddCardFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.nameOnCardLayout?.visibility = View.VISIBLE
            // Fade in over focusDelayMillis milliseconds; the layout is made visible first so the
            // fade can be seen.
            val animation = AlphaAnimation(0.0f, 1.0f)
            animation.setInterpolator(DecelerateInterpolator())
            animation.setDuration(fragment.focusDelayMillis)
            fragment.nameOnCardLayout?.setAnimation(animation)
        } else {
            val nameOnCardLayout = fragment.nameOnCardLayout
            // An absent or already hidden layout gets no fade-out.
            if (nameOnCardLayout != null && nameOnCardLayout.visibility == View.VISIBLE) {
                // isAnimating blocks starting another fade-out while it is set.
                if (!fragment.isAnimating) {
                    fragment.isAnimating = true
                    val animate = AlphaAnimation(1.0f, 0.0f)
                    animate.setInterpolator(AccelerateInterpolator())
                    animate.setDuration(fragment.focusDelayMillis)
                    fragment.nameOnCardLayout?.setAnimation(animate)
                    // Nothing in this class clears isAnimating, so another fade-out can start only
                    // after other code resets the flag.
                    animate.setAnimationListener(CollapseAnimationListener(fragment))
                }
            }
        }
    }
}
