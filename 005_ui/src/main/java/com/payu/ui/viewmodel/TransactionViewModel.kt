/*
 * Receives transaction-layer callbacks and turns them into UI state. New fragments are published
 * on fragmentState for navigation, and retry requests emit retryEvent. Each terminal outcome
 * (success, failure, cancel, error) marks the transaction done, resets the shared API layer, logs
 * the matching analytics callback type and forwards the result to the checkout listener.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentModel
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.ViewUtils

class TransactionViewModel(application: Application) : BasePaymentViewModel(application),
    BaseTransactionListener {

    val retryEvent = MutableLiveData<Event<Any>>()

    val cancelState = MutableLiveData<Event<Any>>()

    val errorEvent = MutableLiveData<Event<Any>>()

    val successEvent = MutableLiveData<Event<Any>>()

    /**
     * Null fragments are ignored. Each shown fragment gets the fixed tag "DynamicFragment", and
     * any snackbar is dismissed before the fragment is published.
     */
    override fun loadNextState(fragment: Fragment?) {
        fragment?.let { fmt ->
            val fragmentTag = "DynamicFragment"
            ViewUtils.dismissSnackBar()
            val fragmentModel = FragmentModel()
            fragmentModel.fragment = fmt
            fragmentModel.tag = fragmentTag
            fragmentState.value = fragmentModel
        }
    }

    override fun loadNextState(paymentModel: PaymentModel) {
    }

    /**
     * transactionDone is set before retryEvent, so active observers see completion before the
     * retry request.
     */
    override fun loadRetryPaymentOption() {
        transactionDone.value = true
        retryEvent.value = Event(true)
    }

    override fun onPaymentSuccess(response: Any) {
        transactionDone.value = true
        // The API layer is reset before the listener is called, so merchant code runs after the
        // reset.
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(application, CPCallbackType.Success)
        SdkUiInitializer.checkoutProListener?.onPaymentSuccess(response)
    }

    override fun onPaymentFailure(response: Any) {
        transactionDone.value = true
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(application, CPCallbackType.Failure)
        SdkUiInitializer.checkoutProListener?.onPaymentFailure(response)
    }

    override fun onPaymentCancel() {
        transactionDone.value = true
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(application, CPCallbackType.Cancel)
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(true)
    }

    override fun setWebViewProperties(webView: WebView?, paymentParams: Any?) {
        SdkUiInitializer.checkoutProListener?.setWebViewProperties(webView, paymentParams)
    }

    override fun showProgressDialog(isShown: Boolean) {
    }

    override fun showLoaderScreen(isShown: Boolean) {
    }

    /**
     * Unlike the other outcomes, this uses postValue, so it can be called from a background
     * thread; the done flag then reaches observers asynchronously on the main thread.
     */
    override fun onError(errorResponse: ErrorResponse) {
        transactionDone.postValue(true)
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(application.applicationContext, CPCallbackType.Error)
        SdkUiInitializer.checkoutProListener?.onError(errorResponse)
    }
}
