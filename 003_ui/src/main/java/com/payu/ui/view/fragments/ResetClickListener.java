/*
 * On click, returns the net banking view model to a starting state: walletLoading and
 * filterChanged become false, filtersEnabled and noResults become true, and paymentStatus becomes
 * -1.
 */
package com.payu.ui.view.fragments;

import android.view.View;

import com.payu.ui.viewmodel.PaymentOptionsViewModel;

public final class ResetClickListener implements View.OnClickListener {
    public final NetBankingFragment fragment;

    public ResetClickListener(NetBankingFragment netBankingFragment) {
        this.fragment = netBankingFragment;
    }

    public final void onClick(View view) {
        PaymentOptionsViewModel viewModel = this.fragment.netBankingViewModel;
        // The whole reset is skipped when the fragment has no view model yet.
        if (viewModel != null) {
            viewModel.walletLoading.setValue(false);
            viewModel.filterChanged.setValue(false);
            viewModel.filtersEnabled.setValue(true);
            viewModel.paymentStatus.setValue(-1);
            viewModel.noResults.setValue(true);
        }
    }
}
