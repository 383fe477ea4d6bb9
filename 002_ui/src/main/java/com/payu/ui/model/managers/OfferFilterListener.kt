package com.payu.ui.model.managers

import com.payu.base.models.FetchOfferDetails

/*
This interface is used to communicate the offer details and to decide whether to show the 'Change Offer' view or not.
 */
interface OfferFilterListener {
    /**
     * By default the offer is auto-applied and the backstack is left alone.
     */
    fun showChangeOfferView(
        shouldShowChangeOffer: Boolean,
        isAutoApply: Boolean = true,
        handleBackstack: Boolean = false
    )

    fun offerDetails(fetchOfferDetails: FetchOfferDetails?)
}
