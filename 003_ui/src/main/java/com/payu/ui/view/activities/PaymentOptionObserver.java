/*
 * For each non-null PaymentOption, first records it as the activity's selected option and then
 * binds it into the activity's content view; nulls are skipped.
 */
package com.payu.ui.view.activities;

import androidx.lifecycle.Observer;

import com.payu.base.models.PaymentOption;

public final class PaymentOptionObserver<T> implements Observer<PaymentOption> {
    public final CheckoutActivity activity;

    public PaymentOptionObserver(CheckoutActivity checkoutActivity) {
        this.activity = checkoutActivity;
    }

    public final void onChanged(PaymentOption paymentOption) {
        if (paymentOption != null) {
            // Stored before binding, so the selection is already updated when bindPaymentOption
            // runs.
            this.activity.setSelectedPaymentOption(paymentOption);
            this.activity.bindPaymentOption(paymentOption, this.activity.contentView);
        }
    }
}
