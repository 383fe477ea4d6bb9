/*
 * Shows the consent text of AddNetBankingDetailsFragment on true and sets it GONE on false or
 * null, so it takes no space.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class HintVisibilityObserver(private val fragment: AddNetBankingDetailsFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.consentText?.visibility = View.VISIBLE
        } else {
            fragment.consentText?.visibility = View.GONE
        }
    }
}
