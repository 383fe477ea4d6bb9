/*
 * Pushes each emitted string into the wallet fragment's phone field and then moves the cursor to
 * the end of that text.
 */
package com.payu.ui.view.fragments;

import android.widget.EditText;

import androidx.lifecycle.Observer;

public final class InputTextObserver<T> implements Observer<String> {
    public final WalletFragment fragment;

    public InputTextObserver(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    public final void onChanged(String text) {
        EditText editText = this.fragment.phoneEditText;
        if (editText != null) {
            editText.setText(text);
        }
        EditText editText2 = this.fragment.phoneEditText;
        if (editText2 != null) {
            // Expects non-null text; for example, "98" places the cursor at index 2, after the
            // last digit.
            editText2.setSelection(text.length());
        }
    }
}
