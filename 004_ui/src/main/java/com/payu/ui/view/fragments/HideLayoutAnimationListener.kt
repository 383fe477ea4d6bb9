package com.payu.ui.view.fragments

import android.view.View
import android.view.animation.Animation

class HideLayoutAnimationListener(private val fragment: AddCardFragment): Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            // Clears the in-progress flag first, so a null animatedView still resets it.
            fragment.isAnimating = false
            fragment.animatedView?.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
}
