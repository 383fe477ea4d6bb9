/*
 * On true, passes bajajCardNumberEditText to the fragment's requestFocusWithDelay; false is
 * ignored.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class QuickOptionsVisibilityObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) fragment.requestFocusWithDelay(fragment.bajajCardNumberEditText)
    }
}
