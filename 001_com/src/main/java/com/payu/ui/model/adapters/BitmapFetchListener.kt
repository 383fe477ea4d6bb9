package com.payu.ui.model.adapters

import android.graphics.Bitmap

import com.payu.base.listeners.OnFetchImageListener

/**
 * Callback for asynchronous bitmap/image loading
 * Used to set fetched images to payment option icons
 */
class BitmapFetchListener(
    // Reference to ViewHolder for UI updates
    val viewHolder: OtherPaymentOptionsAdapter.ViewHolder

) : OnFetchImageListener {

    /**
     * Called when bitmap is fetched successfully
     * Sets the bitmap to the payment option icon ImageView
     */
    override fun onImageGenerated(bitmap: Bitmap) {
        // Replaces whatever the icon showed; the listener keeps the holder it was created with.
        viewHolder.ivPaymentOptionIcon.setImageBitmap(bitmap)
    }

}
