/*
 * Copies each emitted string into the wallet fragment's footer wallet name view and skips the
 * update while that view reference is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class FooterTextObserver<T> implements Observer<String> {
    public final WalletFragment fragment;

    public FooterTextObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    public final void onChanged(String text) {
        TextView textView = this.fragment.footerWalletNameView;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
