/*
 * Forwards each emitted error to the checkout listener if one is registered, then finishes the
 * checkout activity either way.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.base.models.ErrorResponse
import com.payu.ui.SdkUiInitializer

class ErrorResponseObserver(private val activity: CheckoutActivity) : Observer<ErrorResponse> {

    override fun onChanged(value: ErrorResponse) {
        SdkUiInitializer.checkoutProListener?.onError(value)
        (activity).finish()
    }
}
