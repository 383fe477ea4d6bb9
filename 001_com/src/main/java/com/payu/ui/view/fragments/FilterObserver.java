/*
 * Forwards each observed search query to the net banking adapter's filter, so the bank list
 * narrows as the query changes.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.ui.model.adapters.NetBankingAdapter;

public final class FilterObserver<T> implements Observer<String> {

    public final NetBankingFragment searchFragment;

    public FilterObserver(NetBankingFragment netBankingFragment) {
        this.searchFragment = netBankingFragment;
    }

    public final void onChanged(String query) {
        NetBankingFragment netBankingFragment = this.searchFragment;
        // A null adapter, as before the list is set up, drops the query without filtering.
        NetBankingAdapter adapter = netBankingFragment.netBankingAdapter;
        if (adapter != null) {
            // Filter.filter does its filtering asynchronously and then publishes the results to
            // the adapter.
            adapter.getFilter().filter(query);
            return;
        }
        NetBankingAdapter otherOptionsAdapter = netBankingFragment.netBankingAdapter;
        if (otherOptionsAdapter != null) {
            otherOptionsAdapter.getFilter().filter(query);
        }
    }
}
