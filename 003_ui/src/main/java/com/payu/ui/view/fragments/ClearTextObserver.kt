/*
 * Clears the expiry input whenever the observed flag is true, and false leaves it untouched.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ClearTextObserver(private val addCardFragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        when {
            value -> {
                addCardFragment.expiryInput?.text?.clear()
            }
        }
    }
}
