// Stand-in for the base SDK's OnFetchOffersDetailsListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

/** Told when the offers were fetched. Every method has an empty default body: implementers override only what they use. */
public interface OnFetchOffersDetailsListener extends BaseApiListener {
    default void onFetchOffersDetailsResponse() {
    }
}
