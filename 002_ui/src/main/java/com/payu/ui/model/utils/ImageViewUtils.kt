/*
 * Puts an ImageDetails image into an ImageView, choosing the setter by its DrawableType.
 */
package com.payu.ui.model.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails

object ImageViewUtils {

    fun setImage(imageView: ImageView?, result: ImageDetails?) {
        // A null view or image returns without touching the view.
        if (imageView == null || result == null) {
            return
        }
        if (result.type == DrawableType.Bitmap){
            imageView.setImageBitmap(result.image as Bitmap)
        }else if (result.type == DrawableType.PictureDrawable){
            // Picture drawables get a software layer before being shown; any other type leaves the
            // view unchanged.
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            imageView.setImageDrawable(result.image as Drawable)
        }
    }

}
