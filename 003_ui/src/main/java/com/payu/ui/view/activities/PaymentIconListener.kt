/*
 * Puts a fetched payment option bitmap into the ivPaymentOptionIcon image of the given view; a
 * null view or a missing image is skipped.
 */
package com.payu.ui.view.activities

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.ui.R

class PaymentIconListener(val view: View?) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        val bankIcon = view?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
        bankIcon?.setImageBitmap(bitmap)
    }

}
