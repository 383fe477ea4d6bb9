// Stand-in for the base SDK's CardBinInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;

/** What a card bin lookup tells about a card. */
public class CardBinInfo implements Parcelable {
    private static final ClassLoader LOADER = CardBinInfo.class.getClassLoader();

    private CardScheme cardScheme;
    private CardType cardType;
    private String cardCategory;
    private String binNumber;
    private String bankCode;
    private String issuingBank;
    private String message;
    private boolean domestic;
    private boolean siSupported;
    private Boolean bankDown;
    private Double additionalCharge;
    private Double gst;
    private Double gstFlatValue;
    private Double gstPercentageValue;
    private EMIOption emiOption;

    public CardBinInfo() {
    }

    protected CardBinInfo(Parcel in) {
        cardScheme = (CardScheme) in.readValue(LOADER);
        cardType = (CardType) in.readValue(LOADER);
        cardCategory = in.readString();
        binNumber = in.readString();
        bankCode = in.readString();
        issuingBank = in.readString();
        message = in.readString();
        domestic = in.readByte() != 0;
        siSupported = in.readByte() != 0;
        bankDown = (Boolean) in.readValue(LOADER);
        additionalCharge = (Double) in.readValue(LOADER);
        gst = (Double) in.readValue(LOADER);
        gstFlatValue = (Double) in.readValue(LOADER);
        gstPercentageValue = (Double) in.readValue(LOADER);
        emiOption = (EMIOption) in.readValue(LOADER);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(cardScheme);
        dest.writeValue(cardType);
        dest.writeString(cardCategory);
        dest.writeString(binNumber);
        dest.writeString(bankCode);
        dest.writeString(issuingBank);
        dest.writeString(message);
        dest.writeByte((byte) (domestic ? 1 : 0));
        dest.writeByte((byte) (siSupported ? 1 : 0));
        dest.writeValue(bankDown);
        dest.writeValue(additionalCharge);
        dest.writeValue(gst);
        dest.writeValue(gstFlatValue);
        dest.writeValue(gstPercentageValue);
        dest.writeValue(emiOption);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CardBinInfo> CREATOR = new Creator<CardBinInfo>() {
        @Override
        public CardBinInfo createFromParcel(Parcel in) {
            return new CardBinInfo(in);
        }

        @Override
        public CardBinInfo[] newArray(int size) {
            return new CardBinInfo[size];
        }
    };

    public CardScheme getCardScheme() { return cardScheme; }
    public void setCardScheme(CardScheme cardScheme) { this.cardScheme = cardScheme; }

    public CardType getCardType() { return cardType; }
    public void setCardType(CardType cardType) { this.cardType = cardType; }

    public String getCardCategory() { return cardCategory; }
    public void setCardCategory(String cardCategory) { this.cardCategory = cardCategory; }

    public String getBinNumber() { return binNumber; }
    public void setBinNumber(String binNumber) { this.binNumber = binNumber; }

    public String getBankCode() { return bankCode; }
    public void setBankCode(String bankCode) { this.bankCode = bankCode; }

    public String getIssuingBank() { return issuingBank; }
    public void setIssuingBank(String issuingBank) { this.issuingBank = issuingBank; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public boolean isDomestic() { return domestic; }
    public void setDomestic(boolean domestic) { this.domestic = domestic; }

    public boolean isSiSupported() { return siSupported; }
    public void setSiSupported(boolean siSupported) { this.siSupported = siSupported; }

    public Boolean isBankDown() { return bankDown; }
    public void setBankDown(Boolean bankDown) { this.bankDown = bankDown; }

    public Double getAdditionalCharge() { return additionalCharge; }
    public void setAdditionalCharge(Double additionalCharge) { this.additionalCharge = additionalCharge; }

    public Double getGst() { return gst; }
    public void setGst(Double gst) { this.gst = gst; }

    public Double getGstFlatValue() { return gstFlatValue; }
    public void setGstFlatValue(Double gstFlatValue) { this.gstFlatValue = gstFlatValue; }

    public Double getGstPercentageValue() { return gstPercentageValue; }
    public void setGstPercentageValue(Double gstPercentageValue) { this.gstPercentageValue = gstPercentageValue; }

    public EMIOption getEmiOption() { return emiOption; }
    public void setEmiOption(EMIOption emiOption) { this.emiOption = emiOption; }
}
