/*
 * Applies each non-null input type value to the wallet phone field; null leaves the field
 * unchanged.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class InputTypeObserver(val fragment: WalletFragment) : Observer<Int> {
    override fun onChanged(inpType: Int?) {
        inpType?.let {
            fragment.phoneEditText?.inputType = it
        }
    }
}
