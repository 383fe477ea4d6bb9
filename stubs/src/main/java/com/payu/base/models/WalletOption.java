// Stand-in for the base SDK's WalletOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;

/** A wallet option (phone number and vpa are on PaymentOption). */
public class WalletOption extends PaymentOption {

    public WalletOption() {
    }

    protected WalletOption(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<WalletOption> CREATOR = new Creator<WalletOption>() {
        @Override
        public WalletOption createFromParcel(Parcel in) {
            return new WalletOption(in);
        }

        @Override
        public WalletOption[] newArray(int size) {
            return new WalletOption[size];
        }
    };
}
