/*
 * Drives the keyboard from the wallet phone field: true hides it from that field's window, and
 * false toggles it through the input method manager. Both branches act only while the activity is
 * neither finishing nor destroyed.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class KeyboardToggleObserver<T>(private val fragment: WalletFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        if (t) {
            val activity = fragment.activity!!
            if (!activity.isFinishing && !activity.isDestroyed) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    fragment.phoneEditText?.windowToken,
                    InputMethodManager.RESULT_UNCHANGED_SHOWN
                )
            }
        } else {
            val activity = fragment.activity!!
            if (!activity.isFinishing && !activity.isDestroyed) {
                // toggleSoftInput flips the current state, so a false value shows the keyboard
                // only if it is hidden at that moment and hides it if it is already up.
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        }
    }
}
