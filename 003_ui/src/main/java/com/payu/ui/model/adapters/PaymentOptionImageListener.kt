/*
 * Receives a fetched payment-option bitmap and sets it on the given holder's optionIcon image
 * view.
 */
package com.payu.ui.model.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

class PaymentOptionImageListener(
    private val holder: OtherOptionAdapter.OptionViewHolder
) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        holder.optionIcon.setImageBitmap(bitmap)
    }
}
