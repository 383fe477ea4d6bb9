package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class VisibilityTextObserver<T> implements Observer<String> {
    public final PaymentOptionsFragment fragment;

    public VisibilityTextObserver(PaymentOptionsFragment paymentOptionsFragment) {
        this.fragment = paymentOptionsFragment;
    }

    public final void onChanged(String text) {
        // The title is made visible before its text is set, so any update reveals it, even an
        // empty string.
        TextView access$getSiSummaryTitle = this.fragment.getSiSummaryTitle();
        if (access$getSiSummaryTitle != null) {
            access$getSiSummaryTitle.setVisibility(0);
        }
        TextView access$getSiSummaryTitle2 = this.fragment.getSiSummaryTitle();
        if (access$getSiSummaryTitle2 != null) {
            access$getSiSummaryTitle2.setText(text);
        }
    }
}
