/*
 * Stores the consent answer, treating anything other than a Boolean true as refusal, and on
 * acceptance asks the view model to fetch personalised offers.
 */
package com.payu.ui.view.fragments

import com.payu.ui.model.utils.Utils

internal class ConsentResultHandler(private val fragment: PaymentOptionFragment) : (Any) -> Unit {

    override fun invoke(isConsentGiven: Any) {
        val consentAccepted = (isConsentGiven as? Boolean) ?: false
        Utils.storeUserConsent(fragment.requireContext(), consentAccepted)
        if (consentAccepted) {
            fragment.viewModel?.fetchPersonalisedOffers(true)
        }
    }
}
