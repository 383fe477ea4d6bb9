// Stand-in for the base SDK's PaymentMode (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/** A payment mode (cards, net banking, UPI...) with its options. */
public class PaymentMode implements Parcelable {
    private static final ClassLoader LOADER = PaymentMode.class.getClassLoader();

    private PaymentType type;
    private String name;
    private ArrayList<PaymentOption> optionDetail;
    private String l1OptionSubText;
    private String paymentId;
    private boolean offerAvailable;
    private boolean offerValid;
    private boolean bankDown;
    private boolean paymentModeDown;
    private boolean globalVaultPaymentMode;
    private boolean unlockOptionsTile;

    public PaymentMode() {
    }

    @SuppressWarnings("unchecked")
    protected PaymentMode(Parcel in) {
        type = (PaymentType) in.readValue(LOADER);
        name = in.readString();
        optionDetail = (ArrayList<PaymentOption>) in.readValue(LOADER);
        l1OptionSubText = in.readString();
        paymentId = in.readString();
        offerAvailable = in.readByte() != 0;
        offerValid = in.readByte() != 0;
        bankDown = in.readByte() != 0;
        paymentModeDown = in.readByte() != 0;
        globalVaultPaymentMode = in.readByte() != 0;
        unlockOptionsTile = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeString(name);
        dest.writeValue(optionDetail);
        dest.writeString(l1OptionSubText);
        dest.writeString(paymentId);
        dest.writeByte((byte) (offerAvailable ? 1 : 0));
        dest.writeByte((byte) (offerValid ? 1 : 0));
        dest.writeByte((byte) (bankDown ? 1 : 0));
        dest.writeByte((byte) (paymentModeDown ? 1 : 0));
        dest.writeByte((byte) (globalVaultPaymentMode ? 1 : 0));
        dest.writeByte((byte) (unlockOptionsTile ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaymentMode> CREATOR = new Creator<PaymentMode>() {
        @Override
        public PaymentMode createFromParcel(Parcel in) {
            return new PaymentMode(in);
        }

        @Override
        public PaymentMode[] newArray(int size) {
            return new PaymentMode[size];
        }
    };

    public PaymentType getType() { return type; }
    public void setType(PaymentType type) { this.type = type; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public ArrayList<PaymentOption> getOptionDetail() { return optionDetail; }
    public void setOptionDetail(ArrayList<PaymentOption> optionDetail) { this.optionDetail = optionDetail; }

    public String getL1OptionSubText() { return l1OptionSubText; }
    public void setL1OptionSubText(String l1OptionSubText) { this.l1OptionSubText = l1OptionSubText; }

    public String getPaymentId() { return paymentId; }
    public void setPaymentId(String paymentId) { this.paymentId = paymentId; }

    public boolean isOfferAvailable() { return offerAvailable; }
    public void setOfferAvailable(boolean offerAvailable) { this.offerAvailable = offerAvailable; }

    public boolean isOfferValid() { return offerValid; }
    public void setOfferValid(boolean offerValid) { this.offerValid = offerValid; }

    public boolean isBankDown() { return bankDown; }
    public void setBankDown(boolean bankDown) { this.bankDown = bankDown; }

    public boolean isPaymentModeDown() { return paymentModeDown; }
    public void setPaymentModeDown(boolean paymentModeDown) { this.paymentModeDown = paymentModeDown; }

    public boolean isGlobalVaultPaymentMode() { return globalVaultPaymentMode; }
    public void setGlobalVaultPaymentMode(boolean globalVaultPaymentMode) { this.globalVaultPaymentMode = globalVaultPaymentMode; }

    public boolean isUnlockOptionsTile() { return unlockOptionsTile; }
    public void setUnlockOptionsTile(boolean unlockOptionsTile) { this.unlockOptionsTile = unlockOptionsTile; }

    /** Second names of isOfferValid and isUnlockOptionsTile used by the callers. */
    public boolean getOfferValid() { return offerValid; }
    public boolean getUnlockOptionsTile() { return unlockOptionsTile; }
}
