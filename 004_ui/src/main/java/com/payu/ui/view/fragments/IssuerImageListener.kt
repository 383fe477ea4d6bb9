/*
 * Writes a fetched Bitmap or PictureDrawable into the AddCardFragment's issuerImage view when the
 * image callback fires.
 */
package com.payu.ui.view.fragments

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails

class IssuerImageListener(private val fragment: AddCardFragment): OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        // issuerImage is read at callback time. If it is null then, the result is dropped.
        fragment.issuerImage?.apply {
            if (result.type == DrawableType.Bitmap)
                setImageBitmap(result.image as Bitmap?)
            else if (result.type == DrawableType.PictureDrawable) {
                // Needed only for the picture path. Other DrawableType values fall through
                // untouched.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                this.setImageDrawable(result.image as Drawable?)
            }
        }
    }
}
