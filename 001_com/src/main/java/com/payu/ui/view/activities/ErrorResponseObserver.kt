/*
 * On each error response, records the message for tracking, passes the response to the registered
 * checkout listener if one is set, then finishes the activity.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.base.models.ErrorResponse
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CheckoutEventTracker

class ErrorResponseObserver(private val activity: CheckoutActivity) : Observer<ErrorResponse> {
    override fun onChanged(value: ErrorResponse) {
        val errorMessage = value.errorMessage

        CheckoutEventTracker.trackError(activity.applicationContext, errorMessage)
        SdkUiInitializer.checkoutProListener?.onError(value)
        activity.finish()
    }
}
