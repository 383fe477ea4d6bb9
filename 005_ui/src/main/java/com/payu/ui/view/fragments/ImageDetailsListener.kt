/*
 * Takes a fetched image result and sets it on the ImageView given at construction, through
 * ImageViewUtils.setImage.
 */
package com.payu.ui.view.fragments

import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

internal class ImageDetailsListener(private val imageView: ImageView) : OnFetchImageListener {

    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(imageView, result)
    }
}
