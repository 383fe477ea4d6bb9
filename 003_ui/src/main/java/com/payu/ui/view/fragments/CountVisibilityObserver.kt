/*
 * Shows the account-number minimum-length error on true and sets it GONE on false or null, so the
 * error takes no space when hidden.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class CountVisibilityObserver(private val fragment: AddNetBankingDetailsFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.accountNumberMinLengthError?.visibility = View.VISIBLE
        } else {
            fragment.accountNumberMinLengthError?.visibility = View.GONE
        }
    }
}
