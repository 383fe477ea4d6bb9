/*
 * Shows or clears the offer message under the card number field. A null value restores the default
 * field background, resets the offer text to its string resource and hides it. Any other string
 * sets the red-named background and shows that string in a different color. Both branches need an
 * attached context for the color lookup.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class OfferBannerObserver(private val fragment: AddCardFragment) : Observer<String?> {
    override fun onChanged(t: String?) {
        val offerText = t
        if (offerText == null) {
            fragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            fragment.offerText?.apply {
                text = fragment.resources.getString(R.string.payu_offer_s)
                visibility = View.GONE
                setTextColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_0065ff))
            }
        } else {
            fragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_red)
            fragment.offerText?.apply {
                text = offerText
                visibility = View.VISIBLE
                setTextColor(ContextCompat.getColor(fragment.context!!, R.color.payu_color_de350b))
            }
        }
    }
}
