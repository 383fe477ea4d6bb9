/*
 * Receives a fetched issuer image and hands it to ImageViewUtils for the card handler's
 * issuerImage view.
 */
package com.payu.ui.view.fragments.handlers

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

class ImageFetchHandler(private val cardHandler: CardNumberHandler) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(cardHandler.issuerImage, result)
    }
}
