// Stand-in for the base SDK's OlwPaymentOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;

/** An open-loop wallet option with its balance and mpin state. */
public class OlwPaymentOption extends PaymentOption {
    private String balance;
    private String loadAmount;
    private Double topUpAmount;
    private int fetchedStatus;
    private boolean customerRegistered;
    private boolean mPinSet;
    private String errorMessage;
    private String mPin;
    private String otp;
    private String token;

    public OlwPaymentOption() {
    }

    protected OlwPaymentOption(Parcel in) {
        super(in);
        balance = in.readString();
        loadAmount = in.readString();
        topUpAmount = (Double) in.readValue(PaymentOption.LOADER);
        fetchedStatus = in.readInt();
        customerRegistered = in.readByte() != 0;
        mPinSet = in.readByte() != 0;
        errorMessage = in.readString();
        mPin = in.readString();
        otp = in.readString();
        token = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(balance);
        dest.writeString(loadAmount);
        dest.writeValue(topUpAmount);
        dest.writeInt(fetchedStatus);
        dest.writeByte((byte) (customerRegistered ? 1 : 0));
        dest.writeByte((byte) (mPinSet ? 1 : 0));
        dest.writeString(errorMessage);
        dest.writeString(mPin);
        dest.writeString(otp);
        dest.writeString(token);
    }

    public static final Creator<OlwPaymentOption> CREATOR = new Creator<OlwPaymentOption>() {
        @Override
        public OlwPaymentOption createFromParcel(Parcel in) {
            return new OlwPaymentOption(in);
        }

        @Override
        public OlwPaymentOption[] newArray(int size) {
            return new OlwPaymentOption[size];
        }
    };

    public String getBalance() { return balance; }
    public void setBalance(String balance) { this.balance = balance; }

    public String getLoadAmount() { return loadAmount; }
    public void setLoadAmount(String loadAmount) { this.loadAmount = loadAmount; }

    public Double getTopUpAmount() { return topUpAmount; }
    public void setTopUpAmount(Double topUpAmount) { this.topUpAmount = topUpAmount; }

    public int getFetchedStatus() { return fetchedStatus; }
    public void setFetchedStatus(int fetchedStatus) { this.fetchedStatus = fetchedStatus; }

    public boolean getCustomerRegistered() { return customerRegistered; }
    public void setCustomerRegistered(boolean customerRegistered) { this.customerRegistered = customerRegistered; }

    public boolean isMPinSet() { return mPinSet; }
    public void setMPinSet(boolean mPinSet) { this.mPinSet = mPinSet; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public String getMPin() { return mPin; }
    public void setMPin(String mPin) { this.mPin = mPin; }

    public String getOtp() { return otp; }
    public void setOtp(String otp) { this.otp = otp; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
}
