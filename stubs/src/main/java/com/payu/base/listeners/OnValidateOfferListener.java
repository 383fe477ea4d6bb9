// Stand-in for the base SDK's OnValidateOfferListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.SelectedOfferInfo;
import com.payu.base.models.ValidateOfferInfo;

/** Receives an offer validation. Every method has an empty default body: implementers override only what they use. */
public interface OnValidateOfferListener extends BaseApiListener {
    default void onValidateOfferResponse(SelectedOfferInfo selectedOfferInfo) {
    }

    default void onValidateOfferResponse(ValidateOfferInfo validateOfferInfo) {
    }
}
