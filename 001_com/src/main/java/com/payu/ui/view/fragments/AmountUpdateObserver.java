package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.ui.viewmodel.CheckoutViewModel;

/**
 * On each new value, asks the shared checkout view model to apply charges.
 */
public final class AmountUpdateObserver<T> implements Observer<Double> {

    public final AddCardFragment fragment;

    public AmountUpdateObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Double d) {
        Double d3 = d;
        CheckoutViewModel sharedViewModel = this.fragment.sharedViewModel;
        if (sharedViewModel != null) {
            // Uses the total last stored by AmountValueObserver, which may still be null.
            sharedViewModel.applyCharges(this.fragment.totalAmount, d3);
        }
    }
}
