// Stand-in for the base SDK's BankOfferInfoCards (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;
import java.util.ArrayList;

/** Banks of the credit and debit cards an offer applies to. */
public class BankOfferInfoCards implements Serializable {
    private ArrayList<PaymentOptionOfferinfo> banksListForCCCards;
    private ArrayList<PaymentOptionOfferinfo> banksListForDCCards;

    public BankOfferInfoCards() {
    }

    public ArrayList<PaymentOptionOfferinfo> getBanksListForCCCards() { return banksListForCCCards; }
    public void setBanksListForCCCards(ArrayList<PaymentOptionOfferinfo> banksListForCCCards) { this.banksListForCCCards = banksListForCCCards; }

    public ArrayList<PaymentOptionOfferinfo> getBanksListForDCCards() { return banksListForDCCards; }
    public void setBanksListForDCCards(ArrayList<PaymentOptionOfferinfo> banksListForDCCards) { this.banksListForDCCards = banksListForDCCards; }
}
