/*
 * Forwards every fetched image's details to the UPI view model's walletImageLiveData for
 * observers.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails

internal class ImageDetailsListener(private val viewModel: UpiViewModel) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        viewModel.walletImageLiveData.value = result
    }
}
