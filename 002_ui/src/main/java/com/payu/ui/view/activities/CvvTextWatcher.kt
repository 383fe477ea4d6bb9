package com.payu.ui.view.activities

import android.text.Editable
import android.text.TextWatcher

/**
 * @suppress
 */
class CvvTextWatcher(private val activity: CheckoutActivity, private val maxLength: Int) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

    /**
     * Does nothing while viewModel is null. Any edit, even clearing the field, dismisses the CVV
     * tooltip.
     */
    override fun afterTextChanged(s: Editable) {
        activity.viewModel?.apply {
            dismissTooltip.value = true

            // Only an exact match counts as valid.
            if (s.toString().length == maxLength) {
                payButtonStateLiveData.value = true
            } else {
                payButtonStateLiveData.value = false
            }
        }

    }
}
