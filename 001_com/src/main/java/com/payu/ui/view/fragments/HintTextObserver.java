/*
 * Copies each observed string into the wallet fragment's phoneNumberLabel view. The update is
 * skipped while that view is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class HintTextObserver<T> implements Observer<String> {

    public final WalletFragment fragment;

    public HintTextObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.phoneNumberLabel;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
