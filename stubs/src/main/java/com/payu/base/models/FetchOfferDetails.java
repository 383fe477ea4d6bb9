// Stand-in for the base SDK's FetchOfferDetails (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import java.util.ArrayList;

/** The offers of this payment: plain, SKU and reward offers. */
public class FetchOfferDetails {
    private ArrayList<OfferInfo> payuOfferArrayList;
    private ArrayList<OfferInfo> payuSkuOfferList;
    private ArrayList<OfferInfo> payuRewardOfferArrayList;

    public FetchOfferDetails() {
    }

    public FetchOfferDetails(ArrayList<OfferInfo> payuOfferArrayList, ArrayList<OfferInfo> payuSkuOfferList, ArrayList<OfferInfo> payuRewardOfferArrayList) {
        this.payuOfferArrayList = payuOfferArrayList;
        this.payuSkuOfferList = payuSkuOfferList;
        this.payuRewardOfferArrayList = payuRewardOfferArrayList;
    }

    public ArrayList<OfferInfo> getPayuOfferArrayList() { return payuOfferArrayList; }
    public void setPayuOfferArrayList(ArrayList<OfferInfo> payuOfferArrayList) { this.payuOfferArrayList = payuOfferArrayList; }

    public ArrayList<OfferInfo> getPayuSkuOfferList() { return payuSkuOfferList; }
    public void setPayuSkuOfferList(ArrayList<OfferInfo> payuSkuOfferList) { this.payuSkuOfferList = payuSkuOfferList; }

    public ArrayList<OfferInfo> getPayuRewardOfferArrayList() { return payuRewardOfferArrayList; }
    public void setPayuRewardOfferArrayList(ArrayList<OfferInfo> payuRewardOfferArrayList) { this.payuRewardOfferArrayList = payuRewardOfferArrayList; }
}
