/*
 * Caps the CVV field at the emitted length and swaps in a CvvTextWatcher built for that same
 * length.
 */
package com.payu.ui.view.activities

import android.text.InputFilter
import androidx.lifecycle.Observer

class MaxLengthObserver(val activity: CheckoutActivity) : Observer<Int> {

    private var cvvTextWatcher: CvvTextWatcher? = null

    override fun onChanged(value: Int) {
        activity.cvvEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(value))
        // Removing the previous watcher first keeps only one attached, so repeated emissions don't
        // stack validators.
        cvvTextWatcher?.let { activity.cvvEditText?.removeTextChangedListener(it) }
        val watcher = CvvTextWatcher(activity, value)
        activity.cvvEditText?.addTextChangedListener(watcher)
        cvvTextWatcher = watcher
    }
}
