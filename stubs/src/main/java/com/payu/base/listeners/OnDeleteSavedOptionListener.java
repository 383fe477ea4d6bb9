// Stand-in for the base SDK's OnDeleteSavedOptionListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

/** Told when a saved option was deleted. Every method has an empty default body: implementers override only what they use. */
public interface OnDeleteSavedOptionListener extends BaseApiListener {
    default void onDeletedSuccessfully() {
    }
}
