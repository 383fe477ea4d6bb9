package com.payu.ui.view.fragments

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

/**
 * ImageFetchListener
 *
 * Sets a fetched image on the fragment's image view.
 */
class ImageFetchListener(private val fragment: AddCardFragment) : OnFetchImageListener {
    /**
     * Uses the owner's imageView as it is when the image arrives.
     */
    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(fragment.emiIcon, result)
    }
}
