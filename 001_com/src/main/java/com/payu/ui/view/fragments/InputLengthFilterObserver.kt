/*
 * Caps CVV input at the emitted length by replacing every input filter on the field with a single
 * LengthFilter.
 */
package com.payu.ui.view.fragments

import android.text.InputFilter
import androidx.lifecycle.Observer

class InputLengthFilterObserver(private val fragment: AddCardFragment) : Observer<Int> {
    override fun onChanged(t: Int) {
        fragment.cvvEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(t))
    }
}
