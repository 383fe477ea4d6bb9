/*
 * Reacts to a detected card scheme by storing it on the card option's bin info and asking the API
 * layer for that option's image, passing the placeholder drawable and a FragmentImageListener for
 * this fragment; a null scheme resets the issuer image to the placeholder.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.ImageParam
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer

class CardSchemeObserver(private val fragment: AddCardFragment?): Observer<CardScheme?> {
    
    override fun onChanged(it: CardScheme?) {
        if (it != null) {
                // A fresh CardBinInfo replaces any earlier one, so only the new scheme is kept on
                // it.
                fragment?.viewModel?.cardOption?.cardBinInfo = CardBinInfo()
                fragment?.viewModel?.cardOption?.cardBinInfo?.cardScheme = it
                // Throws if the fragment, its view model or its card option is null.
                val imageParam = ImageParam(fragment?.viewModel?.cardOption!!, true, R.drawable.payu_cards_placeholder)
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        imageParam,
                        FragmentImageListener(fragment!!))
        } else {
                fragment?.issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
            }
        }
}
