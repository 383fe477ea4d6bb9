// Stand-in for the base SDK's PaymentOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** One payment option (a bank, wallet, app, card...), base of the option kinds. */
public class PaymentOption implements Parcelable {
    static final ClassLoader LOADER = PaymentOption.class.getClassLoader();

    private String bankName = "";
    private PaymentType paymentType;
    private Double additionalCharge;
    private Double gst;
    private Double gstValue;
    private Double gstPercentageValue;
    private Object otherParams;
    private boolean bankDown;
    private ArrayList<PaymentOption> optionList;
    private String subText = "";
    private String offerDetail = "";
    private boolean offerValid;
    private boolean quickPayTxn;
    private Bitmap drawable;
    private String imageURL;
    private String error;
    private String category;
    private String bankCode;
    private String phoneNumber;
    private String userAgent;
    private String vpa;
    private String paymentMode;
    private boolean shouldSaveCard;
    private String accountNumber;
    private List<PayUBeneficiaryVerificationMode> verificationModeList;
    private CardBinInfo cardBinInfo;
    private FeeCombinations feeCombinations;
    private FeeCombinations feeCombinationsSI;
    private Double transactionAmount;
    private Double convenienceFee;
    private Double transactionSi;
    private String transactionCurrency;
    private Double cf_current_value;
    private String feeStatusMessage;
    private Object qc_details;

    public PaymentOption() {
    }

    @SuppressWarnings("unchecked")
    protected PaymentOption(Parcel in) {
        bankName = in.readString();
        paymentType = (PaymentType) in.readValue(LOADER);
        additionalCharge = (Double) in.readValue(LOADER);
        gst = (Double) in.readValue(LOADER);
        gstValue = (Double) in.readValue(LOADER);
        gstPercentageValue = (Double) in.readValue(LOADER);
        otherParams = in.readValue(LOADER);
        bankDown = in.readByte() != 0;
        optionList = (ArrayList<PaymentOption>) in.readValue(LOADER);
        subText = in.readString();
        offerDetail = in.readString();
        offerValid = in.readByte() != 0;
        quickPayTxn = in.readByte() != 0;
        drawable = (Bitmap) in.readValue(LOADER);
        imageURL = in.readString();
        error = in.readString();
        category = in.readString();
        bankCode = in.readString();
        phoneNumber = in.readString();
        userAgent = in.readString();
        vpa = in.readString();
        paymentMode = in.readString();
        shouldSaveCard = in.readByte() != 0;
        accountNumber = in.readString();
        verificationModeList = (List<PayUBeneficiaryVerificationMode>) in.readValue(LOADER);
        cardBinInfo = (CardBinInfo) in.readValue(LOADER);
        feeCombinations = (FeeCombinations) in.readValue(LOADER);
        feeCombinationsSI = (FeeCombinations) in.readValue(LOADER);
        transactionAmount = (Double) in.readValue(LOADER);
        convenienceFee = (Double) in.readValue(LOADER);
        transactionSi = (Double) in.readValue(LOADER);
        transactionCurrency = in.readString();
        cf_current_value = (Double) in.readValue(LOADER);
        feeStatusMessage = in.readString();
        qc_details = in.readValue(LOADER);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bankName);
        dest.writeValue(paymentType);
        dest.writeValue(additionalCharge);
        dest.writeValue(gst);
        dest.writeValue(gstValue);
        dest.writeValue(gstPercentageValue);
        dest.writeValue(otherParams);
        dest.writeByte((byte) (bankDown ? 1 : 0));
        dest.writeValue(optionList);
        dest.writeString(subText);
        dest.writeString(offerDetail);
        dest.writeByte((byte) (offerValid ? 1 : 0));
        dest.writeByte((byte) (quickPayTxn ? 1 : 0));
        dest.writeValue(drawable);
        dest.writeString(imageURL);
        dest.writeString(error);
        dest.writeString(category);
        dest.writeString(bankCode);
        dest.writeString(phoneNumber);
        dest.writeString(userAgent);
        dest.writeString(vpa);
        dest.writeString(paymentMode);
        dest.writeByte((byte) (shouldSaveCard ? 1 : 0));
        dest.writeString(accountNumber);
        dest.writeValue(verificationModeList);
        dest.writeValue(cardBinInfo);
        dest.writeValue(feeCombinations);
        dest.writeValue(feeCombinationsSI);
        dest.writeValue(transactionAmount);
        dest.writeValue(convenienceFee);
        dest.writeValue(transactionSi);
        dest.writeString(transactionCurrency);
        dest.writeValue(cf_current_value);
        dest.writeString(feeStatusMessage);
        dest.writeValue(qc_details);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaymentOption> CREATOR = new Creator<PaymentOption>() {
        @Override
        public PaymentOption createFromParcel(Parcel in) {
            return new PaymentOption(in);
        }

        @Override
        public PaymentOption[] newArray(int size) {
            return new PaymentOption[size];
        }
    };

    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }

    public PaymentType getPaymentType() { return paymentType; }
    public void setPaymentType(PaymentType paymentType) { this.paymentType = paymentType; }

    public Double getAdditionalCharge() { return additionalCharge; }
    public void setAdditionalCharge(Double additionalCharge) { this.additionalCharge = additionalCharge; }

    public Double getGst() { return gst; }
    public void setGst(Double gst) { this.gst = gst; }

    public Double getGstValue() { return gstValue; }
    public void setGstValue(Double gstValue) { this.gstValue = gstValue; }

    public Double getGstPercentageValue() { return gstPercentageValue; }
    public void setGstPercentageValue(Double gstPercentageValue) { this.gstPercentageValue = gstPercentageValue; }

    public Object getOtherParams() { return otherParams; }
    public void setOtherParams(Object otherParams) { this.otherParams = otherParams; }

    public boolean isBankDown() { return bankDown; }
    public void setBankDown(boolean bankDown) { this.bankDown = bankDown; }

    public ArrayList<PaymentOption> getOptionList() { return optionList; }
    public void setOptionList(ArrayList<PaymentOption> optionList) { this.optionList = optionList; }

    public String getSubText() { return subText; }
    public void setSubText(String subText) { this.subText = subText; }

    public String getOfferDetail() { return offerDetail; }
    public void setOfferDetail(String offerDetail) { this.offerDetail = offerDetail; }

    /** One flag under two names: isOfferValid and offerValid. */
    public boolean isOfferValid() { return offerValid; }
    public boolean getOfferValid() { return offerValid; }
    public void setOfferValid(boolean offerValid) { this.offerValid = offerValid; }

    public boolean isQuickPayTxn() { return quickPayTxn; }
    public void setQuickPayTxn(boolean quickPayTxn) { this.quickPayTxn = quickPayTxn; }

    public Bitmap getDrawable() { return drawable; }
    public void setDrawable(Bitmap drawable) { this.drawable = drawable; }

    public String getImageURL() { return imageURL; }
    public void setImageURL(String imageURL) { this.imageURL = imageURL; }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getBankCode() { return bankCode; }
    public void setBankCode(String bankCode) { this.bankCode = bankCode; }

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    public String getVpa() { return vpa; }
    public void setVpa(String vpa) { this.vpa = vpa; }

    public String getPaymentMode() { return paymentMode; }
    public void setPaymentMode(String paymentMode) { this.paymentMode = paymentMode; }

    public boolean getShouldSaveCard() { return shouldSaveCard; }
    public void setShouldSaveCard(boolean shouldSaveCard) { this.shouldSaveCard = shouldSaveCard; }

    public String getAccountNumber() { return accountNumber; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }

    public List<PayUBeneficiaryVerificationMode> getVerificationModeList() { return verificationModeList; }
    public void setVerificationModeList(List<PayUBeneficiaryVerificationMode> verificationModeList) { this.verificationModeList = verificationModeList; }

    public CardBinInfo getCardBinInfo() { return cardBinInfo; }
    public void setCardBinInfo(CardBinInfo cardBinInfo) { this.cardBinInfo = cardBinInfo; }

    public FeeCombinations getFeeCombinations() { return feeCombinations; }
    public void setFeeCombinations(FeeCombinations feeCombinations) { this.feeCombinations = feeCombinations; }

    public FeeCombinations getFeeCombinationsSI() { return feeCombinationsSI; }
    public void setFeeCombinationsSI(FeeCombinations feeCombinationsSI) { this.feeCombinationsSI = feeCombinationsSI; }

    public Double getTransactionAmount() { return transactionAmount; }
    public void setTransactionAmount(Double transactionAmount) { this.transactionAmount = transactionAmount; }

    public Double getConvenienceFee() { return convenienceFee; }
    public void setConvenienceFee(Double convenienceFee) { this.convenienceFee = convenienceFee; }

    public Double getTransactionSi() { return transactionSi; }
    public void setTransactionSi(Double transactionSi) { this.transactionSi = transactionSi; }

    public String getTransactionCurrency() { return transactionCurrency; }
    public void setTransactionCurrency(String transactionCurrency) { this.transactionCurrency = transactionCurrency; }

    public Double getCf_current_value() { return cf_current_value; }
    public void setCf_current_value(Double cf_current_value) { this.cf_current_value = cf_current_value; }

    public String getFeeStatusMessage() { return feeStatusMessage; }
    public void setFeeStatusMessage(String feeStatusMessage) { this.feeStatusMessage = feeStatusMessage; }

    public Object getQc_details() { return qc_details; }
    public void setQc_details(Object qc_details) { this.qc_details = qc_details; }
}
