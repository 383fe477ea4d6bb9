/*
 * Shows the account number minimum-length error on AddNetBankingDetailsFragment while the flag is
 * true, and removes it from layout otherwise.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class TextVisibilityObserver2<T>(private val statusFragment: AddNetBankingDetailsFragment) : Observer<Boolean> {
    override fun onChanged(it: Boolean?) {

        // Expects non-null values, because it!! throws on null.
        if (it!!) {
            statusFragment.accountNumberMinLengthError?.visibility = View.VISIBLE

        } else {
            statusFragment.accountNumberMinLengthError?.visibility = View.GONE

        }
    }

}
