/*
 * Callbacks from an other-payment-options adapter to its host: choosing a mode or option, offer
 * validation and its not-available snackbar, and header amount updates.
 */
package com.payu.ui.model.listeners

import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption

interface OnOtherPaymentOptionsAdapterListener {

    fun setSelectedPaymentMode(paymentMode: PaymentMode)
    fun updateSelectedPaymentOption(paymentOption: PaymentOption)
    fun otherOptionSelected(paymentMode: PaymentMode)
    fun validateOffer()
    fun showOfferNotAvailableSnackBar()
    fun updateHeaderAmount(paymentOption: PaymentOption, resetAmount : Boolean = false)

}
