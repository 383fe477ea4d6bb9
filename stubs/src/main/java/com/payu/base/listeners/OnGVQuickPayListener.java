// Stand-in for the base SDK's OnGVQuickPayListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

/** Receives a global-vault (quick pay) answer. Every method has an empty default body: implementers override only what they use. */
public interface OnGVQuickPayListener extends BaseApiListener {
    default void onSuccess(Object responseMap) {
    }
}
