/*
 * Bridges API-layer callbacks to the UI: progress toggles go to progressState. Errors mark the
 * transaction done, reset the shared API layer, log an analytics event and forward the error to
 * the checkout listener.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseApiListener
import com.payu.base.models.ErrorResponse
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType

class ApiViewModel(application: Application) : BasePaymentViewModel(application), BaseApiListener {

    val apiState = MutableLiveData<Any>()

    val apiEvent = MutableLiveData<Any>()

    override fun showProgressDialog(isShown: Boolean) { progressState.value = isShown }

    override fun onError(errorResponse: ErrorResponse) {
        // postValue lets this be called off the main thread.
        transactionDone.postValue(true)
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(application, CPCallbackType.Error)
        SdkUiInitializer.checkoutProListener?.onError(errorResponse)
    }
}
