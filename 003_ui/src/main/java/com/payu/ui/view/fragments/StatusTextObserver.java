package com.payu.ui.view.fragments;

import com.payu.ui.model.adapters.NetBankingAdapter;

import androidx.lifecycle.Observer;

public final class StatusTextObserver<T> implements Observer<String> {
    public final NetBankingFragment fragment;

    public StatusTextObserver(NetBankingFragment netBankingFragment) {
        this.fragment = netBankingFragment;
    }

    public final void onChanged(String text) {
        // Status text goes into the all-banks label; skipped while the adapter is null.
        NetBankingAdapter adapter = this.fragment.netBankingAdapter;
        if (adapter != null) {
            adapter.setAllBanksText(text);
        }
    }
}
