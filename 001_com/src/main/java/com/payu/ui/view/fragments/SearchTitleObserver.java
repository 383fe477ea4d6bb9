/*
 * Passes each observed string to the net banking adapter as its all banks text. Nothing happens
 * while the adapter is null.
 */
package com.payu.ui.view.fragments;

import com.payu.ui.model.adapters.NetBankingAdapter;

import androidx.lifecycle.Observer;

public final class SearchTitleObserver<T> implements Observer<String> {

    public final NetBankingFragment searchFragment;

    public SearchTitleObserver(NetBankingFragment netBankingFragment) {
        this.searchFragment = netBankingFragment;
    }

    @Override
    public final void onChanged(String text) {
        NetBankingAdapter adapter = this.searchFragment.netBankingAdapter;
        if (adapter != null) {
            adapter.setAllBanksText(text);
        }
    }
}
