package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ResultsVisibilityObserver(private val fragment: AddCardFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        // The flag is stored before registerNetworkReceiver runs, so that call sees the new value.
        fragment.receiverRegistered = value!!
        fragment.registerNetworkReceiver()
        if (value) {
            fragment.consentText?.visibility = View.VISIBLE
        } else {
            fragment.consentText?.visibility = View.GONE
        }
    }
}
