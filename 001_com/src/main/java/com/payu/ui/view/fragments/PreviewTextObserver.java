/*
 * Copies each observed string into the net banking details fragment's tvAccountNumberLabel view.
 * The update is skipped while that view is null.
 */
package com.payu.ui.view.fragments;

import android.widget.TextView;

import androidx.lifecycle.Observer;

public final class PreviewTextObserver<T> implements Observer<String> {

    public final NetBankingDetailsFragment fragment;

    public PreviewTextObserver(NetBankingDetailsFragment netBankingDetailsFragment) {
        this.fragment = netBankingDetailsFragment;
    }

    @Override
    public final void onChanged(String text) {
        TextView textView = this.fragment.tvAccountNumberLabel;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
