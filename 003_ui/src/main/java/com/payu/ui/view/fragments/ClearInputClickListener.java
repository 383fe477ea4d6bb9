/*
 * On click, sets the net banking view model's title text to empty, emptyVisible to true and
 * filterChanged to false; nothing happens while the fragment has no view model.
 */
package com.payu.ui.view.fragments;

import android.view.View;

import com.payu.ui.viewmodel.PaymentOptionsViewModel;

public final class ClearInputClickListener implements View.OnClickListener {
    public final NetBankingFragment fragment;

    public ClearInputClickListener(NetBankingFragment netBankingFragment) {
        this.fragment = netBankingFragment;
    }

    public final void onClick(View view) {
        PaymentOptionsViewModel viewModel = this.fragment.netBankingViewModel;
        if (viewModel != null) {
            viewModel.titleText.setValue("");
            viewModel.emptyVisible.setValue(true);
            viewModel.filterChanged.setValue(false);
        }
    }
}
