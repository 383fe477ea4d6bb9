/*
 * When true is emitted and the activity is still alive, hides the soft keyboard using the window
 * of whichever view currently has focus.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class KeyboardHideObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        val activity = fragment.activity
        if (t && activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // With nothing focused, a new View built on the activity is used instead, so a
            // non-null view is always passed on.
            val view: View = activity.currentFocus ?: View(activity)
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
        }
    }
}
