/*
 * Text watcher for the wallet fragment's input that passes the field's whole content to the UPI
 * view model after each edit. The before and on change callbacks do nothing.
 */
package com.payu.ui.view.fragments;

import android.text.Editable;
import android.text.TextWatcher;

import com.payu.ui.viewmodel.UpiViewModel;

import org.jetbrains.annotations.Nullable;

public final class CardNumberWatcher implements TextWatcher {

    public final WalletFragment fragment;

    public CardNumberWatcher(WalletFragment walletFragment) {
        this.fragment = walletFragment;
    }

    public final void afterTextChanged(@Nullable Editable editable) {
        UpiViewModel viewModel = this.fragment.viewModel;
        if (viewModel != null) {
            // String.valueOf turns a null Editable into the text "null" rather than passing a null
            // argument.
            viewModel.updateInput(String.valueOf(editable));
        }
    }

    public final void beforeTextChanged(@Nullable CharSequence charSequence, int start, int count, int after) {
    }

    public final void onTextChanged(@Nullable CharSequence charSequence, int start, int before, int count) {
    }
}
