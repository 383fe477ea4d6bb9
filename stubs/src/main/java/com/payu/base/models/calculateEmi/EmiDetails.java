// Stand-in for the base SDK's EmiDetails (outside package, not available here); written from the library's calls.
package com.payu.base.models.calculateEmi;

/** The EMI figures of one bank for an amount. */
public class EmiDetails {
    private String emiBankCode;
    private double emiValue;
    private double emiAmount;
    private double emiInterestPaid;
    private double totalPayableAmount;
    private double revisedPrincipal;
    private Double additionalCost;
    private Double processingFee;
    private String processingFeeMessage;
    private NceDiscount nceDiscount;
    private NceDiscount offerDiscount;

    public EmiDetails() {
    }

    public String getEmiBankCode() { return emiBankCode; }
    public void setEmiBankCode(String emiBankCode) { this.emiBankCode = emiBankCode; }

    public double getEmiValue() { return emiValue; }
    public void setEmiValue(double emiValue) { this.emiValue = emiValue; }

    public double getEmiAmount() { return emiAmount; }
    public void setEmiAmount(double emiAmount) { this.emiAmount = emiAmount; }

    public double getEmiInterestPaid() { return emiInterestPaid; }
    public void setEmiInterestPaid(double emiInterestPaid) { this.emiInterestPaid = emiInterestPaid; }

    public double getTotalPayableAmount() { return totalPayableAmount; }
    public void setTotalPayableAmount(double totalPayableAmount) { this.totalPayableAmount = totalPayableAmount; }

    public double getRevisedPrincipal() { return revisedPrincipal; }
    public void setRevisedPrincipal(double revisedPrincipal) { this.revisedPrincipal = revisedPrincipal; }

    public Double getAdditionalCost() { return additionalCost; }
    public void setAdditionalCost(Double additionalCost) { this.additionalCost = additionalCost; }

    public Double getProcessingFee() { return processingFee; }
    public void setProcessingFee(Double processingFee) { this.processingFee = processingFee; }

    public String getProcessingFeeMessage() { return processingFeeMessage; }
    public void setProcessingFeeMessage(String processingFeeMessage) { this.processingFeeMessage = processingFeeMessage; }

    public NceDiscount getNceDiscount() { return nceDiscount; }
    public void setNceDiscount(NceDiscount nceDiscount) { this.nceDiscount = nceDiscount; }

    public NceDiscount getOfferDiscount() { return offerDiscount; }
    public void setOfferDiscount(NceDiscount offerDiscount) { this.offerDiscount = offerDiscount; }
}
