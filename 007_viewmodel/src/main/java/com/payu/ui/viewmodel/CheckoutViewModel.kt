/*
 * Turns checkout screen events and payment callbacks into LiveData for the UI. Each result
 * callback (error, success, failure, cancel) does three steps in the same order: it marks the
 * transaction finished, resets the shared SdkUiInitializer.apiLayer, and then forwards the result
 * to SdkUiInitializer.checkoutProListener. A back press either asks the user to confirm or goes
 * straight to cancelCheckout. cancelCheckout pops the fragment stack and raises cancelPayment and
 * exitCheckout.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.ViewUtils
import java.util.Stack

class CheckoutViewModel(application: Application) : BaseViewModel(application),
    BaseTransactionListener {

    var retryPaymentEvent = MutableLiveData<Event<Boolean>>()
    /**
     * Holds a layout resource and an optional BottomSheetManager; handleBackPress always posts the
     * cancel-confirmation layout with no manager.
     */
    val cancelConfirmation = MutableLiveData<Pair<Int, BottomSheetManager?>>()
    val cancelPayment = MutableLiveData<Boolean>()
    val exitCheckout = MutableLiveData<Boolean>()
    val checkoutEvent = MutableLiveData<Event<Boolean>>()

    override fun loadNextState(paymentModel: PaymentModel) {
    }

    override fun loadNextState(fragment: Fragment?) {
        // A null fragment is ignored and loadFragment keeps its previous value.
        fragment?.let {
            ViewUtils.dismissSnackBar()
            val fragmentModel = FragmentModel()
            fragmentModel.fragment = fragment
            fragmentModel.tag = "DynamicFragment"
            loadFragment.value = fragmentModel
        }
    }

    //BaseTransactionListener
    override fun onError(errorResponse: ErrorResponse) {
        // Uses postValue, unlike the other callbacks, so it can be called off the main thread;
        // LiveData applies the value later on the main thread.
        transactionFinished.postValue(true)
        SdkUiInitializer.apiLayer?.reset()
        SdkUiInitializer.checkoutProListener?.onError(errorResponse)
    }

    override fun onPaymentSuccess(response: Any) {
        transactionFinished.value = true
        SdkUiInitializer.apiLayer?.reset()
        SdkUiInitializer.checkoutProListener?.onPaymentSuccess(response)
    }

    override fun onPaymentFailure(response: Any) {
        transactionFinished.value = true
        SdkUiInitializer.apiLayer?.reset()
        SdkUiInitializer.checkoutProListener?.onPaymentFailure(response)
    }

    override fun onPaymentCancel() {
        transactionFinished.value = true
        SdkUiInitializer.apiLayer?.reset()
        // Passes true here, while cancelCheckout passes false, so the listener can tell the two
        // cancel paths apart.
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(true)
    }

    override fun showProgressDialog(show: Boolean) {
    }

    override fun setWebViewProperties(webView: WebView?, bank: Any?) {
        SdkUiInitializer.checkoutProListener?.setWebViewProperties(webView, bank)
    }

    fun handleBackPress(stack: Stack<FragmentModel>?) {
        val config = SdkUiInitializer.apiLayer?.config
        // A missing config counts as showing the confirmation, so the user is asked unless config
        // turns it off.
        if (config == null || config.showExitConfirmationOnCheckoutScreen) {
            cancelConfirmation.value = Pair(R.layout.payu_cancel_payment_confirmation, null)
        } else {
            cancelCheckout(stack)
        }

    }

    fun cancelCheckout(stack: Stack<FragmentModel>?) {
        stack?.let {
            // Checking for empty avoids the EmptyStackException that pop throws. With a null
            // stack, the cancel steps below still run.
            if (it.isNotEmpty()) {
                stack.pop()
            }
        }
        SdkUiInitializer.apiLayer?.reset()
        transactionFinished.value = true
        cancelPayment.value = true
        exitCheckout.value = true
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(false)
    }

    override fun loadRetryPaymentOption() {
        transactionFinished.value = true
        // Marks the transaction finished before the retry event, so observers see both.
        retryPaymentEvent.value = Event(true)
    }

    override fun showLoaderScreen(show: Boolean) {
    }
}
