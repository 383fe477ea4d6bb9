/*
 * When the observed flag is true, sets the card-number field to its highlighted background and
 * restores the default offer string but keeps it hidden; false changes nothing.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.ui.R

class OfferHintObserver(private val addCardFragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        when {
            value -> {
                addCardFragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext_highlighted)
                addCardFragment.offerText?.text = addCardFragment.resources.getString(R.string.payu_offer_s)
                addCardFragment.offerText?.visibility = View.GONE
            }
        }
    }
}
