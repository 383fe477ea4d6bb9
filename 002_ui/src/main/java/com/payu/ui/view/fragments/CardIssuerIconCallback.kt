/*
 * Shows a fetched image in the ImageView given at construction, so each callback instance always
 * targets that one view.
 */
package com.payu.ui.view.fragments

import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

internal class CardIssuerIconCallback(val imageView: ImageView) : OnFetchImageListener {

    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(imageView, result)
    }
}
