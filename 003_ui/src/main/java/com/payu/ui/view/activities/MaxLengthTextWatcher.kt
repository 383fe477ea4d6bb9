/*
 * After every edit, passes the whole text and the fixed max length to the activity's view model
 * for validation. It reaches the activity through the observer it was built with.
 */
package com.payu.ui.view.activities

import android.text.Editable
import android.text.TextWatcher

class MaxLengthTextWatcher(private val observer: MaxLengthObserver, private val maxLength: Int) : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        observer.activity.viewModel?.validateInput(s.toString(), maxLength)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
