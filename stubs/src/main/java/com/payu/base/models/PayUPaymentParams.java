// Stand-in for the base SDK's PayUPaymentParams (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.util.ArrayList;

/** The payment the merchant asks for (amount, key, transaction id, user...). Built with its Builder. */
public class PayUPaymentParams {
    private String amount;
    private String key;
    private String phone;
    private String email;
    private String transactionId;
    private String userCredential;
    private Boolean production;
    private String additionalCharges;
    private String percentageAdditionalCharges;
    private PayUSIParams payUSIParams;
    private ArrayList<PayUBeneficiaryDetail> beneficiaryDetailList;

    public PayUPaymentParams() {
    }

    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }

    public String getUserCredential() { return userCredential; }
    public void setUserCredential(String userCredential) { this.userCredential = userCredential; }

    public Boolean isProduction() { return production; }
    public void setProduction(Boolean production) { this.production = production; }

    public String getAdditionalCharges() { return additionalCharges; }
    public void setAdditionalCharges(String additionalCharges) { this.additionalCharges = additionalCharges; }

    public String getPercentageAdditionalCharges() { return percentageAdditionalCharges; }
    public void setPercentageAdditionalCharges(String percentageAdditionalCharges) { this.percentageAdditionalCharges = percentageAdditionalCharges; }

    public PayUSIParams getPayUSIParams() { return payUSIParams; }
    public void setPayUSIParams(PayUSIParams payUSIParams) { this.payUSIParams = payUSIParams; }

    public ArrayList<PayUBeneficiaryDetail> getBeneficiaryDetailList() { return beneficiaryDetailList; }
    public void setBeneficiaryDetailList(ArrayList<PayUBeneficiaryDetail> beneficiaryDetailList) { this.beneficiaryDetailList = beneficiaryDetailList; }

    /** Builds the params. Its fields carry the same names as the params' fields (the library copies them by name). */
    public static class Builder {
        private String amount;
        private String key;
        private String phone;
        private String email;
        private String transactionId;
        private String userCredential;
        private Boolean production;
        private String additionalCharges;
        private String percentageAdditionalCharges;
        private PayUSIParams payUSIParams;
        private ArrayList<PayUBeneficiaryDetail> beneficiaryDetailList;

        public Builder setAmount(String amount) { this.amount = amount; return this; }
        public Builder setKey(String key) { this.key = key; return this; }
        public Builder setPhone(String phone) { this.phone = phone; return this; }
        public Builder setEmail(String email) { this.email = email; return this; }
        public Builder setTransactionId(String transactionId) { this.transactionId = transactionId; return this; }
        public Builder setUserCredential(String userCredential) { this.userCredential = userCredential; return this; }
        public Builder setIsProduction(Boolean production) { this.production = production; return this; }
        public Builder setAdditionalCharges(String additionalCharges) { this.additionalCharges = additionalCharges; return this; }
        public Builder setPercentageAdditionalCharges(String percentageAdditionalCharges) { this.percentageAdditionalCharges = percentageAdditionalCharges; return this; }
        public Builder setPayUSIParams(PayUSIParams payUSIParams) { this.payUSIParams = payUSIParams; return this; }
        public Builder setBeneficiaryDetailList(ArrayList<PayUBeneficiaryDetail> beneficiaryDetailList) { this.beneficiaryDetailList = beneficiaryDetailList; return this; }

        public PayUPaymentParams build() {
            PayUPaymentParams params = new PayUPaymentParams();
            params.amount = amount;
            params.key = key;
            params.phone = phone;
            params.email = email;
            params.transactionId = transactionId;
            params.userCredential = userCredential;
            params.production = production;
            params.additionalCharges = additionalCharges;
            params.percentageAdditionalCharges = percentageAdditionalCharges;
            params.payUSIParams = payUSIParams;
            params.beneficiaryDetailList = beneficiaryDetailList;
            return params;
        }
    }
}
