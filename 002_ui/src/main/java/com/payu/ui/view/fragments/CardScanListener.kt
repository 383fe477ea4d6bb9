/*
 * Fills the add-card form from a card scanner result and reports scan failures. The card number is
 * always written, empty when absent. The expiry is written only when it passes validation, and
 * then focus and the soft keyboard move to the CVV field. A failure shows the error description as
 * a long toast, and only while the fragment is still attached to an activity.
 */
package com.payu.ui.view.fragments

import android.util.Log
import android.widget.Toast
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils

class CardScanListener(val fragment: AddCardFragment) : PayUCardListener {

    override fun onSuccess(result: PUCardRecognizer) {
        Log.d(fragment.logTag, "Card scan success")
        fragment.cardNumberEditText?.setText(result.number?.text?.toString().orEmpty())
        // Month and year text are joined with no separator, so "08" and "27" give "0827".
        val expiry = result.expiryMonth?.text.toString() + result.expiryYear?.text.toString()
        if (Utils.isValidExpiry(expiry)) {
            fragment.expiryEditText?.setText(expiry)
            fragment.cvvEditText?.requestFocus()
            fragment.cvvEditText?.let { ViewUtils.showSoftKeyboard(it) }
        }
    }

    override fun onFailure(error: PUError) {
        fragment.activity?.let {
            Toast.makeText(it.applicationContext, error.errorDescription.toString(), Toast.LENGTH_LONG).show()
        }
    }
}
