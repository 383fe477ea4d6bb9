package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.ui.model.adapters.OffersAdapter;
import com.payu.ui.model.adapters.PaymentOptionsAdapter;

public final class SearchFilterObserver<T> implements Observer<String> {
    public final NetBankingFragment fragment;

    public SearchFilterObserver(NetBankingFragment netBankingFragment) {
        this.fragment = netBankingFragment;
    }

    public final void onChanged(String str) {
        // The options adapter takes priority; the bank adapter is filtered only when no options
        // adapter is set, and neither is filtered when both are null.
        if (this.fragment.optionsAdapter != null) {
            PaymentOptionsAdapter optionsAdapter = this.fragment.optionsAdapter;
            optionsAdapter.getFilter().filter(str);
            return;
        }
        if (this.fragment.bankAdapter == null) {
            return;
        }
        OffersAdapter bankAdapter = this.fragment.bankAdapter;
        bankAdapter.getFilter().filter(str);
    }
}
