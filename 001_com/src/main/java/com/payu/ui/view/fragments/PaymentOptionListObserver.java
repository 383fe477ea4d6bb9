/*
 * Replaces the add card fragment's emiList with each observed list. The reference is stored as is,
 * null included, so the fragment shares the list object that was emitted.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.base.models.PaymentOption;

import java.util.ArrayList;

public final class PaymentOptionListObserver implements Observer<ArrayList<PaymentOption>> {

    public final AddCardFragment fragment;

    public PaymentOptionListObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(ArrayList<PaymentOption> arrayList) {
        this.fragment.emiList = arrayList;
    }
}
