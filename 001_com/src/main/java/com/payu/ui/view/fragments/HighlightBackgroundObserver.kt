/*
 * On a true value, gives the card-number field the highlighted background. A false value or a
 * missing layout leaves the current background in place.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.R

class HighlightBackgroundObserver(private val owner: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(shouldHighlight: Boolean) {
        val layout = owner.cardNumberLayout
        if (shouldHighlight && layout != null) {
            layout.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext_highlighted)
        }
    }
}
