/*
 * Shows a non-empty observed message as informational offer text under the card-number field,
 * using the default field background and the colour the error observer uses for its null case.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.payu.ui.R

class InputErrorObserver(private val addCardFragment: AddCardFragment) : Observer<String> {
    override fun onChanged(text: String) {
        when {
            // An empty string is ignored, leaving whatever text and styling are already shown.
            text.isNotEmpty() -> {
                addCardFragment.cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                addCardFragment.offerText?.text = text
                addCardFragment.offerText?.visibility = View.VISIBLE
                addCardFragment.offerText?.setTextColor(
                    ContextCompat.getColor(
                        addCardFragment.context!!,
                        R.color.payu_color_0065ff
                    )
                )
            }
        }
    }
}
