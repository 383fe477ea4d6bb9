/*
 * Receives a fetched image through OnFetchImageListener and shows it with ImageViewUtils.setImage
 * in the ivBank ImageView found inside the given, possibly null, view.
 */
package com.payu.ui.view.activities

import android.view.View
import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.R
import com.payu.ui.model.utils.ImageViewUtils

class BankLogoImageListener(private val view: View?) : OnFetchImageListener {

    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(view?.findViewById<ImageView>(R.id.ivBank), result)
    }
}
