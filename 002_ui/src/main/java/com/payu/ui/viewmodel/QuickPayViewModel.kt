/*
 * Reacts to quick-pay API callbacks by toggling the progress dialog, forwarding errors to the
 * checkout listener and resetting the API layer, and storing a valid offer globally in
 * InternalConfig for later payment submission.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseApiListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.SelectedOfferInfo
import com.payu.ui.SdkUiInitializer

open class QuickPayViewModel(
    application: Application
) : BaseViewModel(application), BaseApiListener {

    val quickPayOptions = MutableLiveData<ArrayList<PaymentMode>?>()
    val fallbackEvent = MutableLiveData<Event<Boolean>>()

    override fun showProgressDialog(show: Boolean) {
        progressDialogVisible.value = show
    }

    override fun onError(errorResponse: ErrorResponse) {
        // postValue allows this callback to arrive off the main thread.
        offerInfoLiveData.postValue(true)
        SdkUiInitializer.checkoutProListener?.onError(errorResponse)
        SdkUiInitializer.apiLayer?.reset()
    }

    override fun onValidateOfferResponse(selectedOfferInfo: SelectedOfferInfo?) {
        progressDialogVisible.value = false
        // Only a valid offer replaces InternalConfig.selectedOfferInfo; an invalid or null one
        // leaves the previous offer in place.
        if (selectedOfferInfo != null && selectedOfferInfo.isValid) {
            InternalConfig.selectedOfferInfo = selectedOfferInfo
            offerApplied.value = Event(true)
        }
        // Quick-pay options are cleared whether or not the offer was applied.
        quickPayOptions.value = null
    }
}
