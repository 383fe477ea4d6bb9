/*
 * Once the wallet image is fetched, it is applied to the given EnterMPinFragment's imageView
 * through ImageViewUtils.setImage.
 */
package com.payu.ui.view.fragments.onelinewallet

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

class WalletImageListener(val imageTarget: EnterMPinFragment) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(
            imageTarget.imageView,
            result
        )
    }
}
