// Stand-in for the base SDK's OfferEmiInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.io.Serializable;
import java.util.ArrayList;

/** Credit and debit card EMI banks an offer applies to. */
public class OfferEmiInfo implements Serializable {
    private ArrayList<PaymentOptionOfferinfo> emiCCOfferList;
    private ArrayList<PaymentOptionOfferinfo> emiDCOfferList;

    public OfferEmiInfo() {
    }

    public ArrayList<PaymentOptionOfferinfo> getEmiCCOfferList() { return emiCCOfferList; }
    public void setEmiCCOfferList(ArrayList<PaymentOptionOfferinfo> emiCCOfferList) { this.emiCCOfferList = emiCCOfferList; }

    public ArrayList<PaymentOptionOfferinfo> getEmiDCOfferList() { return emiDCOfferList; }
    public void setEmiDCOfferList(ArrayList<PaymentOptionOfferinfo> emiDCOfferList) { this.emiDCOfferList = emiDCOfferList; }
}
