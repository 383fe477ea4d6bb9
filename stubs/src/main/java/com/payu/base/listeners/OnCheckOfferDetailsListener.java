// Stand-in for the base SDK's OnCheckOfferDetailsListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.PaymentMode;

/** Receives the offers of a payment option. Every method has an empty default body: implementers override only what they use. */
public interface OnCheckOfferDetailsListener extends BaseApiListener {
    default void onOfferDetailsReceived(PaymentMode paymentMode) {
    }
}
