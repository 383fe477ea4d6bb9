// Stand-in for the base SDK's SodexoCardOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;

/** A Sodexo meal card; fetchedStatus 1 means its balance was fetched. */
public class SodexoCardOption extends CardOption {
    private String balance;
    private int fetchedStatus;
    private String cardToken;
    private String loadAmount;
    private boolean newCard;

    public SodexoCardOption() {
    }

    protected SodexoCardOption(Parcel in) {
        super(in);
        balance = in.readString();
        fetchedStatus = in.readInt();
        cardToken = in.readString();
        loadAmount = in.readString();
        newCard = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(balance);
        dest.writeInt(fetchedStatus);
        dest.writeString(cardToken);
        dest.writeString(loadAmount);
        dest.writeByte((byte) (newCard ? 1 : 0));
    }

    public static final Creator<SodexoCardOption> CREATOR = new Creator<SodexoCardOption>() {
        @Override
        public SodexoCardOption createFromParcel(Parcel in) {
            return new SodexoCardOption(in);
        }

        @Override
        public SodexoCardOption[] newArray(int size) {
            return new SodexoCardOption[size];
        }
    };

    public String getBalance() { return balance; }
    public void setBalance(String balance) { this.balance = balance; }

    public int getFetchedStatus() { return fetchedStatus; }
    public void setFetchedStatus(int fetchedStatus) { this.fetchedStatus = fetchedStatus; }

    public String getCardToken() { return cardToken; }
    public void setCardToken(String cardToken) { this.cardToken = cardToken; }

    public String getLoadAmount() { return loadAmount; }
    public void setLoadAmount(String loadAmount) { this.loadAmount = loadAmount; }

    public boolean getNewCard() { return newCard; }
    public void setNewCard(boolean newCard) { this.newCard = newCard; }
}
