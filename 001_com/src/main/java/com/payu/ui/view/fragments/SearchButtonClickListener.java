/*
 * Click handler that opens the net banking search. It records a search event on the fragment, then
 * moves the view model's visibility flags from the search icon to the search view.
 */
package com.payu.ui.view.fragments;

import android.view.View;

import com.payu.ui.viewmodel.PaymentOptionsViewModel;

public final class SearchButtonClickListener implements View.OnClickListener {

    public final NetBankingFragment searchFragment;

    public SearchButtonClickListener(NetBankingFragment netBankingFragment) {
        this.searchFragment = netBankingFragment;
    }

    public final void onClick(View view) {
        // The event is tracked even when the view model is null and the rest is skipped.
        NetBankingFragment.trackSearch(this.searchFragment, "Search");
        PaymentOptionsViewModel paymentOptionsViewModel = this.searchFragment.netBankingViewModel;
        if (paymentOptionsViewModel != null) {
            // One pair of Boolean values serves all the flags: both icons are hidden, and the
            // search view is shown and focused.
            Boolean hidden = Boolean.FALSE;
            paymentOptionsViewModel.searchIconVisible.setValue(hidden);
            paymentOptionsViewModel.clearIconVisible.setValue(hidden);
            Boolean shown = Boolean.TRUE;
            paymentOptionsViewModel.searchViewVisible.setValue(shown);
            // Sets selectedPosition to -1, outside any list index, before focus is requested.
            paymentOptionsViewModel.selectedPosition.setValue(-1);
            paymentOptionsViewModel.searchFocused.setValue(shown);
        }
    }
}
