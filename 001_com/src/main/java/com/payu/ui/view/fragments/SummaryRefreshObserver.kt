/*
 * On true, asks the wallet fragment for a phone hint through requestPhoneHint; false does nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class SummaryRefreshObserver<T>(private val fragment: WalletFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        if (t) {
            fragment.requestPhoneHint()
        }
    }
}
