// Stand-in for the base SDK's SavedCardOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;

/** A card the user saved earlier, known by its token. */
public class SavedCardOption extends CardOption {
    private String cardToken;
    private String cardAlias;

    public SavedCardOption() {
    }

    protected SavedCardOption(Parcel in) {
        super(in);
        cardToken = in.readString();
        cardAlias = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(cardToken);
        dest.writeString(cardAlias);
    }

    public static final Creator<SavedCardOption> CREATOR = new Creator<SavedCardOption>() {
        @Override
        public SavedCardOption createFromParcel(Parcel in) {
            return new SavedCardOption(in);
        }

        @Override
        public SavedCardOption[] newArray(int size) {
            return new SavedCardOption[size];
        }
    };

    public String getCardToken() { return cardToken; }
    public void setCardToken(String cardToken) { this.cardToken = cardToken; }

    public String getCardAlias() { return cardAlias; }
    public void setCardAlias(String cardAlias) { this.cardAlias = cardAlias; }
}
