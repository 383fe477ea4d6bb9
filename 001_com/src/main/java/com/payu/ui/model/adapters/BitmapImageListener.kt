/*
 * Puts a fetched bitmap into the icon of the payment option row it was created for.
 */
package com.payu.ui.model.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

class BitmapImageListener(private val holderView: PaymentOptionAdapter.OptionViewHolder) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        holderView.icon.setImageBitmap(bitmap)
    }
}
