/*
 * Confirms an offer: a selected offer held by the view model is stored in InternalConfig and
 * applied, then saved options refresh and paymentChanged is set.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.InternalConfig

internal class ApplyOfferAction(private val viewModel: CheckoutViewModel2) : () -> Unit {
    override fun invoke() {
        viewModel.selectedOfferInfo?.let {
            InternalConfig.setUserSelectedOfferInfo(it)
            CheckoutViewModel2.applySelectedOffer()
            viewModel.showChangeOfferView(true, false)
            viewModel.refreshSavedOptions()
            viewModel.paymentChanged.value = true
        }
    }
}
