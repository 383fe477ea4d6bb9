/*
 * Hides the saved-cards header with GONE on true and shows it on false, the reverse of the value.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class InverseVisibilityObserver(private val owner: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(shouldHide: Boolean) {
        if (shouldHide) owner.savedCardsHeader?.visibility = View.GONE
        else owner.savedCardsHeader?.visibility = View.VISIBLE
    }
}
