/*
 * Each non-null offer list builds a new OtherOptionsAdapter, stores it on the NetBankingFragment
 * and sets it on the banks recycler view. A null list leaves the current adapter in place.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PayUOfferDetails
import com.payu.ui.model.adapters.OtherOptionsAdapter

internal class OfferListObserver(private val fragment: NetBankingFragment) : Observer<ArrayList<PayUOfferDetails>> {
    override fun onChanged(offers: ArrayList<PayUOfferDetails>?) {
        offers?.let {
            // Throws if the fragment has no activity.
            fragment.quickOptionsAdapter = OtherOptionsAdapter(fragment.activity!!, fragment, it)
            fragment.banksRecyclerView?.adapter = fragment.quickOptionsAdapter
        }
    }
}
