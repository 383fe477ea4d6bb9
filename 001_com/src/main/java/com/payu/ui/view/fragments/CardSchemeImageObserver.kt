/*
 * Reacts to a detected card scheme. A non-null scheme is written into the view model's card
 * option, and an image for that option is requested from the API layer; null resets the issuer
 * image to the placeholder.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.CardScheme
import com.payu.base.models.ImageParam
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer

class CardSchemeImageObserver(val fragment: AddCardFragment) : Observer<CardScheme?> {
    override fun onChanged(scheme: CardScheme?) {
        if (scheme != null) {
            fragment.viewModel?.cardOption?.cardBinInfo?.cardScheme = scheme
            // Throws if the fragment's view model or its card option is null.
            val imageParam = ImageParam(fragment.viewModel?.cardOption!!, true, R.drawable.payu_cards_placeholder)
            SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(imageParam, ImageGeneratedListener(this))
        } else fragment.issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
    }
}
