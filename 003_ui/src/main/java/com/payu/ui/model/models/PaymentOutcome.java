/*
 * Names the three ends a payment can reach: success, failure and cancellation.
 */
package com.payu.ui.model.models;

public enum PaymentOutcome {
    SUCCESS,
    FAILED,
    CANCELLED
}
