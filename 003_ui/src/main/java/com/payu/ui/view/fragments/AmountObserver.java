package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.ui.viewmodel.PaymentViewModel;

/**
 * Forwards each emitted amount, including null, to the activity view model. Nothing happens while
 * that view model is null.
 */
public final class AmountObserver<T> implements Observer<Double> {

    public final AddCardFragment fragment;

    public AmountObserver(AddCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.lifecycle.Observer
    public final void onChanged(Double d) {
        Double amount = d;
        PaymentViewModel paymentViewModel = this.fragment.activityViewModel;
        if (paymentViewModel != null) {
            paymentViewModel.updateAmount(amount);
        }
    }
}
