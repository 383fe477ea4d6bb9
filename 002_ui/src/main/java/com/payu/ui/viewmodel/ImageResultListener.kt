/*
 * Sets each image result on the UPI view model's walletImageLiveData, so observers see the latest
 * image.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails

internal class ImageResultListener(private val viewModel: UpiViewModel) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        viewModel.walletImageLiveData.value = result
    }
}
