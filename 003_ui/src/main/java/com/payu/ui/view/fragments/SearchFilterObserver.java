/*
 * Passes each emitted query to the filter of the net banking fragment's adapter through
 * getFilter().filter; nothing happens while the adapter is null.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.ui.model.adapters.NetBankingAdapter;

public final class SearchFilterObserver<T> implements Observer<String> {
    public final NetBankingFragment fragment;

    public SearchFilterObserver(NetBankingFragment netBankingFragment) {
        this.fragment = netBankingFragment;
    }

    public final void onChanged(String query) {
        // The adapter field is read on each emission, so a query that arrives after the adapter is
        // created is applied to it.
        if (this.fragment.netBankingAdapter != null) {
            NetBankingAdapter optionsAdapter = this.fragment.netBankingAdapter;
            optionsAdapter.getFilter().filter(query);
            return;
        }
        if (this.fragment.netBankingAdapter == null) {
            return;
        }
        NetBankingAdapter bankAdapter = this.fragment.netBankingAdapter;
        bankAdapter.getFilter().filter(query);
    }
}
