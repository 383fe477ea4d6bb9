/*
 * Sets each non-null drawable resource id as the mobile number layout's background; null is
 * ignored.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundObserver(val fragment: AddCardFragment) : Observer<Int?> {
    override fun onChanged(colorRes: Int?) {
        colorRes?.let { fragment.mobileNumberLayout?.setBackgroundResource(it) }
    }
}
