/*
 * Uses each posted Int as a drawable resource id for the background of the wallet phone-number
 * layout, if that layout exists.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundResourceObserver(private val fragment: WalletFragment) : Observer<Int?> {
    override fun onChanged(value: Int?) {
        fragment.phoneNumberLayout?.setBackgroundResource(value!!)
    }
}
