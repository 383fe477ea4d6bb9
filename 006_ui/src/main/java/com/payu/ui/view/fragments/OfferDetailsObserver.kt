/*
 * Each non-null list builds a new offer details adapter and installs it on the fragment's recycler
 * view. A null list leaves the current adapter in place. The fragment's activity must be non-null.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.PayUOfferDetails
import com.payu.ui.model.adapters.OfferDetailsAdapter

class OfferDetailsObserver(val fragment: PaymentOptionFragment) : Observer<ArrayList<PayUOfferDetails>> {

    override fun onChanged(offerDetails: ArrayList<PayUOfferDetails>?) {
        offerDetails?.let {
            fragment.offerDetailsAdapter = OfferDetailsAdapter(
                fragment.activity!!,
                fragment,
                it
            )
            fragment.recyclerView?.adapter = fragment.offerDetailsAdapter
        }
    }
}
