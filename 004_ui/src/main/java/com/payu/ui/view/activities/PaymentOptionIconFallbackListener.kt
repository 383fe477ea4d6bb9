/*
 * Puts an image from an OnFetchImageListener callback into the ivPaymentOptionIcon ImageView under
 * the given view. A Bitmap is set directly, and a PictureDrawable is set as a drawable.
 */
package com.payu.ui.view.activities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails
import com.payu.ui.R

class PaymentOptionIconFallbackListener(private val view: View?) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        // The view is looked up on each callback. A null view or a missing ivPaymentOptionIcon
        // makes the call do nothing.
        view?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.apply {
            if (result.type == DrawableType.Bitmap)
                setImageBitmap(result.image as Bitmap?)
            else if (result.type == DrawableType.PictureDrawable) {
                // Software layering is applied only on the PictureDrawable path. Bitmaps keep the
                // view's layer type.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                this.setImageDrawable(result.image as Drawable?)
            }
        }
    }
}
