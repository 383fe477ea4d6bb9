/*
 * Puts an asynchronously fetched image into the option icon of the row holder it was built for,
 * casting the image by its reported type.
 */
package com.payu.ui.model.adapters

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails

class ImageFetchListener(private val viewHolder: OtherOptionAdapter.OptionViewHolder) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        val view = viewHolder.optionIcon
        when (result.type) {
            DrawableType.Bitmap -> view.setImageBitmap(result.image as Bitmap)
            DrawableType.PictureDrawable -> {
                // Only picture drawables get the software layer; bitmap results leave the layer
                // type as it was.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                view.setImageDrawable(result.image as Drawable)
            }
            else -> {}
        }
    }
}
