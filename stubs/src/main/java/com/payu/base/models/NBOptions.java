// Stand-in for the base SDK's NBOptions (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;

/** A net-banking option, with the beneficiary account when the merchant gave one. */
public class NBOptions extends PaymentOption {
    private PayUBeneficiaryDetail beneficiaryDetails;

    public NBOptions() {
    }

    protected NBOptions(Parcel in) {
        super(in);
        beneficiaryDetails = (PayUBeneficiaryDetail) in.readValue(PaymentOption.LOADER);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(beneficiaryDetails);
    }

    public static final Creator<NBOptions> CREATOR = new Creator<NBOptions>() {
        @Override
        public NBOptions createFromParcel(Parcel in) {
            return new NBOptions(in);
        }

        @Override
        public NBOptions[] newArray(int size) {
            return new NBOptions[size];
        }
    };

    public PayUBeneficiaryDetail getBeneficiaryDetails() { return beneficiaryDetails; }
    public void setBeneficiaryDetails(PayUBeneficiaryDetail beneficiaryDetails) { this.beneficiaryDetails = beneficiaryDetails; }
}
