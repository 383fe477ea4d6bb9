/*
 * Holds the saved cards passed in mParam under "PayUSavedCards" and publishes them as LiveData. It
 * also acts as the delete listener, so each successful deletion removes the card at selectedIndex.
 * Removing the last card raises emptyState instead of republishing the list.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode

class SavedOptionsViewModel(application: Application, mParam: Map<String, Any?>) :
    BaseViewModel(application), OnDeleteSavedOptionListener {
    private val savedCards: ArrayList<PaymentMode> = mParam["PayUSavedCards"] as ArrayList<PaymentMode>
    val savedCardsData: MutableLiveData<ArrayList<PaymentMode>> = MutableLiveData<ArrayList<PaymentMode>>()
    val emptyState = MutableLiveData<Boolean>()
    /**
     * Must hold the position of the card being deleted before onDeletedSuccessfully is called.
     */
    var selectedIndex: Int = -1

    init {
        savedCardsData.value = savedCards
    }

    override fun onDeletedSuccessfully() {
        savedCards.remove(savedCards[selectedIndex])
        if (savedCards.isEmpty()) {
            emptyState.value = true
        } else {
            // The same list instance is set again, so observers are notified even though the
            // reference is unchanged.
            savedCardsData.value = savedCards
        }
    }

    override fun onError(errorResponse: ErrorResponse) {
        paymentAmount.value = errorResponse
    }

    override fun showProgressDialog(showProgressDialog: Boolean) {
        // postValue lets this callback be delivered from any thread.
        loading.postValue(Event(showProgressDialog))
    }
}
