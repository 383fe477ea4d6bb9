/*
 * Sets an image view's picture once image details arrive, by passing the result and the view to a
 * shared image helper.
 */
package com.payu.ui.view.fragments

import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

class ImageViewImageListener(
    private val imageView: ImageView
) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) = ImageViewUtils.setImage(imageView, result)
}
