package com.payu.ui.viewmodel

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails

/**
 * Publishes the fetched payment option image through the view model's imageDetails.
 */
class BeneficiaryImageCallback(private val viewModel: BeneficiaryViewModel) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        viewModel.imageDetails.value = result
    }
}
