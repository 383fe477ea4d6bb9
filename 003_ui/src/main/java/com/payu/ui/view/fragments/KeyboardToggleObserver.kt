/*
 * Hides the soft keyboard from the wallet phone field on true and toggles it on false or null.
 * Both branches act only while the hosting activity is neither finishing nor destroyed.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class KeyboardToggleObserver(private val fragment: WalletFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        var inputMethodManager: InputMethodManager?
        if (value == true) {
            // activity!! requires the fragment to be attached whenever a value is posted.
            val activity = fragment.activity!!
            val phoneEditText = fragment.phoneEditText
            if (!activity.isFinishing && !activity.isDestroyed) {
                inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // If phoneEditText is null, the token passed on is null too.
                val windowToken = phoneEditText?.getWindowToken()
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            }
        } else {
            val activity = fragment.activity!!
            if (!activity.isFinishing && !activity.isDestroyed) {
                inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                if (inputMethodManager != null) {
                    // If the keyboard is hidden it is shown with SHOW_FORCED. If it is showing,
                    // HIDE_IMPLICIT_ONLY hides it only when it was not shown explicitly.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                }
            }
        }
    }
}
