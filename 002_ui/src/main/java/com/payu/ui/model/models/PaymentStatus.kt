/*
 * Enum of three payment outcomes; no other status value exists.
 */
package com.payu.ui.model.models

enum class PaymentStatus{
    SUCCESS,
    FAILED,
    CANCELLED
}
