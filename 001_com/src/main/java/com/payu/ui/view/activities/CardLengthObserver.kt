/*
 * Applies each emitted CVV maximum length to activity.cvvEditText. The filter array is replaced
 * whole, and the previous watcher kept in cvvTextWatcher is detached first, so only one
 * CvvTextWatcher checks the current length.
 */
package com.payu.ui.view.activities

import android.text.InputFilter
import androidx.lifecycle.Observer

internal class CardLengthObserver(
    val activity: CheckoutActivity
) : Observer<Int> {
    private var cvvTextWatcher: CvvTextWatcher? = null

    override fun onChanged(maxLength: Int) {
        activity.cvvEditText?.filters = arrayOf<InputFilter>(
            InputFilter.LengthFilter(maxLength)
        )
        cvvTextWatcher?.let { activity.cvvEditText?.removeTextChangedListener(it) }
        val watcher = CvvTextWatcher(
            activity, maxLength
        )
        cvvTextWatcher = watcher
        activity.cvvEditText?.addTextChangedListener(watcher)
    }
}
