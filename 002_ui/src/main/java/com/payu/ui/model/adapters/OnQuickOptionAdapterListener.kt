/*
 * Callbacks from a quick option list: validate an offer for a chosen option, show or hide the
 * offer view, pay, or report a click on other options.
 */
package com.payu.ui.model.adapters

import com.payu.base.models.PaymentOption
import com.payu.ui.model.listeners.ValidateOfferResultListener

interface OnQuickOptionAdapterListener {
    fun validate(
        paymentOptionSelected: PaymentOption,
        validateOfferResultListener: ValidateOfferResultListener
    )

    fun showOfferView(isShow: Boolean)
    fun makePayment(paymentOption: PaymentOption, index: Int)
    fun otherOptionClicked()
}
