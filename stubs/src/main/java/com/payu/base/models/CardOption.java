// Stand-in for the base SDK's CardOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;

/** A card entered by the user (number, cvv, expiry). */
public class CardOption extends PaymentOption {
    private String cardNumber;
    private String cvv;
    private String expiryMonth;
    private String expiryYear;
    private String nameOnCard;
    private String offerKey;
    private String convertedCurrency;
    private String convertedAmount;
    private String lookupId = "";

    public CardOption() {
    }

    protected CardOption(Parcel in) {
        super(in);
        cardNumber = in.readString();
        cvv = in.readString();
        expiryMonth = in.readString();
        expiryYear = in.readString();
        nameOnCard = in.readString();
        offerKey = in.readString();
        convertedCurrency = in.readString();
        convertedAmount = in.readString();
        lookupId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(cardNumber);
        dest.writeString(cvv);
        dest.writeString(expiryMonth);
        dest.writeString(expiryYear);
        dest.writeString(nameOnCard);
        dest.writeString(offerKey);
        dest.writeString(convertedCurrency);
        dest.writeString(convertedAmount);
        dest.writeString(lookupId);
    }

    public static final Creator<CardOption> CREATOR = new Creator<CardOption>() {
        @Override
        public CardOption createFromParcel(Parcel in) {
            return new CardOption(in);
        }

        @Override
        public CardOption[] newArray(int size) {
            return new CardOption[size];
        }
    };

    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }

    public String getCvv() { return cvv; }
    public void setCvv(String cvv) { this.cvv = cvv; }

    public String getExpiryMonth() { return expiryMonth; }
    public void setExpiryMonth(String expiryMonth) { this.expiryMonth = expiryMonth; }

    public String getExpiryYear() { return expiryYear; }
    public void setExpiryYear(String expiryYear) { this.expiryYear = expiryYear; }

    public String getNameOnCard() { return nameOnCard; }
    public void setNameOnCard(String nameOnCard) { this.nameOnCard = nameOnCard; }

    public String getOfferKey() { return offerKey; }
    public void setOfferKey(String offerKey) { this.offerKey = offerKey; }

    public String getConvertedCurrency() { return convertedCurrency; }
    public void setConvertedCurrency(String convertedCurrency) { this.convertedCurrency = convertedCurrency; }

    public String getConvertedAmount() { return convertedAmount; }
    public void setConvertedAmount(String convertedAmount) { this.convertedAmount = convertedAmount; }

    public String getLookupId() { return lookupId; }
    public void setLookupId(String lookupId) { this.lookupId = lookupId; }
}
