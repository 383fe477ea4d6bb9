package com.payu.ui.view.activities

import android.text.InputFilter
import androidx.lifecycle.Observer

class MaxLengthObserver(val activity: CheckoutActivity) : Observer<Int> {

    override fun onChanged(value: Int) {
        // Setting filters replaces any earlier filters, including earlier length limits.
        activity.cvvEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(value))
        activity.cvvEditText?.addTextChangedListener(CvvTextWatcher(activity, value))
    }
}
