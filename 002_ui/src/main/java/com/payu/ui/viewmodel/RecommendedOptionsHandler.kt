/*
 * Whether or not the response carries an error, its recommended options list is passed to
 * onQuickPayModesFetched; a null response passes null.
 */
package com.payu.ui.viewmodel

import com.payu.base.models.QuickOptionsModel

/**
 * Handler for recommended offers fetch response.
 */
internal class RecommendedOptionsHandler(private val viewModel: CheckoutViewModel2) : Function1<QuickOptionsModel?, Unit> {
    override fun invoke(quickOptionsModel: QuickOptionsModel?) {
        if (quickOptionsModel?.errorResponse != null) {
            viewModel.onQuickPayModesFetched(quickOptionsModel.recommendedOptionsList)
        } else {
            viewModel.onQuickPayModesFetched(quickOptionsModel?.recommendedOptionsList)
        }
    }
}
