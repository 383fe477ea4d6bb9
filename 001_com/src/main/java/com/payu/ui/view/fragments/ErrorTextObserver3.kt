/*
 * Shows a non-null IFSC error message in the payu_color_de350b colour and hides the message view
 * when the value is null.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class ErrorTextObserver3(val fragment: NetBankingDetailsFragment) : Observer<String?> {
    override fun onChanged(errorMsg: String?) {
        if (errorMsg != null) {
            fragment.tvIfscError?.text = errorMsg
            // TextObserver writes info messages into this same view in another colour, so the
            // colour is set again on every error.
            fragment.tvIfscError?.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_de350b))
            fragment.tvIfscError?.visibility = View.VISIBLE
        } else {
            fragment.tvIfscError?.visibility = View.GONE
        }
    }
}
