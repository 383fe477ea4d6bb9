package com.payu.ui.view.fragments;

import android.widget.EditText;

import androidx.lifecycle.Observer;

/**
 * Puts the observed text into the wallet fragment's phone field.
 */
public final class SearchTextObserver<T> implements Observer<String> {

    public final WalletFragment cardFormFragment;

    public SearchTextObserver(WalletFragment walletFragment) {
        this.cardFormFragment = walletFragment;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(String str) {
        String str2 = str;
        EditText editText = this.cardFormFragment.phoneEditText;
        if (editText != null) {
            editText.setText(str2);
        }
        EditText editText2 = this.cardFormFragment.phoneEditText;
        if (editText2 != null) {
            // Moves the caret to the end of the text just set, so typing continues after it.
            editText2.setSelection(str2.length());
        }
    }
}
