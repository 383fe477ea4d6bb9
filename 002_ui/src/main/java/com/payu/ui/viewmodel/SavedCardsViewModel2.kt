/*
 * Publishes the saved payment modes passed in under "PayUSavedCards" through LiveData and updates
 * that list when a delete succeeds. The caller sets selectedIndex to the item being deleted before
 * the delete callback runs; errors and progress go to base-class LiveData.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode
import java.util.ArrayList

class SavedCardsViewModel2(application: Application, mParam: Map<String, Any?>)
    : BaseViewModel(application), OnDeleteSavedOptionListener {

    val cardsLiveData: MutableLiveData<ArrayList<PaymentMode>> = MutableLiveData()
    var emptyStateLiveData: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * A missing or null entry makes this cast throw during construction.
     */
    val savedCards = mParam["PayUSavedCards"] as ArrayList<PaymentMode>
    var selectedIndex:Int = -1

    init {
        cardsLiveData.value = savedCards
    }

    override fun onDeletedSuccessfully() {
        // Removes the first element equal to the selected one, not strictly by position.
        savedCards.remove(savedCards[selectedIndex])
        // An emptied list only signals the empty state; cardsLiveData is not re-posted.
        if(savedCards.isEmpty()) {
            emptyStateLiveData.value = true
        } else cardsLiveData.value = savedCards
    }

    override fun onError(errorResponse: ErrorResponse) {
        errorLiveData.value = errorResponse
    }

    override fun showProgressDialog(showDialog: Boolean) {
        // postValue lets this callback arrive from a background thread.
        progressLiveData.postValue(Event(showDialog))
    }
}
