/*
 * Closes the saved-cards fragment's bottom sheet when the flag is true; false does nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BottomSheetDismissObserver(val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(dismiss: Boolean) {
        if(dismiss){
            fragment.bottomSheet?.dismiss()
        }
    }
}
