/*
 * Shows the wallet fragment's verified image on true and sets it GONE on false or null; a null
 * image view is skipped.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ImageVisibilityObserver2(private val fragment: WalletFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.verifiedImage?.visibility = View.VISIBLE
        } else {
            fragment.verifiedImage?.visibility = View.GONE
        }
    }
}
