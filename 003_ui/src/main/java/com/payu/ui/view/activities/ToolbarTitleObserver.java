/*
 * Puts each emitted title on the collapsing toolbar when that view exists, and always on the
 * activity through setTitle, so the activity title changes even when there is no toolbar.
 */
package com.payu.ui.view.activities;

import androidx.lifecycle.Observer;

import com.google.android.material.appbar.CollapsingToolbarLayout;

public final class ToolbarTitleObserver<T> implements Observer<String> {
    public final CheckoutActivity activity;

    public ToolbarTitleObserver(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public final void onChanged(String text) {
        CollapsingToolbarLayout collapsingToolbarLayout = this.activity.collapsingToolbar;
        if (collapsingToolbarLayout != null) {
            collapsingToolbarLayout.setTitle(text);
        }
        this.activity.setTitle(text);
    }
}
