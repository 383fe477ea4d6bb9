/*
 * Pushes each observed amount into the fragment's shared checkout view model, together with the
 * order amount held by the SDK's API layer.
 */
package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.base.models.BaseApiLayer;
import com.payu.ui.SdkUiInitializer;
import com.payu.ui.viewmodel.CheckoutViewModel2;

import kotlin.text.StringsKt;

public final class AmountObserver<T> implements Observer<Double> {

    public final AddCardFragment fragment;

    public AmountObserver(AddCardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Double amount) {
        CheckoutViewModel2 sharedViewModel = this.fragment.sharedViewModel;
        if (sharedViewModel != null) {
            BaseApiLayer apiLayer = SdkUiInitializer.INSTANCE.getApiLayer();
            // The order amount is parsed from the payment params string, so a missing API layer or
            // a non-numeric amount string gives null instead.
            Double orderAmount = apiLayer == null ? null : StringsKt.toDoubleOrNull(apiLayer.getPayUPaymentParams().getAmount());
            sharedViewModel.updateAmounts(orderAmount, amount, null, null, false, null, null, false, false);
        }
    }
}
