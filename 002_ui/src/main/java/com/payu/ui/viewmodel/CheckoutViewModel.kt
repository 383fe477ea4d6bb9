/*
 * Serves as the transaction listener for the quick-pay checkout. It answers the api layer's
 * outcome callbacks by marking offer info, resetting the api layer, logging the outcome to
 * analytics and forwarding it to the merchant's checkout listener. It exposes LiveData events that
 * the screen observes for retry, cancel confirmation, cancellation and exit. Hash requests are
 * passed to HashManager, and fragments from the api layer are wrapped in a FragmentModel tagged
 * "DynamicFragment" and posted through dataCleared. A back press either asks for confirmation or
 * cancels at once, popping the top fragment and telling the merchant.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.managers.HashManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.ViewUtils
import java.util.Stack

internal class CheckoutViewModel(application: Application) : BaseViewModel(application),
    BaseTransactionListener {
    /**
     * Kept for the analytics calls, which take the application or its context.
     */
    internal val app: Application = application
    internal val retryEvent = MutableLiveData<Event<Boolean>>()
    internal val fragmentEvent = MutableLiveData<Boolean>()
    internal val errorEvent = MutableLiveData<Any>()
    internal val loaderEvent = MutableLiveData<Event<Boolean>>()
    internal val cancelConfirmation = MutableLiveData<Pair<Int, BottomSheetManager?>>()
    internal val cancelPayment = MutableLiveData<Boolean>()
    internal val exitCheckout = MutableLiveData<Boolean>()

    /**
     * The outcome callbacks all set offerInfoLiveData to true and reset the api layer before the
     * merchant is told.
     */
    override fun onPaymentSuccess(payUResponse: Any) {
        offerInfoLiveData.value = true
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(
            app, CPCallbackType.Success
        )
        SdkUiInitializer.checkoutProListener?.onPaymentSuccess(payUResponse)
    }

    override fun onPaymentFailure(payUResponse: Any) {
        offerInfoLiveData.value = true
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(
            app, CPCallbackType.Failure
        )
        SdkUiInitializer.checkoutProListener?.onPaymentFailure(payUResponse)
    }

    override fun onPaymentCancel() {
        offerInfoLiveData.value = true
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(
            app, CPCallbackType.Cancel
        )
        // Passes true, unlike the false sent by cancelCheckout.
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(true)
    }

    /** The api layer's hash request goes to the merchant through HashManager, whose timeout ends the payment through onError. */
    override fun generateHash(map: HashMap<String, String>, hashGenerationListener: HashGenerationListener) {
        HashManager(object : PayUHashGenerationListener {
            // The merchant's hash is handed straight back to the api layer's listener.
            override fun onHashGenerated(map: HashMap<String, String>) = hashGenerationListener.onHashGenerated(map)
        }, this).requestHash(map)
    }

    /**
     * Payment models are ignored; only fragment states are shown.
     */
    override fun loadNextState(paymentModel: PaymentModel) {
        // Do nothing
    }

    override fun loadNextState(fragment: Fragment?) {
        // A null fragment is ignored; otherwise any snackbar is dismissed before the new fragment
        // is posted.
        fragment?.let {
            val tag = "DynamicFragment"
            ViewUtils.dismissSnackBar()
            val fragmentModel = FragmentModel()
            fragmentModel.fragment = it
            fragmentModel.tag = tag
            dataCleared.value = fragmentModel
        }
    }

    override fun setWebViewProperties(webView: WebView, bank: Any?) {
        // Lets the merchant configure the payment WebView; without a checkout listener nothing
        // happens.
        SdkUiInitializer.checkoutProListener?.setWebViewProperties(webView, bank)
    }

    override fun showLoaderScreen(show: Boolean) {

    }

    override fun showProgressDialog(show: Boolean) {

    }

    override fun loadRetryPaymentOption() {
        offerInfoLiveData.value = true
        // A single-use Event, so the retry is handled once even if observers re-subscribe.
        retryEvent.value = Event(true)
    }

    override fun onError(errorResponse: ErrorResponse) {
        // postValue, unlike the setValue used by the other callbacks, may be called from any
        // thread.
        offerInfoLiveData.postValue(true)
        SdkUiInitializer.apiLayer?.reset()
        AnalyticsUtils.logCPCallbackEventKibana(
            app.applicationContext, CPCallbackType.Error
        )
        SdkUiInitializer.checkoutProListener?.onError(errorResponse)
    }

    /**
     * Back on the quick-pay sheet: asks to confirm the cancel unless the merchant turned the
     * confirmation off. A missing config counts as asking for confirmation.
     */
    fun handleBackPress(stack: Stack<FragmentModel>?) {
        val config = SdkUiInitializer.apiLayer?.config
        if (config == null || config.showExitConfirmationOnCheckoutScreen) {
            cancelConfirmation.value = Pair(R.layout.payu_cancel_payment_confirmation, null)
        } else {
            cancelCheckout(stack)
        }
    }

    /** Ends the quick-pay flow as cancelled by the payer (onPaymentCancel(false)). */
    fun cancelCheckout(stack: Stack<FragmentModel>?) {
        // A null or empty stack is left alone; otherwise only the top fragment is popped.
        stack?.let {
            if (it.isNotEmpty()) {
                stack.pop()
            }
        }
        SdkUiInitializer.apiLayer?.reset()
        offerInfoLiveData.value = true
        // Cancellation and exit are both signalled to the screen before the merchant is told.
        cancelPayment.value = true
        exitCheckout.value = true
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(false)
    }
}
