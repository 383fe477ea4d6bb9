package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.UiUtils

class SavedOptionObserver(private val activeCpRadioButton: SavedCardsFragment?): Observer<Boolean> {
    
    override fun onChanged(it: Boolean) {
        // Only true triggers the selection; false is ignored.
        if (it) {
            // The pending index mirrors the view model's selection. The !! below throws if
            // selectedIndex was null.
            activeCpRadioButton?.pendingIndex = activeCpRadioButton?.manageCardsViewModel?.selectedIndex
            if (activeCpRadioButton?.hideAddCard != true && activeCpRadioButton?.isDeletePage != true) {
                // Manage-card mode, where the add card is shown and this is not the delete page,
                // stores into the manage index; every other mode stores into the checkout index.
                UiUtils.phonePeRemovedFromManageCardTypeIndex = activeCpRadioButton?.pendingIndex!!
            } else {
                UiUtils.phonePeRemovedFromCheckoutCardTypeIndex = activeCpRadioButton.pendingIndex!!
            }
            // Detaches the layout listener so it stops firing after a selection.
            activeCpRadioButton?.transparentLayer?.viewTreeObserver?.removeOnGlobalLayoutListener(activeCpRadioButton.layoutListener)
            if (activeCpRadioButton?.manageCardsViewModel != null) {
                if (activeCpRadioButton.hideAddCard) {
                    activeCpRadioButton.manageCardsViewModel!!.titleLiveData.value=activeCpRadioButton.manageCardsViewModel!!.context.getString(R.string.payu_saved_option)
                } else {
                    activeCpRadioButton.manageCardsViewModel!!.titleLiveData.value=activeCpRadioButton.manageCardsViewModel!!.context.getString(R.string.payu_saved_card)
                }
            }
            activeCpRadioButton?.manageCardsViewModel?.selectIndex(activeCpRadioButton.pendingIndex!!)
        }
        }
}
