package com.payu.ui

import android.app.Activity
import android.content.Intent
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.models.BaseApiLayer
import com.payu.ui.model.listeners.PayUCheckoutProListener
import com.payu.ui.model.utils.SdkUiConstants
import com.payu.ui.view.activities.CheckoutActivity

object SdkUiInitializer {

    var checkoutProListener: PayUCheckoutProListener? = null
    var apiLayer: BaseApiLayer? = null
    var baseHashGenerationListener: HashGenerationListener? = null
    /**
     *  Stores the api layer and listener, then opens CheckoutActivity for a result
     *  @param apiLayer api layer used for the payment
     *  @param checkoutProListener listener for checkout callbacks
     */
    fun startPayment(activity: Activity, apiLayer: BaseApiLayer, checkoutProListener: PayUCheckoutProListener) {
        // Both fields are set before the activity starts so CheckoutActivity can read them from
        // this object. A later call replaces them.
        this.apiLayer = apiLayer
        this.checkoutProListener = checkoutProListener
        val intent = Intent(activity, CheckoutActivity::class.java)
        // The outcome reaches the calling activity's onActivityResult under REQUEST_CODE_SDK_INIT.
        activity.startActivityForResult(intent, SdkUiConstants.REQUEST_CODE_SDK_INIT)
    }

}
