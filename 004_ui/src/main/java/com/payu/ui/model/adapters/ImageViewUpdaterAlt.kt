/*
 * Works like ImageViewUpdater: puts a fetched image into a payment option row's icon if the holder
 * has one. Bitmaps go in as they are, picture drawables go in after the layer type changes, and
 * any other drawable type is ignored.
 */
package com.payu.ui.model.adapters

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails

class ImageViewUpdaterAlt(private val target: PaymentOptionAdapter.OptionViewHolder) :
    OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        target.icon?.let {
            if (result.type == DrawableType.Bitmap) {
                it.setImageBitmap(result.image as Bitmap)
            } else if (result.type == DrawableType.PictureDrawable) {
                // Picture drawables are drawn in a software layer
                it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                it.setImageDrawable(result.image as Drawable)
            }
        }
    }
}
