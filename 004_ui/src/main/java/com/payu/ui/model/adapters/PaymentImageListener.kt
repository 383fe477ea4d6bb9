package com.payu.ui.model.adapters

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails

class PaymentImageListener(private val viewHolder: QuickOptionAdapter.QuickOptionViewHolder) :
    OnFetchImageListener {
    init {
        viewHolder.icon.tag = this
    }

    /**
     * Sets the main payment-option image on the holder's icon, unless the holder has since asked
     * for another image. Any other drawable types are ignored.
     */
    override fun onImageGenerated(result: ImageDetails) {
        val iconView = viewHolder.icon
        if (iconView.tag !== this) return
        if (result.type == DrawableType.Bitmap) {
            iconView.setImageBitmap(result.image as Bitmap?)


        } else if (result.type == DrawableType.PictureDrawable) {
            // Uses a software layer because Picture-backed drawables may not render under hardware
            // acceleration.
            iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            iconView.setImageDrawable(result.image as Drawable)
        }
    }
}
