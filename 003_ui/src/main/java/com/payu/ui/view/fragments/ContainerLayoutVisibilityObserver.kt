/*
 * Shows the saved-cards fragment's view-more control on true and sets it GONE on false or null, so
 * it takes no layout space.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ContainerLayoutVisibilityObserver(private val fragment: SavedCardsFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.viewMoreCards?.visibility = View.VISIBLE
        } else {
            fragment.viewMoreCards?.visibility = View.GONE
        }
    }
}
