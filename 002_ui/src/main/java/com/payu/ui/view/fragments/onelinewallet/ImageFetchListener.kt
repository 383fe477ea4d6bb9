/*
 * Receives a generated image through the OnFetchImageListener callback and passes it, with the
 * fragment's brandIcon view, to ImageViewUtils.setImage.
 */
package com.payu.ui.view.fragments.onelinewallet

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

class ImageFetchListener(
    val fragment: WalletDetailsBottomSheet
) : OnFetchImageListener {

    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(fragment.brandIcon, result)
    }
}
