/*
 * Hides the soft keyboard for the search field's window whenever the observed value changes,
 * whatever that value is.
 */
package com.payu.ui.view.fragments

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class HideKeyboardObserver2<T>(private val fragment: NetBankingFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        val activity: Activity? = fragment.activity
        // The input method service is fetched from the activity, so the work is skipped when there
        // is no activity or it is finishing or destroyed.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                fragment.searchSourceText?.windowToken,
                InputMethodManager.RESULT_UNCHANGED_SHOWN
            )
        }
    }
}
