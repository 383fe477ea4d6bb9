/*
 * Switches the card number input between locked and editable as the offer state changes. True
 * disables the field, clears its text, hides the offer text, swaps its background and dims the
 * field, label and issuer image to half opacity.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.ui.R

class EditTextStateObserver(val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(isOffered: Boolean) {
        // The field's enabled state is always the inverse of the flag, in both branches.
        fragment.cardNumberEditText?.isEnabled = !isOffered
        if (isOffered) {
            fragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            fragment.offerText?.visibility = View.GONE
            fragment.cardNumberEditText?.alpha = 0.5f
            fragment.issuerImage?.alpha = 0.5f
            fragment.cardNumberLabel?.alpha = 0.5f
            fragment.cardNumberEditText?.setText(null)
        } else {
            fragment.cardNumberEditText?.alpha = 1f
            fragment.cardNumberLabel?.alpha = 1f
            fragment.issuerImage?.alpha = 1f
        }
    }
}
