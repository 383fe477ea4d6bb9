/*
 * On a true value, gives the fragment's CVV layout the highlighted edit-text background and hides
 * the CVV error text; a false value changes nothing, so neither effect is undone here.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer
import com.payu.ui.R

class BackgroundHighlightObserver(val holder: AddCardFragment):Observer<Boolean> {
    override fun onChanged(isVisible: Boolean) {
        if(isVisible) {
            holder.cvvLayout?.apply{
                setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext_highlighted)
            }
            holder.cvvErrorText?.visibility = View.GONE
        }
    }
}
