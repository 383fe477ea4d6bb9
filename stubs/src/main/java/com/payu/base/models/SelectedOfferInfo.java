// Stand-in for the base SDK's SelectedOfferInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.util.HashMap;

/** The offer applied to this payment and its totals. */
public class SelectedOfferInfo {
    private Double totalAmount;
    private Double totalCashbackDiscount;
    private Double totalInstantDiscount;
    private Double totalDiscountedAmount;
    private boolean skuOffer;
    private boolean autoApply;
    private boolean noCostEmi;
    private boolean validated;
    private boolean valid;
    private HashMap<String, OfferInfo> offerMap;
    private String failureReason;

    public SelectedOfferInfo() {
    }

    public SelectedOfferInfo(Double totalAmount, Double totalCashbackDiscount, Double totalInstantDiscount, Double totalDiscountedAmount, boolean skuOffer, boolean autoApply, boolean noCostEmi, boolean validated, boolean valid, HashMap<String, OfferInfo> offerMap, String failureReason) {
        this.totalAmount = totalAmount;
        this.totalCashbackDiscount = totalCashbackDiscount;
        this.totalInstantDiscount = totalInstantDiscount;
        this.totalDiscountedAmount = totalDiscountedAmount;
        this.skuOffer = skuOffer;
        this.autoApply = autoApply;
        this.noCostEmi = noCostEmi;
        this.validated = validated;
        this.valid = valid;
        this.offerMap = offerMap;
        this.failureReason = failureReason;
    }

    public Double getTotalAmount() { return totalAmount; }
    public void setTotalAmount(Double totalAmount) { this.totalAmount = totalAmount; }

    public Double getTotalCashbackDiscount() { return totalCashbackDiscount; }
    public void setTotalCashbackDiscount(Double totalCashbackDiscount) { this.totalCashbackDiscount = totalCashbackDiscount; }

    public Double getTotalInstantDiscount() { return totalInstantDiscount; }
    public void setTotalInstantDiscount(Double totalInstantDiscount) { this.totalInstantDiscount = totalInstantDiscount; }

    public Double getTotalDiscountedAmount() { return totalDiscountedAmount; }
    public void setTotalDiscountedAmount(Double totalDiscountedAmount) { this.totalDiscountedAmount = totalDiscountedAmount; }

    public boolean isSkuOffer() { return skuOffer; }
    public void setSkuOffer(boolean skuOffer) { this.skuOffer = skuOffer; }

    public boolean isAutoApply() { return autoApply; }
    public void setAutoApply(boolean autoApply) { this.autoApply = autoApply; }

    public boolean isNoCostEmi() { return noCostEmi; }
    public void setNoCostEmi(boolean noCostEmi) { this.noCostEmi = noCostEmi; }

    public boolean isValidated() { return validated; }
    public void setValidated(boolean validated) { this.validated = validated; }

    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }

    public HashMap<String, OfferInfo> getOfferMap() { return offerMap; }
    public void setOfferMap(HashMap<String, OfferInfo> offerMap) { this.offerMap = offerMap; }

    public String getFailureReason() { return failureReason; }
    public void setFailureReason(String failureReason) { this.failureReason = failureReason; }
}
