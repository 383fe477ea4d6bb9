package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.ViewUtils

class SavedOptionObserver(private val activeCpRadioButton: SavedCardsFragment?): Observer<Boolean> {
    
    override fun onChanged(it: Boolean) {
        // Only true triggers the selection; false is ignored.
        if (it) {
            // The pending index mirrors the view model's selection. The !! below throws if
            // selectedIndex was null.
            activeCpRadioButton?.savedCardHeight = activeCpRadioButton?.cardViewModel?.totalsSavedCard
            if (activeCpRadioButton?.shouldHideAddCard != true && activeCpRadioButton?.shouldShowManageCards != true) {
                // Manage-card mode, where the add card is shown and this is not the delete page,
                // stores into the manage index; every other mode stores into the checkout index.
                ViewUtils.setSavedCardHeightWithAddCard(activeCpRadioButton?.savedCardHeight!!)
            } else {
                ViewUtils.setSavedCardHeight(activeCpRadioButton.savedCardHeight!!)
            }
            // Detaches the layout listener so it stops firing after a selection.
            activeCpRadioButton?.containerLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(activeCpRadioButton.globalLayoutListener)
            if (activeCpRadioButton?.cardViewModel != null) {
                if (activeCpRadioButton.shouldHideAddCard) {
                    activeCpRadioButton.cardViewModel!!.cardsTitle.value=activeCpRadioButton.cardViewModel!!.application.getString(R.string.payu_saved_option)
                } else {
                    activeCpRadioButton.cardViewModel!!.cardsTitle.value=activeCpRadioButton.cardViewModel!!.application.getString(R.string.payu_saved_card)
                }
            }
            activeCpRadioButton?.cardViewModel?.loadCards(activeCpRadioButton.savedCardHeight!!, activeCpRadioButton.initiatedFrom)
        }
        }
}
