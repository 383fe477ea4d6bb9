/*
 * Drives the card-number error state from a nullable message: null restores the default field
 * background and hides the offer text, resetting it to the default string and colour, while any
 * message is shown with the error drawable and colour.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class ErrorTextObserver(private val addCardFragment: AddCardFragment) : Observer<String?> {
    override fun onChanged(text: String?) {
        when {
            text == null ->{
                addCardFragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                addCardFragment.offerText?.text = addCardFragment.resources.getString(R.string.payu_offer_s)
                addCardFragment.offerText?.visibility = View.GONE
                // context!! throws if the fragment is detached when the value arrives.
                addCardFragment.offerText?.setTextColor(ContextCompat.getColor(addCardFragment.context!!,R.color.payu_color_0065ff))
            }
            else ->{
                addCardFragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_red)
                addCardFragment.offerText?.text = text
                addCardFragment.offerText?.visibility = View.VISIBLE
                addCardFragment.offerText?.setTextColor(ContextCompat.getColor(addCardFragment.context!!, R.color.payu_color_de350b))
            }
        }
    }
}
