/*
 * Shows or hides the soft keyboard for a NetBankingDetailsFragment's activity according to a
 * Boolean, and does nothing once that activity is finishing or destroyed.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

internal class KeyboardVisibilityObserver(private val fragment: NetBankingDetailsFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        if (show) {
            // activity!! throws if the fragment is not attached to an activity.
            if (fragment.activity!!.isFinishing || fragment.activity!!.isDestroyed) return
            // toggleSoftInput flips the keyboard's state, so a keyboard that is already showing
            // gets hidden by this call.
            val inputManager = fragment.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        } else {
            if (fragment.activity!!.isFinishing || fragment.activity!!.isDestroyed) return
            val inputMethodManager = fragment.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // With no focused view, a new unattached View is used, and its window token is null.
            val view: View = fragment.activity!!.currentFocus ?: View(fragment.activity!!)
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
