/*
 * Shows the verify progress bar of a WalletFragment while the flag is true and sets it to GONE
 * otherwise.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

internal class ProgressVisibilityObserver2(private val fragment: WalletFragment) : Observer<Boolean> {
    override fun onChanged(visible: Boolean) {
        if (visible) fragment.verifyProgressBar?.visibility = View.VISIBLE
        else fragment.verifyProgressBar?.visibility = View.GONE
    }
}
