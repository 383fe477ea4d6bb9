package com.payu.ui.model.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

/**
 * Writes a fetched bitmap into the given quick-option holder's icon, unless a newer fetch has
 * claimed it.
 */
class QuickOptionImageListener(
    private val holder: QuickOptionAdapter.QuickOptionViewHolder
) : OnFetchImageListener {
    init {
        holder.icon.tag = this
    }

    override fun onImageGenerated(bitmap: Bitmap) {
        if (holder.icon.tag === this) holder.icon.setImageBitmap(bitmap)
    }
}
