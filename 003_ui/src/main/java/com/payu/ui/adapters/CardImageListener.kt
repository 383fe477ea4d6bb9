/*
 * Shows a fetched card issuer logo by setting the received bitmap on one saved-card row's issuer
 * icon.
 */
package com.payu.ui.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

class CardImageListener(private val viewHolder: PaymentModeAdapter.SavedCardViewHolder) :
    OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        viewHolder.cardIssuerIcon.setImageBitmap(bitmap)
    }
}
