/*
 * Keeps the saved-cards list and works out how many cards fit, which cards are shown, and the
 * view-more and delete state, all published through LiveData. savedCards comes from the
 * constructor map. filteredCards is a copy of it without a leading SODEXO entry, and resetCards
 * rebuilds it. refreshCardList turns a height into a card count and passes it to limitCards, which
 * picks one of the lists and shortens it. Deletions arrive through onDeletedSuccessfully, which
 * needs deleteCardToken to be set first.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.util.DisplayMetrics
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import kotlin.math.roundToInt

class SavedCardsViewModel2(application: Application, mParam: Map<String, Any?>) :
    BaseViewModel(application), OnDeleteSavedOptionListener {

    var showViewMoreButton = MutableLiveData<Boolean>()
    var showAddCard = MutableLiveData<Boolean>()
    var hintText = MutableLiveData<String>()
    var selectedCard: SavedCardOption? = null
    /**
     * Unchecked cast: the map must hold a list under this key, or construction throws.
     */
    var savedCards: ArrayList<PaymentMode> = mParam["PayUSavedCards"] as ArrayList<PaymentMode>
    /**
     * Compared with each non-SODEXO card's cardToken in onDeletedSuccessfully.
     */
    var deleteCardToken: String? = null
    /**
     * Written by refreshCardList and compared with the savedCards size after a delete.
     */
    var lastVisibleCount: Int? = null
    var visibleCount: Int? = null

    fun pxToDp(dp: Int): Int {
        // Divides by xdpi over DENSITY_DEFAULT (160); for example, with xdpi 320 an input of 140
        // gives 70.
        return (dp / (application.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }

    // Card filtering based on the available height
    val displayedCards = MutableLiveData<ArrayList<PaymentMode>>()
    var filteredCards = ArrayList<PaymentMode>()

    fun refreshCardList(height: Int, initiatedFrom: String) {
        val calculatedSize =
            pxToDp(application.resources.getDimension(R.dimen.payu_dimen_7dp).toInt())
        // Integer division drops a card that only partly fits; for example, a converted height of
        // 50 with a card size of 7 gives 7 cards.
        val visibleCount = pxToDp(height) / calculatedSize
        lastVisibleCount = visibleCount
        displayedCards.value = limitCards(visibleCount, savedCards, initiatedFrom)
    }

    val cardsHeader = MutableLiveData<String>()
    var viewMoreVisible = MutableLiveData<Boolean>()
    var headerText = MutableLiveData<String>()
    var viewMoreText = MutableLiveData<String>()
    var isViewingAll = MutableLiveData<Boolean>()
    var cardsEnabled = MutableLiveData<Boolean>()
    var showDeleteDialog = MutableLiveData<Boolean>()
    var showBanner = MutableLiveData<Boolean>()
    var showSodexoBanner = MutableLiveData<Boolean>()
    var showListWithDeleteIcon = MutableLiveData<Boolean>()
    var savedCardsEmpty = MutableLiveData<Boolean>()
    var cardDeleted = MutableLiveData<Boolean>()

    fun limitCards(
        maxVisibleCards: Int,
        list: ArrayList<PaymentMode>,
        initiatedFrom: String
    ): ArrayList<PaymentMode> {
        // Rebuilds filteredCards first, so the branches below read a fresh copy of savedCards.
        resetCards()
        val finalList: ArrayList<PaymentMode>
        // In delete mode, or when started from "Cards", the leading SODEXO entry is left out;
        // otherwise the list passed in is used unchanged.
        when {
            showListWithDeleteIcon.value == true -> finalList = filteredCards
            initiatedFrom == "Cards" -> finalList = filteredCards
            else -> finalList = list
        }

        val limitedList = ArrayList<PaymentMode>()
        // For example, 5 cards with a maximum of 3 shows the first 3 with view-more on; 3 cards
        // with a maximum of 3 shows all of them with view-more off.
        if (finalList.size > maxVisibleCards) {
            viewMoreVisible.value = true
            limitedList.addAll(finalList.take(maxVisibleCards))
        } else {
            viewMoreVisible.value = false
            limitedList.addAll(finalList)
        }

        return limitedList
    }

    fun toggleViewMore(text: String?) {
        when {
            // The comparison is case-sensitive, and a null text never matches. Collapsing leaves
            // displayedCards as it is.
            text.equals(application.getString(R.string.payu_view_more_cards), false) -> {
                viewMoreText.value = application.getString(R.string.payu_view_less_cards)
                isViewingAll.value = true
                displayedCards.value = savedCards
            }

            else -> {
                isViewingAll.value = false
                viewMoreText.value = application.getString(R.string.payu_view_more_cards)
            }
        }
    }

    fun updateViewMoreVisibility(height: Int) {
        when {
            // Compares raw pixels with the raw dimension, without the dp conversion that
            // refreshCardList uses; visibleCount stores the height itself.
            height > 0 && height > application.resources.getDimension(R.dimen.payu_dimen_7dp)
                .toInt() -> {
                visibleCount = height
                showViewMoreButton.value = true
            }

            else -> showViewMoreButton.value = false
        }
        // The label resets to view-more whichever branch ran.
        viewMoreText.value = application.getString(R.string.payu_view_more_cards)
    }

    fun resetCards() {
        filteredCards.clear()
        filteredCards = ArrayList(savedCards)
        // Only the first element is checked, so a SODEXO entry anywhere else stays in the copy.
        if(savedCards.isNotEmpty() && savedCards[0].type == PaymentType.SODEXO){
            filteredCards.removeAt(0)

        }
    }

    override fun onDeletedSuccessfully() {
        if (savedCards.isNotEmpty()) {
            for (i in savedCards) {
                if (i.type == PaymentType.SODEXO) {
                    continue
                } else {
                    // Expects optionDetail to be non-null with a SavedCardOption first; otherwise
                    // this throws.
                    val card = i.optionDetail!![0] as SavedCardOption
                    if (card.cardToken == deleteCardToken) {
                        savedCards.remove(i)
                        // The break stops the loop right after the removal, so the iterator is
                        // never advanced over the changed list; at most the first match is
                        // removed.
                        break
                    }
                }
            }
            // Check if the displayedCards count doesn't match savedCards count
            val displayedCount = displayedCards.value?.size
            val savedCount = savedCards.size
            // A null displayedCount, meaning displayedCards was never set, counts as a mismatch.
            if (displayedCount != savedCount) {
                cardDeleted.value = true
            } else {
                // If counts match and equals lastVisibleCount, update viewMoreVisible
                val currentVisibleCount = savedCards.size
                if (lastVisibleCount != null && currentVisibleCount == lastVisibleCount) {
                    viewMoreVisible.value = false
                }
            }

            // Shows the full list, then rebuilds filteredCards and turns on delete mode, so later
            // limitCards calls use filteredCards.
            displayedCards.value = savedCards
            resetCards()
            showListWithDeleteIcon.value = true
        } else {
            // Reached only when savedCards was already empty on entry; a delete that empties the
            // list does not set this flag.
            savedCardsEmpty.value = true
        }
    }

    override fun onError(errorResponse: ErrorResponse) {
        paymentAmount.value = errorResponse
    }

    override fun showProgressDialog(show: Boolean) {
        progressDialogVisible.value = show
    }
}
