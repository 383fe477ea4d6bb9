/*
 * On true, sizes the saved-card list from the view model's total, removes the fragment's global
 * layout listener, sets the cards title and loads the cards; on false it does nothing. The stored
 * height set first is reused by the sizing call and by loadCards.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.ViewUtils

class SavedOptionObserver(private val fragment: SavedCardsFragment?): Observer<Boolean> {
    
    override fun onChanged(it: Boolean) {
        if (it) {
            // The saved-card height mirrors the view model's total. The !! below throws if
            // it was null.
            fragment?.savedCardHeight = fragment?.cardViewModel?.totalsSavedCard
            // The add-card height variant applies only when add card is shown and manage cards is
            // not; a null fragment also takes this branch and throws at the !!.
            if (fragment?.shouldHideAddCard != true && fragment?.shouldShowManageCards != true) {
                ViewUtils.setSavedCardHeightWithAddCard(fragment?.savedCardHeight!!)
            } else {
                ViewUtils.setSavedCardHeight(fragment.savedCardHeight!!)
            }
            // Once removed, the listener gets no further layout callbacks from the container.
            fragment?.containerLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(fragment.globalLayoutListener)
            if (fragment?.cardViewModel != null) {
                // The title is payu_saved_option when add card is hidden, and payu_saved_card
                // otherwise.
                if (fragment.shouldHideAddCard) {
                    fragment.cardViewModel!!.cardsTitle.value=fragment.cardViewModel!!.application.getString(R.string.payu_saved_option)
                } else {
                    fragment.cardViewModel!!.cardsTitle.value=fragment.cardViewModel!!.application.getString(R.string.payu_saved_card)
                }
            }
            // loadCards receives the same height used for sizing above, along with the fragment's
            // initiatedFrom value.
            fragment?.cardViewModel?.loadCards(fragment.savedCardHeight!!, fragment.initiatedFrom)
        }
        }
}
