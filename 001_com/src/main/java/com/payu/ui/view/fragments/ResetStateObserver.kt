/*
 * Raises the shared reset flag after a saved-card event and may request a fresh add-card screen.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.FragmentModel

class ResetStateObserver(val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(isSaved: Boolean) {
        // When the add-card option is hidden, only the flag is set, whatever isSaved holds.
        if (fragment.shouldHideAddCard) {
            fragment.sharedViewModel?.resetFlag?.value = true
            fragment.sharedViewModel?.resetFlag?.value = true
        } else if (isSaved) {
            fragment.sharedViewModel?.resetFlag?.value = true
            // Otherwise a save also posts, through dataCleared, a request for a new
            // AddCardFragment tagged ReplacedFragment and kept off the back stack.
            fragment.sharedViewModel?.dataCleared?.let { liveData ->
                val fragmentRequest = FragmentModel()
                fragmentRequest.fragment = AddCardFragment()
                fragmentRequest.addToBackStack = false
                fragmentRequest.tag = "ReplacedFragment"
                liveData.value = fragmentRequest
            }
        }
    }
}
