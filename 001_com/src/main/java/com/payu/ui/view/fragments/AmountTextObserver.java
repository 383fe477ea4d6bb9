/*
 * Copies each observed string into the wallet fragment's verifiedTextView, so that label follows
 * the LiveData. The update is skipped while the view is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class AmountTextObserver<T> implements Observer<String> {

    public final WalletFragment fragment;

    public AmountTextObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.verifiedTextView;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
