/*
 * Puts a fetched bitmap into the ivBank image of the given view; a null view or missing image
 * leaves the bitmap unused.
 */
package com.payu.ui.view.activities

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.ui.R

class BankImageListener(private val view: View?) : OnFetchImageListener {
    override fun onImageGenerated(bitmap: Bitmap) {
        view?.findViewById<ImageView>(R.id.ivBank)?.setImageBitmap(bitmap)
    }
}
