/*
 * Shows the verified text view for true and sets it to GONE for false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class StatusTextVisibilityObserver<T>(private val fragment: WalletFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        fragment.verifiedTextView?.visibility = if (t) View.VISIBLE else View.GONE
    }
}
