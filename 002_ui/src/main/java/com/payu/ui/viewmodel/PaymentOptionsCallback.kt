package com.payu.ui.viewmodel

import com.payu.base.models.PaymentMode

/**
 * Callback for the payment options fetch that starts quick pay. The quick pay sheet is built from
 * the quick pay options (QuickPayHandler), and CheckoutActivity fetches the payment options again
 * for its own screen, so the list is not kept here.
 */
internal object PaymentOptionsCallback : Function1<ArrayList<PaymentMode>?, Unit> {
    override fun invoke(paymentModes: ArrayList<PaymentMode>?) {
    }
}
