/*
 * Callbacks through which the checkout reports success, failure, cancellation or errors to the
 * host, and asks it for hashes and WebView setup.
 */
package com.payu.ui.model.listeners

import android.webkit.WebView
import com.payu.base.models.ErrorResponse

interface PayUCheckoutProListener {

    fun onPaymentSuccess(response: Any)

    fun onPaymentFailure(response: Any)

    fun onPaymentCancel(isTxnInitiated: Boolean)

    fun onError(errorResponse: ErrorResponse)

    /**
     * The method returns nothing, so hashes go back through hashGenerationListener.
     */
    fun generateHash(
        map: HashMap<String, String>,
        hashGenerationListener: PayUHashGenerationListener
    )

    fun setWebViewProperties(webView: WebView?, bank: Any?)
}
