// Stand-in for the base SDK's CFandAdditionalCharges (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.util.Map;

/** Convenience fees: the additional charge and the fee combinations by bank code. */
public class CFandAdditionalCharges {
    private AdditionalCharge additionalCharge;
    private Map<String, FeeCombinations> feeCombinations;
    private Map<String, FeeCombinations> feeCombinationsSi;

    public CFandAdditionalCharges() {
    }

    public AdditionalCharge getAdditionalCharge() { return additionalCharge; }
    public void setAdditionalCharge(AdditionalCharge additionalCharge) { this.additionalCharge = additionalCharge; }

    public Map<String, FeeCombinations> getFeeCombinations() { return feeCombinations; }
    public void setFeeCombinations(Map<String, FeeCombinations> feeCombinations) { this.feeCombinations = feeCombinations; }

    public Map<String, FeeCombinations> getFeeCombinationsSi() { return feeCombinationsSi; }
    public void setFeeCombinationsSi(Map<String, FeeCombinations> feeCombinationsSi) { this.feeCombinationsSi = feeCombinationsSi; }
}
