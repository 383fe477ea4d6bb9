/*
 * Rebuilds the NetBankingFragment bank list from each emitted offer list: a fresh OffersAdapter is
 * stored on the fragment, then attached to its recycler.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PayUOfferDetails
import com.payu.ui.model.adapters.OffersAdapter

class OffersObserver<T>(private val fragment: NetBankingFragment) : Observer<ArrayList<PayUOfferDetails>> {
        override fun onChanged(it: ArrayList<PayUOfferDetails>?) {
            // Null emissions are ignored, so the current adapter stays in place.
            it?.let {
                // Needs the fragment to be attached, since activity!! throws otherwise.
                fragment.bankAdapter = OffersAdapter(fragment.activity!!, fragment, it)
                fragment.getAllBanksRecycler()?.adapter = fragment.bankAdapter
            }
        }
    }
