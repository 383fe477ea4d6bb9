/*
 * Whatever value is emitted, hides the account, error and button through the fragment's view
 * model, moves focus to the transparent edit text, then closes the soft keyboard for the
 * fragment's window.
 */
package com.payu.ui.view.fragments

import android.content.Context
import androidx.lifecycle.Observer
import android.view.inputmethod.InputMethodManager

class KeyboardObserver(private val accountTypeSpinner: AddNetBankingDetailsFragment?): Observer<Boolean?> {
    
    override fun onChanged(it: Boolean?) {
        accountTypeSpinner?.netBankingViewModel?.showAccount(false)
        accountTypeSpinner?.netBankingViewModel?.showError(false)
        accountTypeSpinner?.netBankingViewModel?.showButton(false)
        accountTypeSpinner?.transparentEditText?.requestFocus()
        // Throws if the fragment is null, has no context or has no view.
        val imm = accountTypeSpinner!!.context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(accountTypeSpinner.view!!.windowToken, 0)
        }
}
