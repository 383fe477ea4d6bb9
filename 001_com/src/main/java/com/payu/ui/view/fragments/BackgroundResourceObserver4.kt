/*
 * Sets the wallet phone number layout's background to each emitted drawable resource ID.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundResourceObserver4<T>(private val fragment: WalletFragment) : Observer<Int> {
    override fun onChanged(t: Int) {
        fragment.phoneNumberLayout?.setBackgroundResource(t)
    }
}
