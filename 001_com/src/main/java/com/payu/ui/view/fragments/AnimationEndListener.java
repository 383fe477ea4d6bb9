/*
 * Animation listener for the add card fragment that acts only when an animation ends. The start
 * and repeat callbacks do nothing.
 */
package com.payu.ui.view.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import org.jetbrains.annotations.Nullable;

/**
 * When the animation finishes, clears the isAnimating flag and hides the animated layout.
 */
public final class AnimationEndListener implements Animation.AnimationListener {

    public final AddCardFragment fragment;

    public AnimationEndListener(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    public final void onAnimationStart(@Nullable Animation animation) {
    }

    public final void onAnimationRepeat(@Nullable Animation animation) {
    }

    public final void onAnimationEnd(@Nullable Animation animation) {
        // The flag is reset even when nameOnCardLayout is null, so a missing layout never leaves
        // the fragment marked as animating.
        this.fragment.isAnimating = false;
        LinearLayout linearLayout = this.fragment.nameOnCardLayout;
        if (linearLayout != null) {
            // GONE rather than INVISIBLE, so the layout also gives up its space in the parent.
            linearLayout.setVisibility(View.GONE);
        }
    }
}
