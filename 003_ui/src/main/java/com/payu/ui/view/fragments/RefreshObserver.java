/*
 * On every Boolean emission, whether true, false or null, recomputes the net banking fragment's
 * search button margin; the value itself is never read.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

public final class RefreshObserver<T> implements Observer<Boolean> {
    public final NetBankingFragment fragment;

    public RefreshObserver(NetBankingFragment netBankingFragment) {
        this.fragment = netBankingFragment;
    }

    public final void onChanged(Boolean bool) {
        NetBankingFragment.adjustSearchButtonMargin(this.fragment);
    }
}
