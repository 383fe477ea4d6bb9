/*
 * Shows a list of saved payment modes taken from the parameter map and keeps it in step with
 * deletions reported back through the delete listener.
 */
package com.payu.ui.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentMode

class SavedCardsViewModel(application: Application, mParam: Map<String?, Any?>) :
    BaseViewModel(application), OnDeleteSavedOptionListener {

    val savedCards = mParam["PayUSavedCards"] as ArrayList<PaymentMode>
    val cardsLiveData = MutableLiveData<ArrayList<PaymentMode>>()
    var selectedIndex = -1
    var emptyState = MutableLiveData<Boolean>()

    init {
        cardsLiveData.value = savedCards
    }

    override fun onDeletedSuccessfully() {
        // selectedIndex must be set to the deleted card's position first, because the default of
        // -1 would throw. Emptying the list sets emptyState only and does not publish the empty
        // list.
        savedCards.remove(savedCards[selectedIndex])
        if (savedCards.isEmpty())
            emptyState.value = true
        else
            cardsLiveData.value = savedCards
    }

    override fun onError(errorResponse: ErrorResponse) {
        errorLiveData.value = errorResponse
    }

    override fun showProgressDialog(showDialog: Boolean) {
        // postValue lets this be called from a background thread.
        progressLiveData.postValue(Event(showDialog))
    }

}
