/*
 * Copies each emitted string into the activity's offer description text view and does nothing
 * while that view reference is null.
 */
package com.payu.ui.view.activities;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class HeaderTextObserver<T> implements Observer<String> {
    public final CheckoutActivity activity;

    public HeaderTextObserver(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public final void onChanged(String text) {
        TextView textView = this.activity.offerDescriptionText;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
