/*
 * Hides the add-card fragment's save-card switch (GONE) when the observed flag is true and shows
 * it when false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

internal class SwitchVisibilityObserver(private val fragment: AddCardFragment) :
    Observer<Boolean> {
    override fun onChanged(result: Boolean) {
        if (result) {
            fragment.saveCardSwitch?.visibility = View.GONE
        } else {
            fragment.saveCardSwitch?.visibility = View.VISIBLE
        }
    }
}
