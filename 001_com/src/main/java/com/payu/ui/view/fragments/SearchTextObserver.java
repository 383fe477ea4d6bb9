/*
 * Copies each observed string into the wallet fragment's phoneEditText.
 */
package com.payu.ui.view.fragments;

import android.widget.EditText;

import androidx.lifecycle.Observer;

public final class SearchTextObserver<T> implements Observer<String> {

    public final WalletFragment fragment;

    public SearchTextObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    @Override
    public final void onChanged(String text) {
        EditText editText = this.fragment.phoneEditText;
        if (editText != null) {
            editText.setText(text);
        }
        EditText editText2 = this.fragment.phoneEditText;
        if (editText2 != null) {
            // Places the cursor after the last character of the text just set, so typing continues
            // at the end.
            editText2.setSelection(text.length());
        }
    }
}
