package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.model.utils.PayuUiHelper

/**
 * Acts only on true: it stores the selected card index, stops the layout listener, sets the title
 * and then selects that card.
 */
internal class SavedCardVisibilityObserver(private val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(visible: Boolean) {
        if (visible) {
            fragment.cardIndex = fragment.savedCardsViewModel?.selectedIndex
            if (fragment.shouldHideAddCard || fragment.shouldShowManageCards) {
                // The index goes to tooltipStyle when add-card is hidden or manage-cards is shown,
                // else to tooltipGravity; a null selectedIndex throws here.
                PayuUiHelper.tooltipStyle = fragment.cardIndex!!
            } else {
                PayuUiHelper.tooltipGravity = fragment.cardIndex!!
            }
            // Removing the listener stops LayoutSizeListener from running again on later layout
            // passes.
            fragment.transparentLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(fragment.layoutListener)
            fragment.savedCardsViewModel?.apply {
                if (fragment.shouldHideAddCard) titleLiveData.value = context.getString(R.string.payu_saved_option)
                else titleLiveData.value = context.getString(R.string.payu_saved_card)
            }
            fragment.savedCardsViewModel?.selectCard(fragment.cardIndex!!)
        }
    }
}
