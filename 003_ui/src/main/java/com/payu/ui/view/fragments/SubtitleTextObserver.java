/*
 * Copies each emitted string into the wallet fragment's wallet name view and skips the update
 * while that view reference is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class SubtitleTextObserver<T> implements Observer<String> {
    public final WalletFragment fragment;

    public SubtitleTextObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    public final void onChanged(String text) {
        TextView textView = this.fragment.walletNameView;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
