/*
 * Dismisses the saved-cards bottom sheet once a deletion is reported as true; false is ignored.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class DismissSheetObserver(val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(isDeleted: Boolean) {
        if (isDeleted) fragment.bottomSheet?.dismiss()
    }
}
