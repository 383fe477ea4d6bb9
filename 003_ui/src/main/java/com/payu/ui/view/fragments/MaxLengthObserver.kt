/*
 * Applies each observed maximum as the card-number input's length limit.
 */
package com.payu.ui.view.fragments

import android.text.InputFilter
import androidx.lifecycle.Observer

class MaxLengthObserver(private val addCardFragment: AddCardFragment) : Observer<Int> {
    override fun onChanged(maxLength: Int?) {
        when {
            // A zero limit blocks new input but skips the trimming below, so existing text stays
            // as it is.
            maxLength == 0 -> {
                addCardFragment.cardNumberInput?.filters =
                    arrayOf<InputFilter>(InputFilter.LengthFilter(0))
            }
            else -> {
                addCardFragment.cardNumberInput?.filters =
                    arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength!!))
                // Trim text that is already longer than the new limit
                if (maxLength!! > 0 && addCardFragment.cardNumberInput?.text?.length!! >= maxLength) {
                    // For example, with a limit of 16 and 19 digits typed, this keeps the first 16
                    // and puts the cursor at 16; text of exactly 16 digits is set again unchanged.
                    addCardFragment.cardNumberInput?.setText(addCardFragment.cardNumberInput?.text?.toString()?.substring(0, maxLength))
                    addCardFragment.cardNumberInput?.setSelection(maxLength)
                }
            }
        }
    }
}
