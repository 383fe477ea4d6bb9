// Stand-in for the base SDK's V2BaseTransactionListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.PaymentMode;

import java.util.ArrayList;
import java.util.HashMap;

/** Second version of the transaction callbacks. Every method has an empty default body: implementers override only what they use. */
public interface V2BaseTransactionListener extends BaseTransactionListener {
    default void generateV2Hash(HashMap<String, String> map, HashGenerationListener hashGenerationListener) {
    }

    default void loadRetryPaymentOption(ArrayList<PaymentMode> quickOptionsListForRetry, ArrayList<PaymentMode> moreOptionListForRetry) {
    }
}
