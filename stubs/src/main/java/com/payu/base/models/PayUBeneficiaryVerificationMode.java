// Stand-in for the base SDK's PayUBeneficiaryVerificationMode (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum PayUBeneficiaryVerificationMode {
    NET_BANKING("Net Banking"), DEBIT_CARD("Debit Card"), AADHAAR("Aadhaar");

    private final String modeName;

    PayUBeneficiaryVerificationMode(String modeName) {
        this.modeName = modeName;
    }

    public String getModeName() {
        return modeName;
    }
}
