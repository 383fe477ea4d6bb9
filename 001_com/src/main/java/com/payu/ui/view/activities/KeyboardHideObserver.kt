/*
 * Hides the soft keyboard when the observed flag turns true, but only while the activity is
 * neither finishing nor destroyed.
 */
package com.payu.ui.view.activities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class KeyboardHideObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value == true && !activity.isFinishing && !activity.isDestroyed) {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager

            // Fall back to a fresh view when nothing has focus
            val view = activity.currentFocus ?: View(activity)
            // Flags of 0 set neither HIDE_IMPLICIT_ONLY nor HIDE_NOT_ALWAYS, so the keyboard is
            // hidden even when the user opened it explicitly.
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
