/*
 * Receives each fetched bitmap and publishes it through the given NetBankingViewModel's
 * bitmapImage live data.
 */
package com.payu.ui.viewmodel

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

internal class EmiBitmapListener(
    private val viewModel: NetBankingViewModel
) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        viewModel.bitmapImage.value = (bitmap)
    }
}
