/*
 * Puts a fetched image into the ivBnpl ImageView of the given PhoneUpiSheetView, the same view
 * BnplImageListener writes to.
 */
package com.payu.ui.view.customViews

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

class BnplLogoListener(private val view: PhoneUpiSheetView) : OnFetchImageListener {

        override fun onImageGenerated(result: ImageDetails) {
            ImageViewUtils.setImage(view.ivBnpl, result)
        }
    }
