/*
 * Hides the saved-cards header while an error is signalled and shows it otherwise, so the header
 * is visible only when there is no error.
 */
package com.payu.ui.view.fragments

import android.widget.TextView
import androidx.lifecycle.Observer

class ErrorObserver(private val modesFragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(showError: Boolean?) {
        when {
            showError!! -> modesFragment.savedCardsHeader?.visibility = TextView.GONE
            else -> modesFragment.savedCardsHeader?.visibility = TextView.VISIBLE
        }
    }
}
