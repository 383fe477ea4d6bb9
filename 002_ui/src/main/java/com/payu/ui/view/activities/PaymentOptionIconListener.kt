/*
 * Puts a fetched payment option icon into the ivPaymentOptionIcon ImageView inside the given view;
 * a null view passes a null ImageView on.
 */
package com.payu.ui.view.activities

import android.view.View
import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.R
import com.payu.ui.model.utils.ImageViewUtils

class PaymentOptionIconListener(private val view: View?) : OnFetchImageListener {

    override fun onImageGenerated(result: ImageDetails) {
        val imageView = view?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
        ImageViewUtils.setImage(imageView, result)
    }
}
