/*
 * Holds the saved-card list for a screen that shows only as many cards as fit in the available
 * height, with a view more/less toggle and card deletion. refreshVisibleCards turns a pixel height
 * into a card count, and filterCards trims the list to that count. filterCards uses a copy that
 * skips a leading Sodexo entry when delete mode is on or the call comes from "Cards". After a
 * delete succeeds, onDeletedSuccessfully removes the card whose token matches cardTokenToDelete,
 * publishes the list again and switches to delete-icon mode.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.util.DisplayMetrics
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import kotlin.math.roundToInt

class SavedCardsViewModel(application: Application, mParam: Map<String, Any>) : AndroidViewModel(application), OnDeleteSavedOptionListener {

    /**
     * Cast with no null check, so "PayUSavedCards" must be present. Removals in
     * onDeletedSuccessfully change this same list object.
     */
    var savedCards: ArrayList<PaymentMode> = mParam["PayUSavedCards"] as ArrayList<PaymentMode>
    var moreCardsAvailable = MutableLiveData<Boolean>()
    var titleText = MutableLiveData<String>()
    var viewMoreLabel = MutableLiveData<String>()
    var viewMoreExpanded = MutableLiveData<Boolean>()
    var viewMoreVisible = MutableLiveData<Boolean>()
    var loadingVisible = MutableLiveData<Boolean>()
    var deleteInProgress = MutableLiveData<Boolean>()
    var addCardEnabled = MutableLiveData<Boolean>()
    var showListWithDeleteIcon = MutableLiveData<Boolean>()
    var progressVisible = MutableLiveData<Boolean>()
    var noCardsLeft = MutableLiveData<Boolean>()
    var errorResponse = MutableLiveData<ErrorResponse>()
    var cardsUnchangedNotice = MutableLiveData<Boolean>()
    /**
     * Set by updateViewMoreVisibility to the list height passed there.
     */
    var expandedCardCount: Int? = null
    var viewMoreButtonVisible = MutableLiveData<Boolean>()

    var deleteConfirmed = MutableLiveData<Boolean>()
    var messageText = MutableLiveData<String>()
    val app: Application
    var selectedSavedCard: SavedCardOption? = null

    /**
     * Compared with each card's token in onDeletedSuccessfully to find the card to remove.
     */
    var cardTokenToDelete: String? = null
    /**
     * The last count computed by refreshVisibleCards, read again after a delete.
     */
    var visibleCardCountCache: Int? = null
    val visibleCards = MutableLiveData<ArrayList<PaymentMode>>()
    /**
     * Rebuilt by copyCardList as savedCards minus a leading Sodexo entry.
     */
    var displayedCards: ArrayList<PaymentMode>

    val deleteMessage = MutableLiveData<String>()

    init {
        this.app = application
        displayedCards = ArrayList()
    }


    /**
     * Divides by xdpi / 160 and rounds; for example, 300 px on a screen with xdpi 320 gives 300 /
     * 2 = 150.
     */
    fun convertPixelsToDp(px: Int): Int {
        val resources = app.resources
        val metrics = resources.displayMetrics
        return (px / (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }

    fun refreshVisibleCards(contentHeight: Int, initiatedFrom: String) {
        // Number of saved cards that fit into the given height
        val itemHeight = convertPixelsToDp(app.resources.getDimension(R.dimen.payu_saved_card_item_height).toInt())
        // Integer division leaves out a card that only partly fits: with 60 dp items and 330 dp of
        // content, 5 cards fit. An item height that converts to 0 dp would make this division
        // throw.
        val visibleCardCount = convertPixelsToDp(contentHeight) / itemHeight
        visibleCardCountCache = visibleCardCount
        visibleCards.value = filterCards(visibleCardCount, savedCards, initiatedFrom)
    }

    /**
     * Always rebuilds displayedCards first. When the source is longer than the count, only the
     * first visibleCardCount entries are returned and moreCardsAvailable is set; for example, 7
     * cards with a count of 5 give 5 cards and true.
     */
    fun filterCards(visibleCardCount: Int, list: ArrayList<PaymentMode>, initiatedFrom: String): ArrayList<PaymentMode> {
        copyCardList()
        val filteredCards = if (showListWithDeleteIcon.value == true || initiatedFrom == "Cards") {
            displayedCards
        } else
            list
        return if (filteredCards.size > visibleCardCount) {
            moreCardsAvailable.value = true
            ArrayList<PaymentMode>(filteredCards.take(visibleCardCount))
        } else {
            moreCardsAvailable.value = false
            ArrayList<PaymentMode>(filteredCards)
        }
    }

    /**
     * The label decides the direction. The "view more" text expands to the full savedCards list.
     * Any other label, including null, only resets the flag and the label and leaves visibleCards
     * unchanged.
     */
    fun onViewMoreClicked(label: String?) {
        if (app.getString(R.string.payu_view_more_cards).equals(label, ignoreCase = false)) {
            viewMoreLabel.value = app.getString(R.string.payu_view_less_cards)
            viewMoreExpanded.value = true
            visibleCards.value = savedCards
        } else {
            viewMoreExpanded.value = false
            viewMoreLabel.value = app.getString(R.string.payu_view_more_cards)
        }
    }

    /**
     * Shows the button only when the height is above one item's pixel height, and always resets
     * the label to "view more".
     */
    fun updateViewMoreVisibility(listHeight: Int) {
        val itemHeight = app.resources.getDimension(R.dimen.payu_saved_card_item_height).toInt()
        if (listHeight > 0 && listHeight > itemHeight) {
            expandedCardCount = listHeight
            viewMoreButtonVisible.value = true
        } else {
            viewMoreButtonVisible.value = false
        }
        viewMoreLabel.value = app.getString(R.string.payu_view_more_cards)
    }

    /**
     * A new copy is made each time, so later changes to displayedCards do not affect savedCards.
     */
    fun copyCardList() {
        displayedCards.clear()
        displayedCards = ArrayList(savedCards)

        // A leading Sodexo option is left out of the displayed list.
        if (savedCards.isNotEmpty())
            if (savedCards[0].type == PaymentType.SODEXO)
                displayedCards.removeAt(0)
    }

    override fun onDeletedSuccessfully() {
        if (savedCards.isNotEmpty()) {

            // Remove the deleted card from the list
            for (paymentMode in savedCards) {
                // Sodexo entries are never matched. For every other entry, the first optionDetail
                // element is cast to SavedCardOption, so it must be present and of that type.
                if (paymentMode.type == PaymentType.SODEXO) {
                    continue
                }
                if (((paymentMode.optionDetail!![0] as SavedCardOption).cardToken == cardTokenToDelete)) {
                    savedCards.remove(paymentMode)
                    // Stopping right after the removal ends the loop before it moves on over the
                    // changed list.
                    break
                }
            }

            // If the delete left the list empty, only noCardsLeft is set and delete mode is not
            // entered.
            if (savedCards.isEmpty()) {
                noCardsLeft.value = true
                return
            }

            // Update view more button visibility
            if (visibleCards.value == null || visibleCards.value!!.size != savedCards.size) {
                // Raised when nothing was shown or when the shown count differs from the new
                // total. Otherwise, if the new total equals the cached fitting count,
                // moreCardsAvailable is cleared.
                cardsUnchangedNotice.value = true
            } else if (savedCards.size == visibleCardCountCache) {
                moreCardsAvailable.value = false
            }

            // visibleCards now refers to savedCards itself rather than a trimmed copy.
            visibleCards.value = savedCards
        } else {
            noCardsLeft.value = true
            return
        }

        // Refresh the displayed list and show it with delete icons
        copyCardList()
        // Delete mode makes later filterCards calls use displayedCards.
        showListWithDeleteIcon.value = true
    }

    override fun onError(errorResponse: ErrorResponse) {
        this.errorResponse.value = errorResponse
    }

    /**
     * Passes the progress flag of the delete request on to the view.
     */
    override fun showProgressDialog(showDialog: Boolean) {
        progressVisible.value = showDialog
    }
}
