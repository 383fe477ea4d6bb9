/*
 * Each emitted input type is copied onto the payment form's input field; a null emission throws.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class InputTypeObserver(val fragment: PaymentFormFragment) : Observer<Int> {
    override fun onChanged(type: Int?) {
        fragment.inputField?.inputType = type!!
    }
}
