package com.payu.ui.view.fragments;

import androidx.lifecycle.Observer;

import com.payu.base.models.BaseApiLayer;
import com.payu.ui.SdkUiInitializer;
import com.payu.ui.viewmodel.CheckoutViewModel2;
import com.payu.ui.viewmodel.EmiViewModel;

import kotlin.Pair;
import kotlin.text.StringsKt;

/**
 * On each new value, asks the shared checkout view model to apply charges.
 */
public final class AmountUpdateObserver implements Observer<Pair<Double, Double>> {

    public final AddCardFragment fragment;

    public AmountUpdateObserver(AddCardFragment addCardFragment) {
        this.fragment = addCardFragment;
    }

    @Override
    public final void onChanged(Pair<Double, Double> gst) {
        CheckoutViewModel2 sharedViewModel = this.fragment.sharedViewModel;
        if (sharedViewModel != null) {
            // Uses the charge last stored by AmountValueObserver, which may still be null, with
            // its GST as (percentage, flat amount), on the selected EMI tenure's amount or else
            // the order amount.
            BaseApiLayer apiLayer = SdkUiInitializer.INSTANCE.getApiLayer();
            EmiViewModel viewModel = this.fragment.viewModel;
            Double amount = viewModel != null && viewModel.getEmiSelected() ? viewModel.getEmiAmountValue().getValue()
                    : apiLayer == null ? null : StringsKt.toDoubleOrNull(apiLayer.getPayUPaymentParams().getAmount());
            sharedViewModel.updateAmounts(amount, this.fragment.additionalCharge, gst.getSecond(), gst.getFirst(), false, null, null, false, false);
        }
    }
}
