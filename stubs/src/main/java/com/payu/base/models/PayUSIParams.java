// Stand-in for the base SDK's PayUSIParams (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** Standing-instruction (recurring payment) parameters. */
public class PayUSIParams implements Serializable {
    private String billingAmount;
    private PayUBillingCycle billingCycle;
    private Integer billingInterval;
    private boolean freeTrial;
    private boolean preAuthTxn;
    private String paymentStartDate;
    private String paymentEndDate;
    private Boolean enachEnableFeedback;
    private Boolean enachEnableFeedbackHandler;
    private String enachFeedbackHandlerMessage;
    private String enachFeedbackHandlerTitle;
    private PayUBeneficiaryDetail beneficiaryDetail;
    private String ccCategory;
    private String ccCardType;

    public PayUSIParams() {
    }

    public String getBillingAmount() { return billingAmount; }
    public void setBillingAmount(String billingAmount) { this.billingAmount = billingAmount; }

    public PayUBillingCycle getBillingCycle() { return billingCycle; }
    public void setBillingCycle(PayUBillingCycle billingCycle) { this.billingCycle = billingCycle; }

    public Integer getBillingInterval() { return billingInterval; }
    public void setBillingInterval(Integer billingInterval) { this.billingInterval = billingInterval; }

    public boolean isFreeTrial() { return freeTrial; }
    public void setFreeTrial(boolean freeTrial) { this.freeTrial = freeTrial; }

    public boolean isPreAuthTxn() { return preAuthTxn; }
    public void setPreAuthTxn(boolean preAuthTxn) { this.preAuthTxn = preAuthTxn; }

    public String getPaymentStartDate() { return paymentStartDate; }
    public void setPaymentStartDate(String paymentStartDate) { this.paymentStartDate = paymentStartDate; }

    public String getPaymentEndDate() { return paymentEndDate; }
    public void setPaymentEndDate(String paymentEndDate) { this.paymentEndDate = paymentEndDate; }

    public Boolean getEnachEnableFeedback() { return enachEnableFeedback; }
    public void setEnachEnableFeedback(Boolean enachEnableFeedback) { this.enachEnableFeedback = enachEnableFeedback; }

    public Boolean getEnachEnableFeedbackHandler() { return enachEnableFeedbackHandler; }
    public void setEnachEnableFeedbackHandler(Boolean enachEnableFeedbackHandler) { this.enachEnableFeedbackHandler = enachEnableFeedbackHandler; }

    public String getEnachFeedbackHandlerMessage() { return enachFeedbackHandlerMessage; }
    public void setEnachFeedbackHandlerMessage(String enachFeedbackHandlerMessage) { this.enachFeedbackHandlerMessage = enachFeedbackHandlerMessage; }

    public String getEnachFeedbackHandlerTitle() { return enachFeedbackHandlerTitle; }
    public void setEnachFeedbackHandlerTitle(String enachFeedbackHandlerTitle) { this.enachFeedbackHandlerTitle = enachFeedbackHandlerTitle; }

    public PayUBeneficiaryDetail getBeneficiaryDetail() { return beneficiaryDetail; }
    public void setBeneficiaryDetail(PayUBeneficiaryDetail beneficiaryDetail) { this.beneficiaryDetail = beneficiaryDetail; }

    public String getCcCategory() { return ccCategory; }
    public void setCcCategory(String ccCategory) { this.ccCategory = ccCategory; }

    public String getCcCardType() { return ccCardType; }
    public void setCcCardType(String ccCardType) { this.ccCardType = ccCardType; }
}
