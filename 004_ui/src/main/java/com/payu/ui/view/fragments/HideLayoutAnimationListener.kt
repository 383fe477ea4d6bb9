package com.payu.ui.view.fragments

import android.view.View
import android.view.animation.Animation

class HideLayoutAnimationListener(private val fragment: AddCardFragment): Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            // Clears the in-progress flag first, so a null nameOnCardLayout still resets it.
            fragment.isAnimating = false
            fragment.nameOnCardLayout?.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
}
