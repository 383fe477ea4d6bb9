/*
 * Shows a fetched bitmap in the ivPaymentOptionIcon image of the given view; if the view is null
 * or lacks that image, the bitmap is dropped.
 */
package com.payu.ui.view.activities

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.ui.R

class PaymentIconImageListener(private val view: View?) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        view?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.setImageBitmap(bitmap)
    }
}
