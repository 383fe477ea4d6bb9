// Stand-in for the base SDK's PayUBeneficiaryAccountType (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum PayUBeneficiaryAccountType {
    SAVINGS("Savings"), CURRENT("Current");

    private final String typeName;

    PayUBeneficiaryAccountType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
