/*
 * Shows each image fetched through OnFetchImageListener on the EMI icon of the given
 * AddCardFragment, using ImageViewUtils.
 */
package com.payu.ui.view.fragments

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

class ImageGenerationListener(private val fragment : AddCardFragment) :
    OnFetchImageListener {

    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(fragment.emiIcon, result)
    }

}
