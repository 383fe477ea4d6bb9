/*
 * Caps the wallet phone field's length at each observed value; assigning a new filter array
 * replaces any filters already on it.
 */
package com.payu.ui.view.fragments

import android.text.InputFilter
import androidx.lifecycle.Observer

class CardMaxLengthObserver(private val walletFragment: WalletFragment) : Observer<Int> {
    override fun onChanged(maxLength: Int?) {
        walletFragment.phoneEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength!!))
    }
}
