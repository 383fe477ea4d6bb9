/*
 * Shows an info message in the IFSC message view in the payu_color_0065ff colour. The view is made
 * visible even when the message is null.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class TextObserver(val fragment: NetBankingDetailsFragment) : Observer<String?> {
    override fun onChanged(infoMessage: String?) {
        fragment.tvIfscError?.text = infoMessage
        fragment.tvIfscError?.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_0065ff))
        fragment.tvIfscError?.visibility = View.VISIBLE
    }
}
