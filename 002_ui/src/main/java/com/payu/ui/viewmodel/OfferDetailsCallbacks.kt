package com.payu.ui.viewmodel

import com.payu.base.models.FetchOfferDetails

/**
 * Callback for the offer details fetch made when quick pay starts. The quick pay sheet shows no
 * offer list, and CheckoutActivity fetches and filters the offers again for its view model
 * (OfferDetailsCallback), so the details are not kept here.
 */
internal object OfferDetailsCallbacks : Function1<FetchOfferDetails?, Unit> {
    override fun invoke(fetchOfferDetails: FetchOfferDetails?) {
    }
}
