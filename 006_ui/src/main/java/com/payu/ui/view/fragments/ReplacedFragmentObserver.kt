/*
 * Every change raises the shared view model's reset flag. When add-card is not hidden and the
 * value is true, a model is posted that swaps in a new AddCardFragment tagged "ReplacedFragment",
 * with no back stack entry.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.FragmentModel

class ReplacedFragmentObserver(val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(change: Boolean?) {
        // With add-card hidden, the emitted value is not read; otherwise a null value throws at
        // the assertion.
        if (fragment.shouldHideAddCard) {
            fragment.sharedViewModel?.resetFlag?.value = true
            fragment.sharedViewModel?.resetFlag?.value = true
        } else {
            if (change!!) {
                fragment.sharedViewModel?.resetFlag?.value = true
                fragment.sharedViewModel?.dataCleared?.let {
                    it.value = FragmentModel().apply {
                        this.fragment = AddCardFragment()
                        addToBackStack = false
                        tag = "ReplacedFragment"
                    }
                }
            }
        }
    }
}
