// Stand-in for the base SDK's OnIFSCDetailsListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.IFSCDetails;

/** Receives the branch of an IFSC code. Every method has an empty default body: implementers override only what they use. */
public interface OnIFSCDetailsListener extends BaseApiListener {
    default void onIFSCDetailsReceived(IFSCDetails ifscDetails) {
    }
}
