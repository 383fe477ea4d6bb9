/*
 * Empties the expiry field when true arrives; false does nothing and leaves the entered text in
 * place.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ClearTextObserver(val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(shouldClear: Boolean) {
        if (shouldClear)
            fragment.expiryEditText?.text?.clear()
    }
}
