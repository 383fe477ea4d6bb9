/*
 * Stores a fetched offer details response on the checkout view model. When offers or coupons are
 * enabled, it also publishes the response and rebuilds the offer filter from it.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.InternalConfig
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.Utils

/**
 * Callback for offer details response.
 */
internal class OfferDetailsCallback(private val viewModel: CheckoutViewModel2) : Function1<FetchOfferDetails?, Unit> {
    override fun invoke(fetchOfferDetails: FetchOfferDetails?) {
        viewModel.currentOfferDetails = fetchOfferDetails
        viewModel.offerStatus.value = true

        if (InternalConfig.isOfferEnabled || InternalConfig.couponsAvailable) {
            viewModel.fetchedOfferDetails.value = viewModel.currentOfferDetails

            viewModel.currentOfferDetails?.let {
                // Filter data is reset before refiltering, so results from an earlier response are
                // not kept. The first argument is true whenever user consent is not true,
                // including null.
                OfferFilterManager.resetOfferFilterData()
                OfferFilterManager.filterOffersForPaymentType(
                    Utils.getUserConsent(viewModel.applicationContext) != true,
                    it
                )
            }
        }

        // These run even for a null response.
        viewModel.offerFetchedEvent.value = Event(true)
        viewModel.recommendedModesLiveData.value = viewModel.quickPayModes
    }
}
