/*
 * Sets the bitmap fetched for a payment option as the icon of the row holder this listener was
 * created for.
 */
package com.payu.ui.model.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

class ItemImageListener(
    private val holder: PaymentOptionsAdapter.OptionViewHolder
) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        holder.optionIcon.setImageBitmap(bitmap)
    }
}
