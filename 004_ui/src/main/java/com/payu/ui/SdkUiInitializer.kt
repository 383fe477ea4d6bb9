/*
 * Starts the checkout flow. startPayment stores the API layer and checkout listener in
 * process-wide fields of this singleton, then opens CheckoutActivity for a result. These two
 * fields and the hash generation listener stay null until something assigns them.
 */
package com.payu.ui

import android.app.Activity
import android.content.Intent
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.models.BaseApiLayer
import com.payu.ui.model.listeners.PayUCheckoutProListener
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.view.activities.CheckoutActivity

object SdkUiInitializer {

    var baseHashGenerationListener: HashGenerationListener? = null
    fun startPayment(
        activity: Activity,
        apiLayer: BaseApiLayer,
        checkoutProListener: PayUCheckoutProListener
    ) {
        // Each call overwrites the values from any earlier call.
        this.apiLayer = apiLayer
        this.checkoutProListener = checkoutProListener


        with(activity) {
            val intent = Intent(activity, CheckoutActivity::class.java)
            // 102 is the request code of the checkout screen
            startActivityForResult(intent, SdkUiConstants.REQUEST_CODE_SDK_INIT)
        }
    }

    var apiLayer: BaseApiLayer? = null

    var checkoutProListener: PayUCheckoutProListener? = null
}
