// Stand-in for the base SDK's OnFetchAdsInformationListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.AdsInformation;

/** Receives an advertisement. Every method has an empty default body: implementers override only what they use. */
public interface OnFetchAdsInformationListener extends BaseApiListener {
    default void onAdsDetailsReceived(AdsInformation adsInformation) {
    }
}
