/*
 * Reacts to a request to leave the saved-cards sheet by setting the view model's dismiss event,
 * and possibly by posting a tab that replaces the current fragment.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.model.models.TabItem

class FragmentReplaceObserver(val host: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(bool: Boolean) {
        // hideAddCard takes priority, so the sheet is dismissed whatever value arrives and no
        // fragment is swapped.
        if (host.hideAddCard) {
            host.savedCardsViewModel?.dismissEvent()?.value = true
            host.savedCardsViewModel?.dismissEvent()?.value = true
        } else if (bool) {
            host.savedCardsViewModel?.dismissEvent()?.value = true
            // Posts a hidden AddCardFragment tab to replacedFragment for its observer to swap in.
            host.savedCardsViewModel?.replacedFragment()?.let { value ->
                value.value = TabItem().also {
                    it.fragment = AddCardFragment()
                    it.isVisible = false
                    it.title = "ReplacedFragment"
                }
            }
        }
    }
}
