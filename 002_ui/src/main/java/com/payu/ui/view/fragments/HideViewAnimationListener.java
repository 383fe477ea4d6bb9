package com.payu.ui.view.fragments;

import android.view.View;
import android.view.animation.Animation;

/**
 * A tiny listener that clears the fragment's animating flag and hides its view after the animation completes.
 */
public final class HideViewAnimationListener implements Animation.AnimationListener {

    public final AddCardFragment fragment;

    public HideViewAnimationListener(AddCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The flag is cleared first, so it resets even when nameOnCardLayout is null.
        fragment.isAnimating = false;

        // The view is hidden only at the end, so it stays visible while it animates.
        View view = fragment.nameOnCardLayout;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
