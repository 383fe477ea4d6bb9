/*
 * Routes lookup API callbacks to a PaymentViewModel: errors are tracked with its application,
 * progress changes set its progressVisible value, and the "called" notice is ignored.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.models.ErrorResponse
import com.payu.ui.model.utils.CheckoutEventTracker

internal class LookupApiListenerAdapter(val paymentViewModel: PaymentViewModel) : OnLookupApiListener {
    override fun onLookupApiCalled() = Unit

    override fun onError(errorResponse: ErrorResponse) = CheckoutEventTracker.trackError(paymentViewModel.getApplication(), errorResponse.errorMessage)

    override fun showProgressDialog(isShowProgress: Boolean) {
        paymentViewModel.progressVisible.value = isShowProgress
    }

}
