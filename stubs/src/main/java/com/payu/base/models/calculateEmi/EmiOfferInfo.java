// Stand-in for the base SDK's EmiOfferInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models.calculateEmi;

/** The discounts of the EMI plan an offer applies to. */
public class EmiOfferInfo {
    private NceDiscount nceDiscount;
    private NceDiscount offerDiscount;
    private Double totalPayableAmount;
    private Double revisedPrincipalAmount;

    public EmiOfferInfo() {
    }

    public NceDiscount getNceDiscount() { return nceDiscount; }
    public void setNceDiscount(NceDiscount nceDiscount) { this.nceDiscount = nceDiscount; }

    public NceDiscount getOfferDiscount() { return offerDiscount; }
    public void setOfferDiscount(NceDiscount offerDiscount) { this.offerDiscount = offerDiscount; }

    public Double getTotalPayableAmount() { return totalPayableAmount; }
    public void setTotalPayableAmount(Double totalPayableAmount) { this.totalPayableAmount = totalPayableAmount; }

    public Double getRevisedPrincipalAmount() { return revisedPrincipalAmount; }
    public void setRevisedPrincipalAmount(Double revisedPrincipalAmount) { this.revisedPrincipalAmount = revisedPrincipalAmount; }
}
