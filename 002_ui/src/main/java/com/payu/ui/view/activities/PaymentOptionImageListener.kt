/*
 * Puts a fetched image into the ivPaymentOptionIcon ImageView inside the given view, the same
 * target ID as PaymentOptionIconListener; a null view passes null on.
 */
package com.payu.ui.view.activities

import android.view.View
import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.R
import com.payu.ui.model.utils.ImageViewUtils

class PaymentOptionImageListener(private val view: View?) : OnFetchImageListener {

    override fun onImageGenerated(result: ImageDetails) {
        val imageView = view?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
        ImageViewUtils.setImage(imageView, result)
    }
}
