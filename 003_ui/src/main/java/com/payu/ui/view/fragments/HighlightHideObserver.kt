/*
 * When the observed flag is true, highlights the CVV field's background and hides its error text;
 * false does nothing, so any earlier error styling stays.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.ui.R

class HighlightHideObserver(private val addCardFragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        when {
            value -> {
                addCardFragment.cvvLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext_highlighted)
                addCardFragment.cvvErrorText?.visibility = View.GONE
            }
        }
    }
}
