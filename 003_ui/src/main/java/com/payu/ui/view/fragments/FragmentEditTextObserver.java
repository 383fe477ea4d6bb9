/*
 * Copies each observed string, passed through unchanged, into the net banking fragment's edit text
 * field; updates are dropped while that field reference is null.
 */
package com.payu.ui.view.fragments;

import android.widget.EditText;

import androidx.lifecycle.Observer;

public final class FragmentEditTextObserver<T> implements Observer<String> {

    public final NetBankingFragment fragment;

    public FragmentEditTextObserver(NetBankingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(String text) {
        EditText editText = this.fragment.editText;
        if (editText != null) {
            editText.setText(text);
        }
    }
}
