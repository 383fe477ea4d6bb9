// Stand-in for the base SDK's BaseApiListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.ErrorResponse;

/** Base of the API-layer callbacks: errors and the progress dialog. Every method has an empty default body: implementers override only what they use. */
public interface BaseApiListener {
    default void onError(ErrorResponse errorResponse) {
    }

    default void showProgressDialog(boolean show) {
    }
}
