/*
 * Applies the image from the quick option row's second icon request to the row icon, handling
 * bitmaps and picture drawables. It neither sets nor checks the icon tag, so the result is applied
 * even after the holder is rebound.
 */
package com.payu.ui.model.adapters

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails

class SecondaryImageListener(private val viewHolder: QuickOptionAdapter.QuickOptionViewHolder) :
    OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        val iconView = viewHolder.icon
        if (result.type == DrawableType.Bitmap) {
            iconView.setImageBitmap(result.image as Bitmap?)


        } else if (result.type == DrawableType.PictureDrawable) {
            // The software layer stays set on this icon view for any later image.
            iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            iconView.setImageDrawable(result.image as Drawable)
        }
    }
}
