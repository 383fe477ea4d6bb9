/*
 * Sends the wallet input's full text to the UPI view model after every edit; the before-change and
 * on-change callbacks are empty.
 */
package com.payu.ui.view.fragments;

import android.text.Editable;
import android.text.TextWatcher;

import com.payu.ui.viewmodel.UpiViewModel;

import org.jetbrains.annotations.Nullable;

public final class SearchTextWatcher implements TextWatcher {
    public final WalletFragment fragment;

    public SearchTextWatcher(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    public void beforeTextChanged(@Nullable CharSequence charSequence, int start, int count, int after) {
    }

    public void onTextChanged(@Nullable CharSequence charSequence, int start, int before, int count) {
    }

    public void afterTextChanged(@Nullable Editable editable) {
        UpiViewModel viewModel = this.fragment.viewModel;
        if (viewModel != null) {
            // String.valueOf turns a null Editable into the string "null" rather than throwing, so
            // the view model always receives a non-null string.
            viewModel.updateInput(String.valueOf(editable));
        }
    }
}
