/*
 * Feeds the search view's text into the net banking view model through the same
 * onSearchTextChanged call, both on each text change and on submit; both callbacks do nothing
 * without a view model.
 */
package com.payu.ui.view.fragments;

import androidx.appcompat.widget.SearchView;

import com.payu.ui.viewmodel.PaymentOptionsViewModel;

import org.jetbrains.annotations.Nullable;

public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final NetBankingFragment fragment;

    public SearchQueryListener(NetBankingFragment netBankingFragment) {
        this.fragment = netBankingFragment;
    }

    /**
     * Returning false lets the search view carry out its default submit action after the view
     * model has been told.
     */
    public boolean onQueryTextSubmit(@Nullable String query) {
        PaymentOptionsViewModel viewModel = this.fragment.netBankingViewModel;
        if (viewModel == null) {
            return false;
        }
        viewModel.onSearchTextChanged(query);
        return false;
    }

    /**
     * Returning false lets the search view carry out its default reaction to the change, such as
     * showing suggestions.
     */
    public boolean onQueryTextChange(@Nullable String query) {
        PaymentOptionsViewModel viewModel = this.fragment.netBankingViewModel;
        if (viewModel == null) {
            return false;
        }
        viewModel.onSearchTextChanged(query);
        return false;
    }
}
