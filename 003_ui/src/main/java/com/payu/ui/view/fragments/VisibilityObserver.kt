package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

// Visibility of the text according to the conditions
class VisibilityObserver(private val fragment: AddCardFragment)
    : Observer<Boolean> {

    // Whenever the visibility of text changes
    override fun onChanged(visibility: Boolean?) {
        // A null value throws instead of defaulting to hidden.
        val isVisible = visibility!!
        // Making text visible or gone according to visibility
        fragment.emiInterestText?.visibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}
