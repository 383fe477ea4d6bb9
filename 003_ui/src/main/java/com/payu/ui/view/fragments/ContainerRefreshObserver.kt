/*
 * Calls the SavedCardsFragment's onScrollVisibilityChanged with true whenever true is posted;
 * other values do nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class ContainerRefreshObserver(private val fragment: SavedCardsFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.onScrollVisibilityChanged(true)
        }
    }
}
