// Stand-in for the base SDK's OnEmiDetailsListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.PaymentOption;

import java.util.ArrayList;

/** Receives the EMI options. Every method has an empty default body: implementers override only what they use. */
public interface OnEmiDetailsListener extends BaseApiListener {
    default void emiDetailsReceived(ArrayList<PaymentOption> emiList) {
    }
}
