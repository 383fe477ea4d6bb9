package com.payu.ui.viewmodel

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails

internal class PaymentImageListener(private val viewModel: UpiViewModel) : OnFetchImageListener {
    /**
     * Sets the LiveData value directly, so this must be called on the main thread.
     */
    override fun onImageGenerated(result: ImageDetails) {
        viewModel.walletImageLiveData.value = result
    }
}
