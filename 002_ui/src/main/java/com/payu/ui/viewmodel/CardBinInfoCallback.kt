package com.payu.ui.viewmodel

import com.payu.base.models.BinBaseDetails

/**
 * Callback for card BIN info lookup results.
 *
 * Clears the lookup flag, passes the fetched card BIN info to the view model
 * and refreshes its state.
 *
 * @param viewModel the view model that initiated the BIN lookup.
 */
internal class CardBinInfoCallback(private val viewModel: EmiViewModel) : Function1<BinBaseDetails?, Unit> {
    /**
     * A null result still clears the in-progress flag and passes null card info on, so the lookup
     * never stays pending.
     */
    override fun invoke(binBaseDetails: BinBaseDetails?) {
        viewModel.useCachedBin = false
        viewModel.onCardBinInfo(binBaseDetails?.cardBinInfo)
        viewModel.updateCardValidity()
    }
}
