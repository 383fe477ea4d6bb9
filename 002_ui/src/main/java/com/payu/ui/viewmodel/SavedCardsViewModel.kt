/*
 * Holds the saved-cards screen state: the card list from the parameter map, a copy without a
 * leading SODEXO entry, and LiveData fields the UI observes. loadCards works out a card count from
 * a dimension and the screen density, rebuilds the copy and publishes a prefix of the chosen list.
 * onViewMoreClicked switches between that prefix and the full list. After a delete succeeds,
 * onDeletedSuccessfully removes the card whose token equals deleteToken, so that token must be set
 * first, and later loads then use the filtered copy.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import kotlin.math.roundToInt

class SavedCardsViewModel(application: Application, mParam: Map<String, Any?>) : BaseViewModel(application),
    OnDeleteSavedOptionListener {

    val savedCardsData = MutableLiveData<ArrayList<PaymentMode>>()
    var selectedCard: SavedCardOption? = null
    private val application2 = application

    val emptyState = MutableLiveData<Boolean>()
    val progressVisible = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<String>()
    val viewMoreText = MutableLiveData<String>()
    val showMoreButton = MutableLiveData<Boolean>()
    val toastMessage = MutableLiveData<String>()
    val cardsTitle = MutableLiveData<String>()
    val deleteStatus = MutableLiveData<Boolean>()
    val cardsVisible = MutableLiveData<Boolean>()
    val useFilteredList = MutableLiveData<Boolean>()
    val loadingState = MutableLiveData<Boolean>()
    val hasMoreCards = MutableLiveData<Boolean>()
    val refreshRequired = MutableLiveData<Boolean>()
    // Header state of the saved-cards screen (add-card header, manage group and text, title) and
    // the texts of the add-card option and the SI note.
    val showAddNewCard = MutableLiveData<Boolean>()
    val removeTopBar = MutableLiveData<Boolean>()
    val isShowManage = MutableLiveData<Boolean>()
    val isTopBtnAddCard = MutableLiveData<Boolean>()
    val setAccessOption = MutableLiveData<String>()
    val modelSiNote = MutableLiveData<String?>()
    /**
     * Unchecked cast of the map value, so construction throws if this key holds another type; the
     * list is not copied, and deletions change it in place.
     */
    val savedCardList = mParam["PayUSavedCards"] as ArrayList<PaymentMode>

    /**
     * Visible card count from the last loadCards call, compared with the list size after a delete.
     */
    private var previousCardCount: Int? = null
    var deleteToken: String? = null
    var displayedSavedCardList=ArrayList<PaymentMode>()
    var totalsSavedCard: Int? = null
    val savedCardsViewDataList = MutableLiveData<ArrayList<PaymentMode>>()

    fun updateViewMoreState(totalSavedCard: Int) {
        // getDimension returns pixels, so the threshold depends on density: at density 2.0 it is
        // 14, and a total of 15 shows the button and stores the total.
        if (totalSavedCard > 0 && totalSavedCard > application2.resources.getDimension(R.dimen.payu_dimen_7dp).toInt()) {
            totalsSavedCard = totalSavedCard
            showMoreButton.value = true
        } else {
            showMoreButton.value = false
        }
        viewMoreText.value = application2.getString(R.string.payu_view_more_cards)
    }

    fun loadCards(totalSavedCard: Int, initiatedFrom:String){
        val countSavedCardForIntialDisplay = application2.resources.getDimension(R.dimen.payu_dimen_7dp).toInt()
        // Dividing pixels by xdpi/160 roughly undoes the density scaling: 14 px at xdpi 320 gives
        // 7.
        val countSavedCards = (countSavedCardForIntialDisplay / (application2.resources.displayMetrics.xdpi / 160f)).roundToInt()
        val customSavedCardCount = (totalSavedCard / (application2.resources.displayMetrics.xdpi / 160f)).roundToInt()
        // Integer division: with a total of 20 at xdpi 320 this is 10 / 7 = 1, so one card is
        // shown and hasMoreCards is set if more exist.
        val numberOfClickOnShowMore = customSavedCardCount / countSavedCards
        previousCardCount = numberOfClickOnShowMore

        // Always Refresh Saved Cards Collection before load Cards
        refreshDisplayedCards()

        // The filtered copy is used once a delete has set useFilteredList; otherwise the full
        // list, which may start with SODEXO, is used.
        var savedCardsToBeDisplayed = if (useFilteredList.value == true) {
            displayedSavedCardList
        } else {
            savedCardList
        }

        if (initiatedFrom == "Cards") {
            savedCardsToBeDisplayed = displayedSavedCardList
        }

        val finalList = if (savedCardsToBeDisplayed.size > numberOfClickOnShowMore) {
            // Show More / More link
            hasMoreCards.value = true
            ArrayList(savedCardsToBeDisplayed.take(numberOfClickOnShowMore))
        } else {
            // Show All
            hasMoreCards.value = false
            ArrayList(savedCardsToBeDisplayed)
        }

        savedCardsData.value = finalList
    }

    fun onViewMoreClicked(label: String?) {
        // Case-sensitive match against the localized "view more" text; any other label, including
        // null, collapses the list without republishing the cards.
        if (application2.getString(R.string.payu_view_more_cards).equals(label, ignoreCase = false)) {
            viewMoreText.value = application2.getString(R.string.payu_view_less_cards)
            cardsVisible.value = true
            savedCardsData.value = savedCardList
        } else {
            cardsVisible.value = false
            viewMoreText.value = application2.getString(R.string.payu_view_more_cards)
        }
    }

    // Function to refresh the displayed saved card list
    fun refreshDisplayedCards() {
        // Clearing empties the old list object before the new shallow clone replaces it, so the
        // PaymentMode items stay shared with savedCardList.
        displayedSavedCardList.clear()
        displayedSavedCardList = savedCardList.clone() as ArrayList<PaymentMode>

        // Check if the first item in the list is of type SODEXO and remove it from the displayed list
        if (savedCardList.isNotEmpty() && savedCardList[0].type == PaymentType.SODEXO) {
            // Only index 0 is checked; a SODEXO entry at any other position stays in the copy.
            displayedSavedCardList.removeAt(0)
        }
    }

    override fun onDeletedSuccessfully() {
        if (savedCardList.isEmpty()) {
            emptyState.value = true
        } else {
            // Each non-SODEXO card is matched on the token of the first entry in its option
            // details. Only the first match is removed, and break stops the loop right after the
            // removal.
            for (savedCard in savedCardList) {
                if (savedCard.type == PaymentType.SODEXO) continue

                @Suppress("UNCHECKED_CAST")
                val optionDetail = savedCard.optionDetail as List<SavedCardOption>
                if (optionDetail[0].cardToken == deleteToken) {
                    savedCardList.remove(savedCard)
                    break
                }
            }
            if (savedCardList.isEmpty()) {
                emptyState.value = true
                return
            }
            // A size different from the shown list asks the screen to reload. Otherwise, if the
            // size equals the count from loadCards, there are no more cards to reveal.
            if (savedCardsData.value?.size != savedCardList.size) {
                refreshRequired.value = true
            } else if (previousCardCount == savedCardList.size) {
                hasMoreCards.value = false
            }
            // The whole list is published, not a prefix, and the copy is rebuilt so that later
            // loads use it.
            savedCardsData.value = savedCardList
            refreshDisplayedCards()
            useFilteredList.value = true
        }

    }

    override fun onError(errorResponse: ErrorResponse) {
        paymentAmount.value = errorResponse

    }

    override fun showProgressDialog(showDialog: Boolean) {
        progressDialogVisible.value = showDialog

    }
}
