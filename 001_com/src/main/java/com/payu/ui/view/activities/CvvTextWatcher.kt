/*
 * After every CVV edit, sets the activity viewModel's cvvEdited to true and isCvvValid to whether
 * the text length equals maxLength; nothing happens while viewModel is null.
 */
package com.payu.ui.view.activities

import android.text.Editable
import android.text.TextWatcher

internal class CvvTextWatcher(
    private val lengthObserver: CardLengthObserver,
    private val maxLength: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        val viewModel = lengthObserver.activity.viewModel
        if (viewModel != null) {
            val cvv = s.toString()
            viewModel.cvvEdited.value = true
            // The CVV is complete once it reaches the card's CVV length
            if (cvv.length == maxLength) {
                viewModel.isCvvValid.value = true
            } else {
                viewModel.isCvvValid.value = false
            }
        }
    }
}
