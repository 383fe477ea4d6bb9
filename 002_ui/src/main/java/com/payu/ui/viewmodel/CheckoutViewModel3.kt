/*
 * Exposes quick pay options and a fallback event, and acts as the API listener for the requests it
 * makes.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseApiListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType

internal class CheckoutViewModel3(application: Application) : BaseViewModel(application), BaseApiListener {

    /**
     * QuickPayHandler posts true here when no quick pay option qualifies or quick pay is switched
     * off.
     */
    val quickPayFallback = MutableLiveData<Event<Boolean>>()
    val quickPayOptions = MutableLiveData<ArrayList<PaymentMode>>()

    /**
     * On an API error it signals offerInfoLiveData with postValue, resets the shared API layer,
     * logs the error callback and forwards the error to the checkout listener.
     */
    override fun onError(errorResponse: ErrorResponse) {
        offerInfoLiveData.postValue(true)
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(application, CPCallbackType.Error)
        SdkUiInitializer.checkoutProListener?.onError(errorResponse)
    }

    /**
     * Show or hide the progress dialog
     *
     * @param show true or false
     */
    override fun showProgressDialog(show: Boolean) {
        // Progress visibility is reported through progressDialogVisible.
        progressDialogVisible.value = show
    }
}
