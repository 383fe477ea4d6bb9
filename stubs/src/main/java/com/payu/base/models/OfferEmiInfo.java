// Stand-in for the base SDK's OfferEmiInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;
import java.util.ArrayList;

/** Credit card, debit card and cardless EMI banks an offer applies to. */
public class OfferEmiInfo implements Serializable {
    private ArrayList<PaymentOptionOfferinfo> emiCCOfferList;
    private ArrayList<PaymentOptionOfferinfo> emiDCOfferList;
    private ArrayList<PaymentOptionOfferinfo> emiCardLessOfferList;

    public OfferEmiInfo() {
    }

    public ArrayList<PaymentOptionOfferinfo> getEmiCCOfferList() { return emiCCOfferList; }
    public void setEmiCCOfferList(ArrayList<PaymentOptionOfferinfo> emiCCOfferList) { this.emiCCOfferList = emiCCOfferList; }

    public ArrayList<PaymentOptionOfferinfo> getEmiDCOfferList() { return emiDCOfferList; }
    public void setEmiDCOfferList(ArrayList<PaymentOptionOfferinfo> emiDCOfferList) { this.emiDCOfferList = emiDCOfferList; }

    public ArrayList<PaymentOptionOfferinfo> getEmiCardLessOfferList() { return emiCardLessOfferList; }
    public void setEmiCardLessOfferList(ArrayList<PaymentOptionOfferinfo> emiCardLessOfferList) { this.emiCardLessOfferList = emiCardLessOfferList; }
}
