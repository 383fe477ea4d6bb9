/*
 * Receives the fetched EMI bank image, storing its details on the CardViewModel and the option's
 * bank name in cardImageUrl.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails

class EmiImageListener(private val viewModel: CardViewModel, private val emiOption: EMIOption) :
    OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        viewModel.cardImageDetails.value = result
        viewModel.cardImageUrl.value = emiOption.bankName
    }
}
