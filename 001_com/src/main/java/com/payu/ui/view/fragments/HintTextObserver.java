package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

/**
 * Writes each observed string into the wallet fragment's phone number label, if present.
 */
public final class HintTextObserver<T> implements Observer<String> {

    public final WalletFragment cardFormFragment;

    public HintTextObserver(WalletFragment walletFragment) {
        this.cardFormFragment = walletFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.cardFormFragment.phoneNumberLabel;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
