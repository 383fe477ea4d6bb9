/*
 * Shows an image from an OnFetchImageListener callback in the ivBank ImageView under the given
 * view, setting it according to the reported DrawableType.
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

class BankImageListener(private val view: View?) : OnFetchImageListener {
    override fun onImageGenerated(result: ImageDetails) {
        view?.findViewById<ImageView>(R.id.ivBank)?.apply {
            if (result.type == DrawableType.Bitmap)
                setImageBitmap(result.image as Bitmap?)
            else if (result.type == DrawableType.PictureDrawable) {
                // Switches to software rendering before setting a picture drawable. Other types
                // leave the view unchanged.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                this.setImageDrawable(result.image as Drawable?)
            }
        }
    }
}
