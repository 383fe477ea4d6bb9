/*
 * Drives the saved-card list: it keeps the full card list passed in under "PayUSavedCards" and
 * publishes a cut-down or full copy through visibleCardsLiveData. updateCardLimit turns screen
 * heights into dp and limits the list to what fits, and limitCards reports through canViewMore
 * whether cards were cut. onToggleClicked swaps between that view and the full list. Delete
 * callbacks remove deletePosition from savedCards and republish it. All state goes out through
 * LiveData.value, so these methods and callbacks must run on the main thread.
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

internal class BankListViewModel(application: Application, mParam: Map<String, Any?>): AndroidViewModel(application),
    OnDeleteSavedOptionListener {

    val visibleCardsLiveData = MutableLiveData<ArrayList<PaymentMode>>()
    var cardsLabel = MutableLiveData<String>()
    var  toggleLabel = MutableLiveData<String>()
    var  expanded = MutableLiveData<Boolean>()
    var  cardsVisible = MutableLiveData<Boolean>()
    var viewMoreVisible = MutableLiveData<Boolean>()
    var deleteEnabled = MutableLiveData<Boolean>()
    var canViewMore = MutableLiveData<Boolean>()
    var deleteInProgress = MutableLiveData<Boolean>()
    var saveEnabled = MutableLiveData<Boolean>()
    var deleteSucceeded = MutableLiveData<Boolean>()
    var progressVisible = MutableLiveData<Boolean>()
    var emptyState = MutableLiveData<Boolean>()
    var errorResponse = MutableLiveData<ErrorResponse>()
    var deleteError = MutableLiveData<Boolean>()

    val applicationContext : Application = application
    /**
     * Unchecked cast: the map must hold an ArrayList of PaymentMode under this key. Deletions
     * change this same list in place.
     */
    val savedCards: ArrayList<PaymentMode> = mParam["PayUSavedCards"] as ArrayList<PaymentMode>
    var selectedCard : SavedCardOption? = null
    var deletePosition: Int? = null

    var visibleCount :Int? = null
    var itemCount : Int? = null

    /**
     * Integer division rounds the count down. With 75 dp items and 600 dp available, 8 cards fit,
     * and 640 dp still gives 8.
     */
    fun updateCardLimit(availableHeightPx: Int) {
        val itemHeightDp = pxToDp(applicationContext.resources.getDimension(R.dimen.payu_saved_card_item_height).toInt())
        val availableHeightDp = pxToDp(availableHeightPx)

        val maxItems = availableHeightDp / itemHeightDp
        visibleCount = maxItems
        val items = limitCards(visibleCount!!, savedCards)
        visibleCardsLiveData.value = items
    }

    fun limitCards(limit: Int, list: ArrayList<PaymentMode>?): ArrayList<PaymentMode> {
       // list must not be null because of the !!. For example, 10 cards with a limit of 8 return
       // the first 8 and set canViewMore to true. Eight or fewer cards return a copy of all of
       // them.
       return if (list?.size!! > limit) {
            val limitedList = list.take(limit)
            canViewMore.value = true
            ArrayList(limitedList)
        } else {
            canViewMore.value = false
            ArrayList(list)
        }
    }

    /**
     * Only the localized "view more" string expands the list. Any other label, including null,
     * collapses it, and collapsing does not publish a shorter list here.
     */
    fun onToggleClicked(label: String?) {
        if (label == applicationContext.getString(R.string.payu_view_more_cards)) {
            toggleLabel.value = applicationContext.getString(R.string.payu_view_less_cards)
            expanded.value = true
            visibleCardsLiveData.value = savedCards
        } else {
            expanded.value = false
            toggleLabel.value = applicationContext.getString(R.string.payu_view_more_cards)
        }
    }

    fun updateViewMoreVisibility(totalHeightDp: Int) {
        val maxHeight = pxToDp(applicationContext.resources.getDimension(R.dimen.payu_saved_card_item_height).toInt())
        if (totalHeightDp > 0 && totalHeightDp > maxHeight) {
            itemCount = totalHeightDp
            viewMoreVisible.value = true
        } else {
            viewMoreVisible.value = false
        }
        toggleLabel.value = applicationContext.getString(R.string.payu_view_more_cards)
    }

    override fun onDeletedSuccessfully() {
        // Removal shifts later items down, so deletePosition must index the list as it was before
        // this delete. A null position removes nothing.
        deletePosition?.let { savedCards.removeAt(it) }

        if(savedCards.isEmpty()){
            emptyState.value = true
        }
        else{
            // canViewMore is cleared only if the visible list is already as long as the remaining
            // cards and that count equals visibleCount. In every non-empty case the full list is
            // published afterwards.
            if(visibleCardsLiveData.value?.size == savedCards.size) {
                if (savedCards.size == visibleCount)
                    canViewMore.value = false
            }else{
                deleteError.value = true
            }
            visibleCardsLiveData.value = savedCards
            deleteSucceeded.value = true
        }
    }

    override fun onError(errorResponse: ErrorResponse) {
        this.errorResponse.value = errorResponse
    }

    override fun showProgressDialog(display: Boolean) {
        progressVisible.value = display
    }

    /**
     * Divides by xdpi/160 (DENSITY_DEFAULT). At an xdpi of 320 the factor is 2.0, so 150 px
     * becomes 75 dp, rounded to the nearest integer.
     */
    fun pxToDp(px: Int): Int {
        val scaleDensity = applicationContext.resources.displayMetrics.xdpi
        val dpi = scaleDensity / DisplayMetrics.DENSITY_DEFAULT
        return (px / dpi).roundToInt()
    }
}
