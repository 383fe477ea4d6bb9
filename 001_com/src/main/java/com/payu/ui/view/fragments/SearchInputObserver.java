/*
 * Copies each observed string into the net banking fragment's searchSourceText field. The update
 * is skipped while that field is null.
 */
package com.payu.ui.view.fragments;

import android.widget.EditText;

import androidx.lifecycle.Observer;

public final class SearchInputObserver<T> implements Observer<String> {

    public final NetBankingFragment searchFragment;

    public SearchInputObserver(NetBankingFragment netBankingFragment) {
        this.searchFragment = netBankingFragment;
    }

    @Override
    public final void onChanged(String text) {
        EditText editText = this.searchFragment.searchSourceText;
        if (editText != null) {
            editText.setText(text);
        }
    }
}
