/*
 * Shows a non-empty message in offerText in blue and gives the card-number field its normal
 * rounded background.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class ErrorTextObserver(private val owner: AddCardFragment) : Observer<String?> {
    override fun onChanged(message: String?) {
        // A null or empty message changes nothing, so any earlier text stays.
        if (message != null && message.length > 0) {
            owner.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            owner.offerText?.apply {
                text = message
                visibility = View.VISIBLE
                setTextColor(ContextCompat.getColor(owner.context!!, R.color.payu_color_0065ff))
            }
        }
    }
}
