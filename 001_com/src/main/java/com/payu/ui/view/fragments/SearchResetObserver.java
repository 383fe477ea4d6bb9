/*
 * On each Boolean update, of any value including null, asks the net banking fragment to recompute
 * its search button margin.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

public final class SearchResetObserver<T> implements Observer<Boolean> {

    public final NetBankingFragment searchFragment;

    public SearchResetObserver(NetBankingFragment netBankingFragment) {
        this.searchFragment = netBankingFragment;
    }

    @Override
    public final void onChanged(Boolean bool) {
        this.searchFragment.adjustSearchButtonMargin();
    }
}
