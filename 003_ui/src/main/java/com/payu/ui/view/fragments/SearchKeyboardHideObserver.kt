/*
 * Hides the keyboard from the net-banking search text on every posted value, whether true, false
 * or null. It acts only while the activity is alive.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer

class SearchKeyboardHideObserver(private val fragment: NetBankingFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        val activity = fragment.activity
        // fragment.activity is null once the fragment is detached, and then nothing is done.
        if (activity != null) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val searchTextWindowToken = fragment.searchText?.getWindowToken()
                inputMethodManager.hideSoftInputFromWindow(searchTextWindowToken, 0)
            }
        }
    }
}
