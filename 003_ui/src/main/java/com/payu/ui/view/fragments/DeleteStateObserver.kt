/*
 * Shows the saved-cards manage layout for a true flag and removes it from layout otherwise; a null
 * flag throws at the assertion.
 */
package com.payu.ui.view.fragments

import android.widget.RelativeLayout
import androidx.lifecycle.Observer

class DeleteStateObserver(private val savedCardsFragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean?) {
        when {
            value!! -> savedCardsFragment.manageLayout?.visibility = RelativeLayout.VISIBLE
            else -> savedCardsFragment.manageLayout?.visibility = RelativeLayout.GONE
        }
    }
}
