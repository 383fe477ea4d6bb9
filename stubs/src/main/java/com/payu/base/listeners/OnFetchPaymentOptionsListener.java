// Stand-in for the base SDK's OnFetchPaymentOptionsListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.PaymentMode;

import java.util.ArrayList;

/** Receives the payment modes of this payment. Every method has an empty default body: implementers override only what they use. */
public interface OnFetchPaymentOptionsListener extends BaseApiListener {
    default void onQuickOptionsFetched(ArrayList<PaymentMode> quickOptions, boolean shouldAuthenticate) {
    }

    default void onMoreOptionsFetched(ArrayList<PaymentMode> paymentModes) {
    }
}
