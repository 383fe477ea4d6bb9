package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ResultsVisibilityObserver(private val fragment: AddCardFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        // The flag is stored before showNoInternetIfNeeded runs, so that call sees the new value.
        fragment.shouldShowNoInternet = value!!
        fragment.showNoInternetIfNeeded()
        if (value) {
            fragment.consentText?.visibility = View.VISIBLE
        } else {
            fragment.consentText?.visibility = View.GONE
        }
    }
}
