/*
 * Limits CVV entry to each observed length by replacing the field's filter array; a null value
 * throws at the assertion.
 */
package com.payu.ui.view.fragments

import android.text.InputFilter
import androidx.lifecycle.Observer

class EditTextMaxLengthObserver(private val addCardFragment: AddCardFragment) : Observer<Int> {
    override fun onChanged(maxLength: Int?) {
        addCardFragment.cvvEditText?.filters =
            arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength!!))
    }
}
