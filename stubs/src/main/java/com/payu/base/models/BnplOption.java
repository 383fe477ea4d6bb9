// Stand-in for the base SDK's BnplOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;

/** A pay-later option; isEligible is null until eligibility was checked. */
public class BnplOption extends PaymentOption {
    private Boolean eligible;

    public BnplOption() {
    }

    protected BnplOption(Parcel in) {
        super(in);
        eligible = (Boolean) in.readValue(PaymentOption.LOADER);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(eligible);
    }

    public static final Creator<BnplOption> CREATOR = new Creator<BnplOption>() {
        @Override
        public BnplOption createFromParcel(Parcel in) {
            return new BnplOption(in);
        }

        @Override
        public BnplOption[] newArray(int size) {
            return new BnplOption[size];
        }
    };

    public Boolean isEligible() { return eligible; }
    public void setEligible(Boolean eligible) { this.eligible = eligible; }
}
