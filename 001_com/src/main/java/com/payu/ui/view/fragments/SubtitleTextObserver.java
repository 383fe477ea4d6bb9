/*
 * Copies each observed string into the wallet fragment's footerWalletNameView. The update is
 * skipped while that view is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class SubtitleTextObserver<T> implements Observer<String> {

    public final WalletFragment fragment;

    public SubtitleTextObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.footerWalletNameView;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
