/*
 * Shows the consent text for true and sets it to GONE for false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class OptionTextVisibilityObserver<T>(private val fragment: NetBankingDetailsFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        fragment.tvConsentText?.visibility = if (t) View.VISIBLE else View.GONE
    }
}
