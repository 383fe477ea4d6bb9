// Stand-in for the base SDK's DiscountDetails (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** The discount an offer gives and the amount left to pay. */
public class DiscountDetails implements Serializable {
    private Double discount;
    private Double discountedAmount;

    public DiscountDetails() {
    }

    public Double getDiscount() { return discount; }
    public void setDiscount(Double discount) { this.discount = discount; }

    public Double getDiscountedAmount() { return discountedAmount; }
    public void setDiscountedAmount(Double discountedAmount) { this.discountedAmount = discountedAmount; }
}
