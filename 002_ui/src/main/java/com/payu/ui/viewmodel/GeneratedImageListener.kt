/*
 * Publishes each generated image result to the UPI view model's walletImageLiveData, replacing the
 * previous value.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails

internal class GeneratedImageListener(private val viewModel: UpiViewModel) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        viewModel.walletImageLiveData.value = result
    }
}
