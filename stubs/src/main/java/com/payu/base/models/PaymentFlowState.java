// Stand-in for the base SDK's PaymentFlowState (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** The step of a payment flow. */
public class PaymentFlowState implements Serializable {
    private PaymentState paymentState;

    public PaymentFlowState() {
    }

    public PaymentState getPaymentState() { return paymentState; }
    public void setPaymentState(PaymentState paymentState) { this.paymentState = paymentState; }
}
