// Stand-in for the base SDK's PaymentVerificationListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.ErrorResponse;

/** Receives the state of a payment. Every method has an empty default body: implementers override only what they use. */
public interface PaymentVerificationListener extends BaseApiListener {
    default void onPaymentVerificationSuccess(Object response) {
    }

    default void onPaymentVerificationFailed(Object response) {
    }

    default void onPaymentVerificationPending(ErrorResponse errorResponse) {
    }
}
