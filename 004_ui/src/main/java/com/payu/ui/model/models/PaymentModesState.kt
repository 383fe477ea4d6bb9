/*
 * Holds a list of payment modes with an expanded flag, collapsed by default.
 */
package com.payu.ui.model.models

import com.payu.base.models.PaymentMode

class PaymentModesState {
    var paymentModes: ArrayList<PaymentMode>? = null
    var expanded: Boolean = false
}
