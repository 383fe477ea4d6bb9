/*
 * Sets the host's phone field to each input type it receives, and does nothing while that field is
 * null.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class InputTypeObserver(val host: WalletFragment) : Observer<Int> {
    override fun onChanged(inputType: Int) {
        host.phoneEditText?.inputType = inputType
    }
}
