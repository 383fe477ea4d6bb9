package com.payu.ui.model.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

/**
 * Writes a fetched bitmap into the given quick-option holder's icon.
 */
class QuickOptionImageListener(
    private val holder: QuickOptionAdapter.QuickOptionViewHolder
) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        holder.icon.setImageBitmap(bitmap)
    }
}
