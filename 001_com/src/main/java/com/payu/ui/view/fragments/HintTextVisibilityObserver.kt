/*
 * Shows the EMI interest text for true and sets it to GONE for false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class HintTextVisibilityObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        fragment.emiInterestText?.visibility = if (t) View.VISIBLE else View.GONE
    }
}
