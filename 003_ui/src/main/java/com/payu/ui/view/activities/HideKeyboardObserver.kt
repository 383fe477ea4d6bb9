/*
 * Closes the soft keyboard when true arrives, but only while the activity is neither finishing nor
 * destroyed.
 */
package com.payu.ui.view.activities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class HideKeyboardObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        if (value && !(activity.isFinishing) && !(activity.isDestroyed)) {
            val imm =
                (activity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = activity.currentFocus
            // When nothing has focus, a new View built on the activity is used instead, so the
            // hide call always has a non-null view.
            if (view == null) {
                view = View(activity)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
