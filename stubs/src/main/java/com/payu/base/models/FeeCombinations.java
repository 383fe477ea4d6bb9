// Stand-in for the base SDK's FeeCombinations (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;
import java.util.ArrayList;

/** The convenience fee charges of one bank code. */
public class FeeCombinations implements Serializable {
    private ArrayList<CFCharge> convenienceFeeCharges;

    public FeeCombinations() {
    }

    public ArrayList<CFCharge> getConvenienceFeeCharges() { return convenienceFeeCharges; }
    public void setConvenienceFeeCharges(ArrayList<CFCharge> convenienceFeeCharges) { this.convenienceFeeCharges = convenienceFeeCharges; }
}
