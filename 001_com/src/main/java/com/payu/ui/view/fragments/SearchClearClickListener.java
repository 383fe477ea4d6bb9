/*
 * Click handler that clears the net banking search. After tracking the event, it empties the
 * query, flags the clear and hides the clear icon through the view model.
 */
package com.payu.ui.view.fragments;

import android.view.View;

import com.payu.ui.viewmodel.PaymentOptionsViewModel;

public final class SearchClearClickListener implements View.OnClickListener {

    public final NetBankingFragment searchFragment;

    public SearchClearClickListener(NetBankingFragment netBankingFragment) {
        this.searchFragment = netBankingFragment;
    }

    public final void onClick(View view) {
        // Tracking comes before the view model check, so the event is recorded even when the view
        // model is null.
        NetBankingFragment.trackSearch(this.searchFragment, "Search Cleared");
        PaymentOptionsViewModel paymentOptionsViewModel = this.searchFragment.netBankingViewModel;
        if (paymentOptionsViewModel != null) {
            paymentOptionsViewModel.searchQuery.setValue("");
            paymentOptionsViewModel.searchCleared.setValue(Boolean.TRUE);
            paymentOptionsViewModel.clearIconVisible.setValue(Boolean.FALSE);
        }
    }
}
