// Stand-in for the base SDK's VerifyServiceListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.ApiResponse;

/** Receives an eligibility check. Every method has an empty default body: implementers override only what they use. */
public interface VerifyServiceListener extends BaseApiListener {
    default void eligibilityDetails(ApiResponse apiResponse) {
    }
}
