/*
 * Holds the saved-card list passed in under "PayUSavedCards" and decides how many of those cards
 * the screen shows. updateVisibleCards turns a pixel height into the number of cards that fit and
 * publishes that many, along with a show-more flag; onViewMoreClicked switches between that
 * trimmed list and the full one. As the delete listener, it removes the card at deleteIndex once a
 * delete succeeds and reports errors and progress through LiveData.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.util.DisplayMetrics
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import kotlin.math.roundToInt

class PaymentViewModel2(
    application: Application,
    mParam: Map<String, Any>
) :
    AndroidViewModel(application), OnDeleteSavedOptionListener {

    val applicationContext: Application = application
    val savedCards = mParam["PayUSavedCards"] as ArrayList<PaymentMode>
    var selectedCard: SavedCardOption? = null
    val visibleCards = MutableLiveData<ArrayList<PaymentMode>>()

    var isShowMoreVisible = MutableLiveData<Boolean>()
    var buttonText = MutableLiveData<String>()
    var viewMoreLabel = MutableLiveData<String>()
    var isExpanded = MutableLiveData<Boolean>()
    var isCardListVisible = MutableLiveData<Boolean>()
    var isDeleteEnabled = MutableLiveData<Boolean>()
    var isAddCardVisible = MutableLiveData<Boolean>()
    var isLoadingCards = MutableLiveData<Boolean>()
    var isCardsChanged = MutableLiveData<Boolean>()
    var isProgressVisible = MutableLiveData<Boolean>()
    var isNoCardsLeft = MutableLiveData<Boolean>()
    var deleteError = MutableLiveData<ErrorResponse>()
    var isRefreshNeeded = MutableLiveData<Boolean>()
    var isViewMoreNeeded = MutableLiveData<Boolean>()
    /**
     * Must be set before a delete succeeds; when it is null, onDeletedSuccessfully removes
     * nothing.
     */
    var deleteIndex: Int? = null
    /**
     * Number of cards that fit, stored by updateVisibleCards. Until it is set, collapsing in
     * onViewMoreClicked leaves visibleCards unchanged.
     */
    var visibleItemCount: Int? = null
    var cardCount: Int? = null

    /**
     * Divides by xdpi over the 160 dpi baseline and rounds to the nearest whole number. Example:
     * 300 px at 320 xdpi gives 300 / 2 = 150.
     */
    fun pxToDp(px: Int): Int {
        val displayMetrics: DisplayMetrics = applicationContext.resources.displayMetrics
        return (px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }

    fun updateVisibleCards(height: Int) {
        val cardHeight = applicationContext.resources.getDimension(R.dimen.payu_saved_card_item_height).toInt()

        val cardHeightDp = pxToDp(cardHeight)
        val adjustedScreenHeight = pxToDp(height)
        // Integer division rounds down. Example: a 900 px area and a 200 px card at 320 xdpi give
        // 450 / 100 = 4 cards.
        val itemCount = adjustedScreenHeight / cardHeightDp

        visibleItemCount = itemCount
        visibleCards.value = limitCards(itemCount, savedCards)
    }

    /**
     * Returns a new list of at most itemCount cards and sets isShowMoreVisible when cards were
     * dropped.
     */
    fun limitCards(
        itemCount: Int,
        list: ArrayList<PaymentMode>
    ): ArrayList<PaymentMode> {
        return if (list.size > itemCount) {
            isShowMoreVisible.value = true
            ArrayList(list.take(itemCount))
        } else {
            isShowMoreVisible.value = false
            ArrayList(list)
        }
    }

    fun onViewMoreClicked(label: String?) {
        // The toggle is decided by the shown text. Any other label, null included, collapses back
        // to the cards that fit.
        if (label == applicationContext.getString(R.string.payu_view_more_cards)) {
            viewMoreLabel.value = applicationContext.getString(R.string.payu_view_less_cards)
            isExpanded.value = true
            visibleCards.value = savedCards
        } else {
            isExpanded.value = false
            viewMoreLabel.value = applicationContext.getString(R.string.payu_view_more_cards)
            visibleItemCount?.let { visibleCards.value = limitCards(it, savedCards) }
        }
    }

    fun onCardListHeightChanged(height: Int) {
        // Only an area taller than one card needs view-more. The label is reset to view-more
        // either way.
        if (height > 0 && height > applicationContext.resources.getDimension(R.dimen.payu_saved_card_item_height).toInt()) {
            cardCount = height
            isViewMoreNeeded.value = true
        } else {
            isViewMoreNeeded.value = false
        }
        viewMoreLabel.value = applicationContext.getString(R.string.payu_view_more_cards)
    }

    /**
     * When the list is expanded, visibleCards holds savedCards itself, so the sizes still match
     * after the removal. Every case with cards left ends by publishing the full savedCards.
     */
    override fun onDeletedSuccessfully() {
        deleteIndex?.let { savedCards.removeAt(it) }
        if (savedCards.isEmpty()) {
            isNoCardsLeft.value = true
        } else {
            val visible = visibleCards.value
            // When the sizes match, the show-more control is hidden if the remaining cards exactly
            // fill the space. Otherwise a refresh is flagged.
            if (visible != null && visible.size == savedCards.size) {
                val count = visibleItemCount
                if (count != null && savedCards.size == count) {
                    isShowMoreVisible.value = false
                }
            } else {
                isRefreshNeeded.value = true
            }
            visibleCards.value = savedCards
            isCardsChanged.value = true
        }
    }

    override fun onError(errorResponse: ErrorResponse) {
        deleteError.value = errorResponse
    }

    override fun showProgressDialog(isShow: Boolean) {
        isProgressVisible.value = isShow
    }
}
