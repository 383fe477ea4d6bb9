/*
 * Callback that validates a payment option and reports through a result listener.
 */
package com.payu.ui.model.listeners

import com.payu.base.models.PaymentOption

interface BottomSheetValidateApiListener {
    fun validate(paymentOption: PaymentOption?,bsResultListener: BottomSheetValidateResultListener)
}
