package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

/**
 * Stores the latest additional charge, null included, for the charge calculation in
 * AmountUpdateObserver.
 */
public final class AmountValueObserver implements Observer<Double> {

    public final AddCardFragment fragment;

    public AmountValueObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(Double additionalCharge) {
        this.fragment.additionalCharge = additionalCharge;
    }
}
