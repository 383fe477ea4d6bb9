// Stand-in for the base SDK's PayUBeneficiaryDetail (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;

/** The bank account a standing instruction debits. */
public class PayUBeneficiaryDetail implements Serializable {
    private String beneficiaryName;
    private String beneficiaryAccountNumber;
    private String beneficiaryIfsc;
    private PayUBeneficiaryAccountType beneficiaryAccountType;
    private PayUBeneficiaryVerificationMode verificationMode;

    public PayUBeneficiaryDetail() {
    }

    public String getBeneficiaryName() { return beneficiaryName; }
    public void setBeneficiaryName(String beneficiaryName) { this.beneficiaryName = beneficiaryName; }

    public String getBeneficiaryAccountNumber() { return beneficiaryAccountNumber; }
    public void setBeneficiaryAccountNumber(String beneficiaryAccountNumber) { this.beneficiaryAccountNumber = beneficiaryAccountNumber; }

    public String getBeneficiaryIfsc() { return beneficiaryIfsc; }
    public void setBeneficiaryIfsc(String beneficiaryIfsc) { this.beneficiaryIfsc = beneficiaryIfsc; }

    public PayUBeneficiaryAccountType getBeneficiaryAccountType() { return beneficiaryAccountType; }
    public void setBeneficiaryAccountType(PayUBeneficiaryAccountType beneficiaryAccountType) { this.beneficiaryAccountType = beneficiaryAccountType; }

    public PayUBeneficiaryVerificationMode getVerificationMode() { return verificationMode; }
    public void setVerificationMode(PayUBeneficiaryVerificationMode verificationMode) { this.verificationMode = verificationMode; }

    public static class Builder {
        private final PayUBeneficiaryDetail detail = new PayUBeneficiaryDetail();

        public Builder setBeneficiaryName(String beneficiaryName) {
            detail.beneficiaryName = beneficiaryName;
            return this;
        }

        public Builder setBeneficiaryAccountNumber(String beneficiaryAccountNumber) {
            detail.beneficiaryAccountNumber = beneficiaryAccountNumber;
            return this;
        }

        public Builder setBeneficiaryIfsc(String beneficiaryIfsc) {
            detail.beneficiaryIfsc = beneficiaryIfsc;
            return this;
        }

        public Builder setBeneficiaryAccountType(PayUBeneficiaryAccountType beneficiaryAccountType) {
            detail.beneficiaryAccountType = beneficiaryAccountType;
            return this;
        }

        public Builder setVerificationMode(PayUBeneficiaryVerificationMode verificationMode) {
            detail.verificationMode = verificationMode;
            return this;
        }

        /** Takes the mode by its constant name (e.g. "DEBIT_CARD") or its display name; anything else leaves it unset. */
        public Builder setVerificationMode(String verificationMode) {
            detail.verificationMode = null;
            for (PayUBeneficiaryVerificationMode mode : PayUBeneficiaryVerificationMode.values()) {
                if (mode.name().equalsIgnoreCase(verificationMode) || mode.getModeName().equalsIgnoreCase(verificationMode)) {
                    detail.verificationMode = mode;
                }
            }
            return this;
        }

        public PayUBeneficiaryDetail build() {
            return detail;
        }
    }
}
