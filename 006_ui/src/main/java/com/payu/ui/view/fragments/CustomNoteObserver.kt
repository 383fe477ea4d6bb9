/*
 * When the saved-cards fetch flag turns true, this sizes the saved-card area and removes the
 * fragment's global layout listener. It then sets the title and card note on the card view model
 * and asks the model to load cards. The height is stored on the fragment first, because the final
 * loadCards call reads it back from there.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PaymentType
import com.payu.ui.SdkUiInitializer
import com.payu.ui.R
import com.payu.ui.model.utils.ViewUtils

class CustomNoteObserver(val fragment: SavedCardsFragment) : Observer<Boolean> {
    override fun onChanged(fetched: Boolean) {
        if (fetched) {
            // A null height throws at the !! below.
            val savedCardHeight = fragment.cardViewModel?.totalsSavedCard
            fragment.savedCardHeight = savedCardHeight
            // If either flag is set, the plain height setter is used; otherwise the WithAddCard
            // variant is used.
            if (fragment.shouldHideAddCard || fragment.shouldShowManageCards) {
                ViewUtils.setSavedCardHeight(savedCardHeight!!)
            } else {
                ViewUtils.setSavedCardHeightWithAddCard(savedCardHeight!!)
            }
            // Once the height is known, the fragment's global layout listener is removed so later
            // layout passes no longer call it.
            fragment.containerLayout?.let { fragment.containerLayout?.viewTreeObserver?.let { viewTreeObserver -> viewTreeObserver.removeOnGlobalLayoutListener(fragment.globalLayoutListener) } }
            fragment.cardViewModel?.apply {
                if (fragment.shouldHideAddCard) {
                    cardsTitle.value = application.getString(R.string.payu_saved_option)
                } else {
                    cardsTitle.value = application.getString(R.string.payu_saved_card)
                }
                val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                // An empty note list gives null. Otherwise the last entry whose categories include
                // CARD wins: for entries A(CARD) and B(CARD), B's note is used. If nothing
                // matches, or the list is null, the value stays an empty string.
                modelSiNote.value = (
                        if (customNoteDetails?.isEmpty() == true) null
                        else run{
                            var customNote: String? = ""
                            customNoteDetails?.forEach { customNoteDetail ->
                                if (customNoteDetail.custom_note_category?.contains(PaymentType.CARD) == true) {
                                    customNote = customNoteDetail.custom_note
                                }
                            }
                            customNote
                        })
            }
            fragment.cardViewModel?.loadCards(fragment.savedCardHeight!!, fragment.initiatedFrom)
        }
    }
}
