/*
 * Sets the offer text colour from each observed colour resource id, resolved with the fragment's
 * context, which must be attached.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

class TextColorObserver(private val addCardFragment: AddCardFragment) : Observer<Int> {
    override fun onChanged(value: Int) {
        addCardFragment.offerText?.setTextColor(ContextCompat.getColor(addCardFragment.context!!, value))
    }
}
