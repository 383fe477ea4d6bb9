/*
 * Puts each generated bitmap into the issuer image of the card-scheme observer's host, if that
 * image exists.
 */
package com.payu.ui.view.fragments

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

class ImageFetchListener(private val cardSchemeObserver: CardSchemeObserver) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        cardSchemeObserver.host.issuerImage?.setImageBitmap(bitmap)
    }
}
