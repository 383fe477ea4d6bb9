/*
 * Callbacks from a bank list adapter to its host: selecting or deselecting top and other items,
 * offer validation with a callback result, snackbar messages, EMI selection, offer removal,
 * activity and focus checks, and a fetchCf request.
 */
package com.payu.ui.model.listeners

import android.view.View
import com.payu.base.models.PaymentOption

interface OnBankAdapterListener {

    fun itemSelected(paymentOption: PaymentOption, isOfferValid: Boolean = false, isTopItem: Boolean)
    fun itemUnSelected(isTopItem: Boolean)
    fun validateOffer(paymentOption: PaymentOption, validateOfferResultListener: ValidateOfferResultListener)
    fun showSnackBar(message: String?,icon: Int?, bgColor: Int? = null)
    fun emiSelected(paymentOption: PaymentOption, isForcedPayment: Boolean)
     fun removeOffer()
    fun isActivityAlive(): Boolean
    fun getCurrentFocus(): View?
    fun clearFocus(endAction: (() -> Unit)?)
    fun fetchCf(paymentOption: PaymentOption?)
}
