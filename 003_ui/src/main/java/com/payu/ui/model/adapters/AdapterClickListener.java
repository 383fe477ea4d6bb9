/*
 * Forwards each click on the view it is attached to into the payment options adapter's
 * handleClick, without passing the clicked view along.
 */
package com.payu.ui.model.adapters;

import android.view.View;

public final class AdapterClickListener implements View.OnClickListener {
    public final PaymentOptionsAdapter adapter;

    public AdapterClickListener(PaymentOptionsAdapter paymentOptionsAdapter) {
        this.adapter = paymentOptionsAdapter;
    }

    public final void onClick(View view) {
        this.adapter.handleClick();
    }
}
