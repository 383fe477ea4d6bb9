/*
 * Completes the collapse of the add-card fragment's name-on-card section: when the animation ends,
 * the fragment's isAnimating flag is cleared and the section is hidden.
 */
package com.payu.ui.view.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import org.jetbrains.annotations.Nullable;

public final class CollapseAnimationListener implements Animation.AnimationListener {
    public final AddCardFragment fragment;

    public CollapseAnimationListener(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    public void onAnimationStart(@Nullable Animation animation) {
    }

    public void onAnimationRepeat(@Nullable Animation animation) {
    }

    public void onAnimationEnd(@Nullable Animation animation) {
        // Cleared before the layout is touched, so the flag is reset even when the layout
        // reference is null.
        this.fragment.isAnimating = false;
        LinearLayout linearLayout = this.fragment.nameOnCardLayout;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
    }
}
