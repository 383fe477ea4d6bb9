package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

/**
 * True shows the wallet's verified icon, and false removes it from layout.
 */
class VerifiedIconObserver<T>(
    val host: WalletFragment
) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            host.verifiedIconView?.visibility = View.VISIBLE

        } else {
                host.verifiedIconView?.visibility = View.GONE
        }
    }

}
