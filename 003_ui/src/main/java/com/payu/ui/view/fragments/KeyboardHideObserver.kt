/*
 * Hides the soft keyboard for AddCardFragment's activity when true is posted, and skips the call
 * if the activity is missing, finishing or destroyed.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class KeyboardHideObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        val activity = fragment.activity
        if (value && activity != null) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // If no view has focus, a new View is created only to supply a window token; a
                // view not attached to a window returns a null token.
                val view = activity.currentFocus ?: View(activity)
                inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }
}
