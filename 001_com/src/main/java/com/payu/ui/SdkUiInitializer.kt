/*
 * Stores the payment's API layer and checkout listener in process-wide mutable fields, then
 * launches CheckoutActivity for a result with the SDK init request code.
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

    var apiLayer: BaseApiLayer? = null

    var checkoutProListener : PayUCheckoutProListener? = null
    var baseHashGenerationListener : HashGenerationListener? = null

    /**
     * Both fields are assigned before the activity starts, and each call overwrites the values a
     * previous payment left.
     */
    fun startPayment(activity: Activity, apiLayer: BaseApiLayer, checkoutProListener: PayUCheckoutProListener ) {
        this@SdkUiInitializer.apiLayer = apiLayer
        this@SdkUiInitializer.checkoutProListener = checkoutProListener
        val intent = Intent(activity, CheckoutActivity::class.java)
        // The result comes back to the caller's onActivityResult under REQUEST_CODE_SDK_INIT.
        activity.startActivityForResult(intent, SdkUiConstants.REQUEST_CODE_SDK_INIT)
    }



}
