/*
 * Places a generated bitmap into the issuer image of the fragment held by the
 * CardSchemeImageObserver.
 */
package com.payu.ui.view.fragments

import android.graphics.Bitmap
import com.payu.base.listeners.OnFetchImageListener

class ImageGeneratedListener(private val owner: CardSchemeImageObserver) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        owner.fragment.issuerImage?.setImageBitmap(bitmap)
    }
}
