// Stand-in for the base SDK's CFCharge (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** One convenience fee charge and its tax. */
public class CFCharge implements Serializable {
    private double baseFee;
    private double taxAmount;

    public CFCharge() {
    }

    public double getBaseFee() { return baseFee; }
    public void setBaseFee(double baseFee) { this.baseFee = baseFee; }

    public double getTaxAmount() { return taxAmount; }
    public void setTaxAmount(double taxAmount) { this.taxAmount = taxAmount; }
}
