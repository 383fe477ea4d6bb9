/*
 * Query listener for the net banking search view. It sends the current text to the view model both
 * while typing and on submit, through the same onSearchTextChanged call.
 */
package com.payu.ui.view.fragments;

import androidx.appcompat.widget.SearchView;

import com.payu.ui.viewmodel.PaymentOptionsViewModel;

import org.jetbrains.annotations.Nullable;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {

    public final NetBankingFragment searchFragment;

    public SearchQueryListener(NetBankingFragment netBankingFragment) {
        this.searchFragment = netBankingFragment;
    }

    public final boolean onQueryTextSubmit(@Nullable String query) {
        PaymentOptionsViewModel paymentOptionsViewModel = this.searchFragment.netBankingViewModel;
        if (paymentOptionsViewModel != null) {
            paymentOptionsViewModel.onSearchTextChanged(query);
        }
        // Returning false leaves the submit to the SearchView's default handling.
        return false;
    }

    public final boolean onQueryTextChange(@Nullable String query) {
        PaymentOptionsViewModel paymentOptionsViewModel = this.searchFragment.netBankingViewModel;
        if (paymentOptionsViewModel != null) {
            paymentOptionsViewModel.onSearchTextChanged(query);
        }
        // Returning false lets the SearchView perform its default action of showing suggestions,
        // if any are available.
        return false;
    }
}
