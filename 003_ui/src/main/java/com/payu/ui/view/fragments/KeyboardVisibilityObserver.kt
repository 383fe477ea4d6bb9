/*
 * Shows or hides the soft keyboard for the add-net-banking-details fragment as an observed flag
 * changes. The input method is touched only while the host activity is neither finishing nor
 * destroyed.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class KeyboardVisibilityObserver(private val fragment: AddNetBankingDetailsFragment) :
    Observer<Boolean> {
    override fun onChanged(showKeyboard: Boolean?) {
        // A null value throws here, and so do the activity!! reads if the fragment is detached.
        if (showKeyboard!!) {
            if (!fragment.activity!!.isFinishing &&
                !fragment.activity!!.isDestroyed
            ) {
                val imm =
                    fragment.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.toggleSoftInput(
                    InputMethodManager.SHOW_FORCED,
                    InputMethodManager.SHOW_IMPLICIT
                )
            }
        } else {
            // to hide soft keyboard
            if (!fragment.activity!!.isFinishing &&
                !fragment.activity!!.isDestroyed
            ) {
                val imm =
                    fragment.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Falls back to a fresh View when nothing has focus, so the hide call still gets a
                // window token.
                imm.hideSoftInputFromWindow(
                    (fragment.activity!!.currentFocus ?: View(fragment.activity)).windowToken,
                    0
                )
            }
        }
    }
}
