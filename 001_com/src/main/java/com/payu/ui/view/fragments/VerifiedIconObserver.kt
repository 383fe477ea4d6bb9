/*
 * Mirrors the observed flag onto the host's verifiedImage view: visible for true, gone for false,
 * skipped when the view is null.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class VerifiedIconObserver<T>(
    val host: WalletFragment
) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            host.verifiedImage?.visibility = View.VISIBLE

        } else {
                host.verifiedImage?.visibility = View.GONE
        }
    }

}
