/*
 * When the image is generated, sets the bitmap on the icon view of the bound payment option
 * holder.
 */
package com.payu.ui.model.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

class ImageGenerationListener(private val holder: PaymentOptionAdapter.OptionViewHolder) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        holder.icon.setImageBitmap(bitmap)
    }
}
