/*
 * Applies the result of a quick pay options fetch to the checkout view model. It first marks the
 * payment as changed and quick pay as loading. A non-empty saved-options list is then stored and
 * published after offer filtering. Next it reports the saved and recommended options and clears
 * the loading flag. Outside SI transactions it also starts a Sodexo balance fetch.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.InternalConfig
import com.payu.base.models.QuickOptionsModel
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.Utils

/**
 * Callback for global vault quick pay options fetch result.
 *
 * Updates quick pay state, manages loading, caches source offers,
 * applies saved payment mode filtering, updates vault state,
 * recommended offers, and wallet balance.
 */
internal class GvQuickPayCallback(private val viewModel: CheckoutViewModel2) : Function1<QuickOptionsModel?, Unit> {
    override fun invoke(quickOptionsModel: QuickOptionsModel?) {
        viewModel.paymentChanged.value = true
        viewModel.quickPayLoading.value = true

        // A null model or an empty list goes to the else branch, which leaves paymentModes null
        // and keeps the previous savedModes.
        if (!quickOptionsModel?.quickOptionsList.isNullOrEmpty()) {
            quickOptionsModel?.quickOptionsList?.let {
                viewModel.savedModes = it
            }
            viewModel.paymentModes.value = viewModel.filterSavedModesForOffer(viewModel.savedModes)
        } else {
            viewModel.paymentChanged.value = true
            viewModel.quickPayLoading.value = true
            if (!quickOptionsModel?.quickOptionsList.isNullOrEmpty()) {
                quickOptionsModel?.quickOptionsList?.let {
                    viewModel.savedModes = it
                }
                var offersList = viewModel.savedModes
                if (InternalConfig.userSelectedOfferInfo != null) {
                    offersList = OfferFilterManager.filterSavedPaymentMode(offersList)
                }
                viewModel.paymentModes.value = offersList
            } else {
                viewModel.paymentModes.value = null
            }
            viewModel.onSavedOptionsFetched(quickOptionsModel?.quickOptionsList)
            viewModel.quickPayLoading.value = false
            if (!Utils.isSiTxn()) {
                viewModel.onQuickPayModesFetched(quickOptionsModel?.recommendedOptionsList)
                viewModel.fetchSodexoBalance()
            }
            viewModel.paymentModes.value = null
        }

        // These steps run after either branch, so the loading flag ends false.
        viewModel.onSavedOptionsFetched(quickOptionsModel?.quickOptionsList)
        viewModel.quickPayLoading.value = false

        // SI transactions skip both the Sodexo balance fetch and the recommended options.
        if (!Utils.isSiTxn()) {
            viewModel.fetchSodexoBalance()
            viewModel.onQuickPayModesFetched(quickOptionsModel?.recommendedOptionsList)
        }
    }
}
