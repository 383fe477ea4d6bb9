/*
 * Writes each emitted string into the activity's amount text, which is fetched through
 * getAmountText on every change; the update is skipped when the getter returns null.
 */
package com.payu.ui.view.activities;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class SummaryTextObserver<T> implements Observer<String> {
    public final CheckoutActivity activity;

    public SummaryTextObserver(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public final void onChanged(String text) {
        TextView amountText = this.activity.getAmountText();
        if (amountText != null) {
            amountText.setText(text);
        }
    }
}
