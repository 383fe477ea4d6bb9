// Stand-in for the base SDK's EmiOptionInOffers (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;
import java.util.ArrayList;

/** EMI banks of one EMI kind an offer applies to. */
public class EmiOptionInOffers implements Serializable {
    private ArrayList<PaymentOptionOfferinfo> paymentOptionOfferinfoArrayList = new ArrayList<>();

    public EmiOptionInOffers() {
    }

    public ArrayList<PaymentOptionOfferinfo> getPaymentOptionOfferinfoArrayList() { return paymentOptionOfferinfoArrayList; }
    public void setPaymentOptionOfferinfoArrayList(ArrayList<PaymentOptionOfferinfo> paymentOptionOfferinfoArrayList) { this.paymentOptionOfferinfoArrayList = paymentOptionOfferinfoArrayList; }
}
