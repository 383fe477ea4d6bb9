package com.payu.ui.viewmodel

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails

class ImageListener(private val viewModel: NetBankingViewModel) : OnFetchImageListener {
    /**
     * Only _accountTypeOptions is updated, and it is set to the fetched image.
     */
    override fun onImageGenerated(result: ImageDetails) {
        viewModel._accountTypeOptions.value = result
    }
}
