package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

/**
 * Writes each observed string into the wallet fragment's verified text view, if present.
 */
public final class AmountTextObserver<T> implements Observer<String> {

    public final WalletFragment cardFormFragment;

    public AmountTextObserver(WalletFragment walletFragment) {
        this.cardFormFragment = walletFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.cardFormFragment.verifiedTextView;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
