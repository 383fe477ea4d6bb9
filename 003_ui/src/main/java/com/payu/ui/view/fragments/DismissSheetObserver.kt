/*
 * Dismisses the host's bottom sheet when true arrives, ignores false, and does nothing while the
 * sheet is null.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class DismissSheetObserver(val host: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(it: Boolean) {
        if (it) {
            host.bottomSheet?.dismiss()
        }
    }
}
