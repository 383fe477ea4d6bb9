/*
 * Hides the soft keyboard for the net banking details screen by moving focus to a transparent view
 * and asking the input method manager to hide input for the fragment's window.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class HideKeyboardObserver(val fragment: NetBankingDetailsFragment) : Observer<Boolean> {
    override fun onChanged(shouldHide: Boolean) {
        fragment.etTransparentView?.requestFocus()
        val imm = fragment.context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 requests no extra hide options.
        imm.hideSoftInputFromWindow(fragment.view!!.windowToken, 0)
    }
}
