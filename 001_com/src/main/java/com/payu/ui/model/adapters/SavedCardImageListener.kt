/*
 * Receives a fetched card icon and puts the bitmap on the captured holder's issuer icon view.
 */
package com.payu.ui.model.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

class SavedCardImageListener(val holder: SavedCardsAdapter.SavedCardViewHolder) :
        OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        holder.issuerIcon.setImageBitmap(bitmap)
    }
}
