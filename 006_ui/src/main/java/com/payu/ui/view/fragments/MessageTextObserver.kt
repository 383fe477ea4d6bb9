/*
 * Each emitted message goes into the IFSC error text, which is coloured with payu_color_0065ff and
 * made visible. The fragment must have a context, since it is asserted non-null.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class MessageTextObserver(val fragment: AddNetBankingDetailsFragment) : Observer<String>{
    override fun onChanged(message: String?) {
        fragment.ifscErrorText?.text = message
        fragment.ifscErrorText?.setTextColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_0065ff));
        fragment.ifscErrorText?.visibility = View.VISIBLE
    }
}
