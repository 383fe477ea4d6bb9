// Stand-in for the base SDK's PayUOfferDetails (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/** An offer the merchant lists in the config. */
public class PayUOfferDetails implements Parcelable {
    private static final ClassLoader LOADER = PayUOfferDetails.class.getClassLoader();

    private String offerTitle;
    private String offerDescription;
    private ArrayList<PaymentType> offerPaymentTypes;

    public PayUOfferDetails() {
    }

    @SuppressWarnings("unchecked")
    protected PayUOfferDetails(Parcel in) {
        offerTitle = in.readString();
        offerDescription = in.readString();
        offerPaymentTypes = (ArrayList<PaymentType>) in.readValue(LOADER);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(offerTitle);
        dest.writeString(offerDescription);
        dest.writeValue(offerPaymentTypes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PayUOfferDetails> CREATOR = new Creator<PayUOfferDetails>() {
        @Override
        public PayUOfferDetails createFromParcel(Parcel in) {
            return new PayUOfferDetails(in);
        }

        @Override
        public PayUOfferDetails[] newArray(int size) {
            return new PayUOfferDetails[size];
        }
    };

    public String getOfferTitle() { return offerTitle; }
    public void setOfferTitle(String offerTitle) { this.offerTitle = offerTitle; }

    public String getOfferDescription() { return offerDescription; }
    public void setOfferDescription(String offerDescription) { this.offerDescription = offerDescription; }

    public ArrayList<PaymentType> getOfferPaymentTypes() { return offerPaymentTypes; }
    public void setOfferPaymentTypes(ArrayList<PaymentType> offerPaymentTypes) { this.offerPaymentTypes = offerPaymentTypes; }
}
