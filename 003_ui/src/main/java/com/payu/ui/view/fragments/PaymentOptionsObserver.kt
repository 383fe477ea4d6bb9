package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PaymentOption
import com.payu.ui.model.adapters.PaymentOptionsAdapter

// Updates the net banking options recyclerview with when the NetBankingOptions list changes
class PaymentOptionsObserver(private val fragment: NetBankingFragment) : Observer<ArrayList<PaymentOption>?> {

    // onChanged function is called whenever there is a change in NetBankingOptions list
    override fun onChanged(banks: ArrayList<PaymentOption>?) {

        // Updates the net banking options recyclerview if the banks aren't null
        if (banks != null) {
            // The adapter is stored on the fragment and also set on the recycler. A detached
            // fragment or null paymentType throws, and a null list leaves the current adapter in
            // place.
            fragment.optionsAdapter = PaymentOptionsAdapter(fragment.activity!!, fragment, fragment.paymentType!!, banks)
            NetBankingFragment.getAllBanksRecycler(fragment)?.adapter = fragment.optionsAdapter
        }
    }
}
