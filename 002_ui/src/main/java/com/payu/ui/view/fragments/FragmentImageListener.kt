/*
 * Shows a fetched image in the add-card fragment's issuer image view, reading that view from the
 * fragment each time a result arrives.
 */
package com.payu.ui.view.fragments

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.ui.model.utils.ImageViewUtils

internal class FragmentImageListener(val fragment: AddCardFragment) : OnFetchImageListener {

    override fun onImageGenerated(result: ImageDetails) {
        ImageViewUtils.setImage(fragment.issuerImage, result)
    }
}
