package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

/**
 * Stores the latest amount, null included, for the charge calculation in AmountUpdateObserver.
 */
public final class AmountValueObserver implements Observer<Double> {

    public final AddCardFragment fragment;

    public AmountValueObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(Double totalAmount) {
        this.fragment.totalAmount = totalAmount;
    }
}
