// Stand-in for the base SDK's NetworkOfferInfoCards (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;
import java.util.ArrayList;

/** Card networks of the credit and debit cards an offer applies to. */
public class NetworkOfferInfoCards implements Serializable {
    private ArrayList<PaymentOptionOfferinfo> networkListForCCCards;
    private ArrayList<PaymentOptionOfferinfo> networkListForDCCards;

    public NetworkOfferInfoCards() {
    }

    public ArrayList<PaymentOptionOfferinfo> getNetworkListForCCCards() { return networkListForCCCards; }
    public void setNetworkListForCCCards(ArrayList<PaymentOptionOfferinfo> networkListForCCCards) { this.networkListForCCCards = networkListForCCCards; }

    public ArrayList<PaymentOptionOfferinfo> getNetworkListForDCCards() { return networkListForDCCards; }
    public void setNetworkListForDCCards(ArrayList<PaymentOptionOfferinfo> networkListForDCCards) { this.networkListForDCCards = networkListForDCCards; }
}
