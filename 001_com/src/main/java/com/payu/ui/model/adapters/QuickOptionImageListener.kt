package com.payu.ui.model.adapters

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

/**
 * Writes to the holder captured when the fetch was requested, unless a newer fetch has claimed it.
 */
class QuickOptionImageListener(val holder: QuickOptionsAdapter.QuickOptionViewHolder) :
        OnFetchImageListener {
    init {
        holder.icon.tag = this
    }

    override fun onImageGenerated(bitmap: Bitmap) {
        if (holder.icon.tag === this) holder.icon.setImageBitmap(bitmap)
    }
}
