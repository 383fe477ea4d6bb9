/*
 * For each emitted string, makes the payment options fragment's SI summary title visible and then
 * sets it to that text; the getter is called twice, and each result is checked for null.
 */
package com.payu.ui.view.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class VisibilityTextObserver<T> implements Observer<String> {
    public final PaymentOptionsFragment fragment;

    public VisibilityTextObserver(PaymentOptionsFragment paymentOptionsFragment) {
        this.fragment = paymentOptionsFragment;
    }

    public final void onChanged(String text) {
        TextView siSummaryTitle = this.fragment.getSiSummaryTitle();
        if (siSummaryTitle != null) {
            // Made visible before the text is set, and never hidden here, so the title stays shown
            // even when the value is empty.
            siSummaryTitle.setVisibility(View.VISIBLE);
        }
        TextView siSummaryTitle2 = this.fragment.getSiSummaryTitle();
        if (siSummaryTitle2 != null) {
            siSummaryTitle2.setText(text);
        }
    }
}
