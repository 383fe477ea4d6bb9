package com.payu.ui.view.activities

import android.text.InputFilter
import androidx.lifecycle.Observer

internal class CardLengthObserver(
    val activity: CheckoutActivity
) : Observer<Int> {
    /**
     * Replaces any existing filters with a single length cap. The watcher it adds checks against
     * that same length.
     */
    override fun onChanged(maxLength: Int) {
        activity.cvvEditText?.filters = arrayOf<InputFilter>(
            InputFilter.LengthFilter(maxLength)
        )
        activity.cvvEditText?.addTextChangedListener(
            CvvTextWatcher(
                activity, maxLength
            )
        )
    }
}
