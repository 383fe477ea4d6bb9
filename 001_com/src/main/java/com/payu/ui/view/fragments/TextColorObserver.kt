/*
 * Colours the add-card offer text with each non-null colour resource id; null is ignored.
 */
package com.payu.ui.view.fragments

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

class TextColorObserver(val fragment: AddCardFragment) : Observer<Int?> {
    override fun onChanged(colorRes: Int?) {
        colorRes?.let { fragment.offerText?.setTextColor(ContextCompat.getColor(fragment.context!!, it)) }
    }
}
