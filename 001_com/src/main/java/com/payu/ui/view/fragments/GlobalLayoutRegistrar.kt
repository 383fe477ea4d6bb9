/*
 * On each true value, registers a new CardHeightLayoutListener on the container layout's view tree
 * so it runs after a later layout pass; false does nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class GlobalLayoutRegistrar<T>(private val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        if (t) {
            val viewTreeObserver = fragment.containerLayout?.viewTreeObserver
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(CardHeightLayoutListener(fragment))
            }
        }
    }
}
