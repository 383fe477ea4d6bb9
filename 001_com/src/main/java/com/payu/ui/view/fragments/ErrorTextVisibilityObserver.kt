/*
 * Shows the verify-number view when true is emitted and sets it to GONE, freeing its space, when
 * false is emitted.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ErrorTextVisibilityObserver<T>(private val fragment: WalletFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        fragment.verifyNumberView?.visibility = if (t) View.VISIBLE else View.GONE
    }
}
