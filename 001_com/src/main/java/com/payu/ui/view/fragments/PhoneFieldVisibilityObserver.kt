/*
 * Toggles between the host's two card-number fields: true shows the second field and hides the
 * standard one and the issuer image, while false swaps the fields back and leaves the issuer image
 * as it is.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class PhoneFieldVisibilityObserver(
    val host: AddCardFragment
) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            host.bajajCardNumberEditText?.visibility = View.VISIBLE
            host.cardNumberEditText?.visibility = View.GONE
            host.issuerImage?.visibility = View.GONE
        } else {
                host.bajajCardNumberEditText?.visibility = View.GONE
                host.cardNumberEditText?.visibility = View.VISIBLE
        }
    }

}
