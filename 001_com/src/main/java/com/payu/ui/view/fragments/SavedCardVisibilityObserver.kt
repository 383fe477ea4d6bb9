/*
 * Acts only on a true value and does nothing on false. It records the view model's saved-card
 * total as the fragment's height and caches it in PayuUiHelper. It then detaches the fragment's
 * global layout listener, sets the cards title and loads the cards. LayoutSizeListener registers
 * this observer and reads the cached heights on later layouts.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.PayuUiHelper

internal class SavedCardVisibilityObserver(private val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(visible: Boolean) {
        if (visible) {
            // With a null view model, savedCardHeight becomes null and the !! below throws.
            fragment.savedCardHeight = fragment.cardViewModel?.totalsSavedCard
            if (fragment.shouldHideAddCard || fragment.shouldShowManageCards) {
                // The height goes to savedCardHeight when add-card is hidden or manage-cards is shown,
                // else to savedCardHeightWithAddCard; a null savedCardHeight throws here.
                PayuUiHelper.savedCardHeight = fragment.savedCardHeight!!
            } else {
                PayuUiHelper.savedCardHeightWithAddCard = fragment.savedCardHeight!!
            }
            // Removing the listener stops later layout passes from running the height update
            // again.
            fragment.containerLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(fragment.globalLayoutListener)
            fragment.cardViewModel?.apply {
                if (fragment.shouldHideAddCard) cardsTitle.value = application.getString(R.string.payu_saved_option)
                else cardsTitle.value = application.getString(R.string.payu_saved_card)
            }
            fragment.cardViewModel?.loadCards(fragment.savedCardHeight!!, fragment.initiatedFrom)
        }
    }
}
