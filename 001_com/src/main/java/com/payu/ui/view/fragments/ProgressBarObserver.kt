/*
 * Shows the mobile-number progress bar of an AddCardFragment while the flag is true and sets it to
 * GONE otherwise.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

internal class ProgressBarObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(show: Boolean) {
        if (show) fragment.mobileNumberProgress?.visibility = View.VISIBLE
        else fragment.mobileNumberProgress?.visibility = View.GONE
    }
}
