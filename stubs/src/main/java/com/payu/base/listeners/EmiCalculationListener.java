// Stand-in for the base SDK's EmiCalculationListener (outside package, not available here); written from the library's calls.
package com.payu.base.listeners;

import com.payu.base.models.calculateEmi.EmiDetails;

import java.util.ArrayList;

/** Receives calculated EMI figures. Every method has an empty default body: implementers override only what they use. */
public interface EmiCalculationListener extends BaseApiListener {
    default void onEmiCalculated(ArrayList<EmiDetails> emiDetails) {
    }
}
