/*
 * Calls WalletFragment.requestPhoneHint each time true is posted; false and null are ignored.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ActionObserver(private val fragment: WalletFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.requestPhoneHint()
        }
    }
}
