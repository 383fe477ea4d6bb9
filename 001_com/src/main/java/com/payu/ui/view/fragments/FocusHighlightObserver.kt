/*
 * On a true value, highlights the expiry field and hides its error text. A false value changes
 * neither.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.ui.R

class FocusHighlightObserver(private val owner: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(shouldHighlight: Boolean) {
        if (shouldHighlight) {
            owner.expiryLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext_highlighted)
            owner.expiryErrorText?.visibility = View.GONE
        }
    }
}
