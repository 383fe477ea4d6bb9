/*
 * Sends each generated bitmap to the given PaymentOptionViewModel's logo LiveData.
 */
package com.payu.ui.viewmodel

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

internal class WalletImageCallback(val viewModel: PaymentOptionViewModel) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        viewModel.logo.value = bitmap
    }
}
