/*
 * Writes each emitted string into the add-card fragment's card number label and skips the update
 * while that label reference is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class ResultTextObserver<T> implements Observer<String> {
    public final AddCardFragment fragment;

    public ResultTextObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    public final void onChanged(String text) {
        TextView textView = this.fragment.cardNumberLabel;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
