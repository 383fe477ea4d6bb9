/*
 * Caps the phone field's length at the observed value by replacing all of its input filters with a
 * single LengthFilter.
 */
package com.payu.ui.view.fragments

import android.text.InputFilter
import androidx.lifecycle.Observer

class MaxLengthObserver(private val owner: WalletFragment) : Observer<Int?> {
    override fun onChanged(range: Int?) {
        owner.phoneEditText?.apply {
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(range!!))
        }

    }
}
