// Stand-in for the base SDK's OnFetchGaidListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

/** Receives the advertising id. Every method has an empty default body: implementers override only what they use. */
public interface OnFetchGaidListener extends BaseApiListener {
    default void onFetchGaidResponse(String advertisingId) {
    }
}
