/*
 * Receives a fetched image and shows it in the header icon of the given MPinSetupBottomSheet,
 * through ImageViewUtils.setImage.
 */
package com.payu.ui.view.fragments.onelinewallet

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

internal class ImageLoadCallback(private val fragment: MPinSetupBottomSheet): OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(fragment.headerIcon, result)
    }
}
