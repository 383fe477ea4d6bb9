/*
 * Sets the card number field's maximum length to the emitted value and, when that value is
 * positive, trims text that is already at or beyond the new length.
 */
package com.payu.ui.view.fragments

import android.text.InputFilter
import androidx.lifecycle.Observer

class MaxLengthObserver2(private val fragment: AddCardFragment) : Observer<Int> {
    override fun onChanged(t: Int) {
        fragment.cardNumberEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(t))
        if (t > 0) {
            // Trim text that is already longer than the new maximum length
            val currentLength = fragment.cardNumberEditText?.text?.length
            // Example: a limit of 16 with 19 characters keeps the first 16 and moves the cursor to
            // 16; with exactly 16 characters the same text is set again.
            if (currentLength!! >= t) {
                val currentText = fragment.cardNumberEditText?.text?.toString()
                fragment.cardNumberEditText?.setText(currentText?.substring(0, t))
                fragment.cardNumberEditText?.setSelection(t)
            }
        }
    }
}
