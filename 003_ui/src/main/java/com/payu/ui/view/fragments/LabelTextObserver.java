/*
 * Sets each emitted string as the wallet fragment's phone number label and leaves the label
 * unchanged while its reference is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class LabelTextObserver<T> implements Observer<String> {
    public final WalletFragment fragment;

    public LabelTextObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    public final void onChanged(String text) {
        TextView textView = this.fragment.phoneNumberLabel;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
