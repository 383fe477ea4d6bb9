/*
 * Shows the wallet fragment's verify progress bar on true and removes it with GONE on false; a
 * null value throws.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ProgressObserver(private val fragment: WalletFragment?): Observer<Boolean?> {
    
    override fun onChanged(it: Boolean?) {
        if (it!!) {
                fragment?.verifyProgressBar?.visibility = View.VISIBLE
            } else {
                fragment?.verifyProgressBar?.visibility = View.GONE
            }
        }
}
