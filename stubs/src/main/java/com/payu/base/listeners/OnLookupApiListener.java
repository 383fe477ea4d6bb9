// Stand-in for the base SDK's OnLookupApiListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

/** Told when a card lookup (currency conversion) was made. Every method has an empty default body: implementers override only what they use. */
public interface OnLookupApiListener extends BaseApiListener {
    default void onLookupApiCalled() {
    }
}
