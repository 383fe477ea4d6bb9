// Stand-in for the base SDK's OfferInfo (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/** One offer and the payment options it applies to. */
public class OfferInfo implements Parcelable {
    private static final ClassLoader LOADER = OfferInfo.class.getClassLoader();

    private String offerKey;
    private String offerType;
    private String title;
    private String description;
    private String tnc;
    private boolean skuOffer;
    private boolean noCostEmi;
    private boolean allPaymentMethodsAvailable;
    private DiscountDetails discountDetailsOfOffers;
    private Sku sku;
    private UserDetail userDetail;
    private ArrayList<PaymentOptionOfferinfo> nbOptionOfferInfoList;
    private ArrayList<PaymentOptionOfferinfo> walletOptionOfferInfoList;
    private ArrayList<PaymentOptionOfferinfo> upiOptionOfferInfoList;
    private ArrayList<PaymentOptionOfferinfo> bnplOptionOfferInfoList;
    private ArrayList<PaymentOptionOfferinfo> clwOptionOfferInfoList;
    private CardsOfferInfo cardsOfferInfo;
    private OfferEmiInfo emiOfferInfo;
    private ArrayList<PaymentOptionOfferinfo> paymentOptionOfferinfolist;
    private ArrayList<PaymentOptionOfferinfo> banksListForCards;
    private ArrayList<PaymentOptionOfferinfo> networkListForCards;
    private ArrayList<EmiOptionInOffers> eMiOptionInOffersList;

    public OfferInfo() {
    }

    @SuppressWarnings("unchecked")
    protected OfferInfo(Parcel in) {
        offerKey = in.readString();
        offerType = in.readString();
        title = in.readString();
        description = in.readString();
        tnc = in.readString();
        skuOffer = in.readByte() != 0;
        noCostEmi = in.readByte() != 0;
        allPaymentMethodsAvailable = in.readByte() != 0;
        discountDetailsOfOffers = (DiscountDetails) in.readValue(LOADER);
        sku = (Sku) in.readValue(LOADER);
        userDetail = (UserDetail) in.readValue(LOADER);
        nbOptionOfferInfoList = (ArrayList<PaymentOptionOfferinfo>) in.readValue(LOADER);
        walletOptionOfferInfoList = (ArrayList<PaymentOptionOfferinfo>) in.readValue(LOADER);
        upiOptionOfferInfoList = (ArrayList<PaymentOptionOfferinfo>) in.readValue(LOADER);
        bnplOptionOfferInfoList = (ArrayList<PaymentOptionOfferinfo>) in.readValue(LOADER);
        clwOptionOfferInfoList = (ArrayList<PaymentOptionOfferinfo>) in.readValue(LOADER);
        cardsOfferInfo = (CardsOfferInfo) in.readValue(LOADER);
        emiOfferInfo = (OfferEmiInfo) in.readValue(LOADER);
        paymentOptionOfferinfolist = (ArrayList<PaymentOptionOfferinfo>) in.readValue(LOADER);
        banksListForCards = (ArrayList<PaymentOptionOfferinfo>) in.readValue(LOADER);
        networkListForCards = (ArrayList<PaymentOptionOfferinfo>) in.readValue(LOADER);
        eMiOptionInOffersList = (ArrayList<EmiOptionInOffers>) in.readValue(LOADER);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(offerKey);
        dest.writeString(offerType);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(tnc);
        dest.writeByte((byte) (skuOffer ? 1 : 0));
        dest.writeByte((byte) (noCostEmi ? 1 : 0));
        dest.writeByte((byte) (allPaymentMethodsAvailable ? 1 : 0));
        dest.writeValue(discountDetailsOfOffers);
        dest.writeValue(sku);
        dest.writeValue(userDetail);
        dest.writeValue(nbOptionOfferInfoList);
        dest.writeValue(walletOptionOfferInfoList);
        dest.writeValue(upiOptionOfferInfoList);
        dest.writeValue(bnplOptionOfferInfoList);
        dest.writeValue(clwOptionOfferInfoList);
        dest.writeValue(cardsOfferInfo);
        dest.writeValue(emiOfferInfo);
        dest.writeValue(paymentOptionOfferinfolist);
        dest.writeValue(banksListForCards);
        dest.writeValue(networkListForCards);
        dest.writeValue(eMiOptionInOffersList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OfferInfo> CREATOR = new Creator<OfferInfo>() {
        @Override
        public OfferInfo createFromParcel(Parcel in) {
            return new OfferInfo(in);
        }

        @Override
        public OfferInfo[] newArray(int size) {
            return new OfferInfo[size];
        }
    };

    public String getOfferKey() { return offerKey; }
    public void setOfferKey(String offerKey) { this.offerKey = offerKey; }

    public String getOfferType() { return offerType; }
    public void setOfferType(String offerType) { this.offerType = offerType; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getTnc() { return tnc; }
    public void setTnc(String tnc) { this.tnc = tnc; }

    public boolean isSkuOffer() { return skuOffer; }
    public void setSkuOffer(boolean skuOffer) { this.skuOffer = skuOffer; }

    public boolean isNoCostEmi() { return noCostEmi; }
    public void setNoCostEmi(boolean noCostEmi) { this.noCostEmi = noCostEmi; }

    public boolean isAllPaymentMethodsAvailable() { return allPaymentMethodsAvailable; }
    public void setAllPaymentMethodsAvailable(boolean allPaymentMethodsAvailable) { this.allPaymentMethodsAvailable = allPaymentMethodsAvailable; }

    public DiscountDetails getDiscountDetailsOfOffers() { return discountDetailsOfOffers; }
    public void setDiscountDetailsOfOffers(DiscountDetails discountDetailsOfOffers) { this.discountDetailsOfOffers = discountDetailsOfOffers; }

    public Sku getSku() { return sku; }
    public void setSku(Sku sku) { this.sku = sku; }

    public UserDetail getUserDetail() { return userDetail; }
    public void setUserDetail(UserDetail userDetail) { this.userDetail = userDetail; }

    public ArrayList<PaymentOptionOfferinfo> getNbOptionOfferInfoList() { return nbOptionOfferInfoList; }
    public void setNbOptionOfferInfoList(ArrayList<PaymentOptionOfferinfo> nbOptionOfferInfoList) { this.nbOptionOfferInfoList = nbOptionOfferInfoList; }

    public ArrayList<PaymentOptionOfferinfo> getWalletOptionOfferInfoList() { return walletOptionOfferInfoList; }
    public void setWalletOptionOfferInfoList(ArrayList<PaymentOptionOfferinfo> walletOptionOfferInfoList) { this.walletOptionOfferInfoList = walletOptionOfferInfoList; }

    public ArrayList<PaymentOptionOfferinfo> getUpiOptionOfferInfoList() { return upiOptionOfferInfoList; }
    public void setUpiOptionOfferInfoList(ArrayList<PaymentOptionOfferinfo> upiOptionOfferInfoList) { this.upiOptionOfferInfoList = upiOptionOfferInfoList; }

    public ArrayList<PaymentOptionOfferinfo> getBnplOptionOfferInfoList() { return bnplOptionOfferInfoList; }
    public void setBnplOptionOfferInfoList(ArrayList<PaymentOptionOfferinfo> bnplOptionOfferInfoList) { this.bnplOptionOfferInfoList = bnplOptionOfferInfoList; }

    public ArrayList<PaymentOptionOfferinfo> getClwOptionOfferInfoList() { return clwOptionOfferInfoList; }
    public void setClwOptionOfferInfoList(ArrayList<PaymentOptionOfferinfo> clwOptionOfferInfoList) { this.clwOptionOfferInfoList = clwOptionOfferInfoList; }

    public CardsOfferInfo getCardsOfferInfo() { return cardsOfferInfo; }
    public void setCardsOfferInfo(CardsOfferInfo cardsOfferInfo) { this.cardsOfferInfo = cardsOfferInfo; }

    public OfferEmiInfo getEmiOfferInfo() { return emiOfferInfo; }
    public void setEmiOfferInfo(OfferEmiInfo emiOfferInfo) { this.emiOfferInfo = emiOfferInfo; }

    public ArrayList<PaymentOptionOfferinfo> getPaymentOptionOfferinfolist() { return paymentOptionOfferinfolist; }
    public void setPaymentOptionOfferinfolist(ArrayList<PaymentOptionOfferinfo> paymentOptionOfferinfolist) { this.paymentOptionOfferinfolist = paymentOptionOfferinfolist; }

    public ArrayList<PaymentOptionOfferinfo> getBanksListForCards() { return banksListForCards; }
    public void setBanksListForCards(ArrayList<PaymentOptionOfferinfo> banksListForCards) { this.banksListForCards = banksListForCards; }

    public ArrayList<PaymentOptionOfferinfo> getNetworkListForCards() { return networkListForCards; }
    public void setNetworkListForCards(ArrayList<PaymentOptionOfferinfo> networkListForCards) { this.networkListForCards = networkListForCards; }

    public ArrayList<EmiOptionInOffers> getEMiOptionInOffersList() { return eMiOptionInOffersList; }
    public void setEMiOptionInOffersList(ArrayList<EmiOptionInOffers> eMiOptionInOffersList) { this.eMiOptionInOffersList = eMiOptionInOffersList; }

    /** Second spelling of discountDetailsOfOffers used by the callers. */
    public DiscountDetails getDiscountDetailsofOffers() { return discountDetailsOfOffers; }
}
