// Stand-in for the base SDK's EMIOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;
import com.payu.base.models.calculateEmi.NceDiscount;
import java.util.ArrayList;

/** One EMI plan (a bank and a tenure); a copy is taken with clone(). */
public class EMIOption extends PaymentOption implements Cloneable {
    private EmiType emiType;
    private String bankShortName;
    private int months;
    private double emiValue;
    private double interestRate;
    private double lowestInterestRate;
    private double minimumTxnAmount;
    private double interestCharged;
    private double totalPayableAmount;
    private double revisedPrincipal;
    private Double processingFee;
    private String processingFeeMessage;
    private boolean noCostEmi;
    private boolean eligible;
    private boolean bankOption;
    private boolean offerAvailable;
    private NceDiscount nceDiscount;
    private NceDiscount offerDiscount;
    private ArrayList<String> supportedBins;
    private String cardNumber;
    private String cvv;
    private String expiryMonth;
    private String expiryYear;
    private String offerKey;

    public EMIOption() {
    }

    @SuppressWarnings("unchecked")
    protected EMIOption(Parcel in) {
        super(in);
        emiType = (EmiType) in.readValue(PaymentOption.LOADER);
        bankShortName = in.readString();
        months = in.readInt();
        emiValue = in.readDouble();
        interestRate = in.readDouble();
        lowestInterestRate = in.readDouble();
        minimumTxnAmount = in.readDouble();
        interestCharged = in.readDouble();
        totalPayableAmount = in.readDouble();
        revisedPrincipal = in.readDouble();
        processingFee = (Double) in.readValue(PaymentOption.LOADER);
        processingFeeMessage = in.readString();
        noCostEmi = in.readByte() != 0;
        eligible = in.readByte() != 0;
        bankOption = in.readByte() != 0;
        offerAvailable = in.readByte() != 0;
        nceDiscount = (NceDiscount) in.readValue(PaymentOption.LOADER);
        offerDiscount = (NceDiscount) in.readValue(PaymentOption.LOADER);
        supportedBins = (ArrayList<String>) in.readValue(PaymentOption.LOADER);
        cardNumber = in.readString();
        cvv = in.readString();
        expiryMonth = in.readString();
        expiryYear = in.readString();
        offerKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(emiType);
        dest.writeString(bankShortName);
        dest.writeInt(months);
        dest.writeDouble(emiValue);
        dest.writeDouble(interestRate);
        dest.writeDouble(lowestInterestRate);
        dest.writeDouble(minimumTxnAmount);
        dest.writeDouble(interestCharged);
        dest.writeDouble(totalPayableAmount);
        dest.writeDouble(revisedPrincipal);
        dest.writeValue(processingFee);
        dest.writeString(processingFeeMessage);
        dest.writeByte((byte) (noCostEmi ? 1 : 0));
        dest.writeByte((byte) (eligible ? 1 : 0));
        dest.writeByte((byte) (bankOption ? 1 : 0));
        dest.writeByte((byte) (offerAvailable ? 1 : 0));
        dest.writeValue(nceDiscount);
        dest.writeValue(offerDiscount);
        dest.writeValue(supportedBins);
        dest.writeString(cardNumber);
        dest.writeString(cvv);
        dest.writeString(expiryMonth);
        dest.writeString(expiryYear);
        dest.writeString(offerKey);
    }

    public static final Creator<EMIOption> CREATOR = new Creator<EMIOption>() {
        @Override
        public EMIOption createFromParcel(Parcel in) {
            return new EMIOption(in);
        }

        @Override
        public EMIOption[] newArray(int size) {
            return new EMIOption[size];
        }
    };

    public EmiType getEmiType() { return emiType; }
    public void setEmiType(EmiType emiType) { this.emiType = emiType; }

    public String getBankShortName() { return bankShortName; }
    public void setBankShortName(String bankShortName) { this.bankShortName = bankShortName; }

    public int getMonths() { return months; }
    public void setMonths(int months) { this.months = months; }

    public double getEmiValue() { return emiValue; }
    public void setEmiValue(double emiValue) { this.emiValue = emiValue; }

    public double getInterestRate() { return interestRate; }
    public void setInterestRate(double interestRate) { this.interestRate = interestRate; }

    public double getLowestInterestRate() { return lowestInterestRate; }
    public void setLowestInterestRate(double lowestInterestRate) { this.lowestInterestRate = lowestInterestRate; }

    public double getMinimumTxnAmount() { return minimumTxnAmount; }
    public void setMinimumTxnAmount(double minimumTxnAmount) { this.minimumTxnAmount = minimumTxnAmount; }

    public double getInterestCharged() { return interestCharged; }
    public void setInterestCharged(double interestCharged) { this.interestCharged = interestCharged; }

    public double getTotalPayableAmount() { return totalPayableAmount; }
    public void setTotalPayableAmount(double totalPayableAmount) { this.totalPayableAmount = totalPayableAmount; }

    public double getRevisedPrincipal() { return revisedPrincipal; }
    public void setRevisedPrincipal(double revisedPrincipal) { this.revisedPrincipal = revisedPrincipal; }

    public Double getProcessingFee() { return processingFee; }
    public void setProcessingFee(Double processingFee) { this.processingFee = processingFee; }

    public String getProcessingFeeMessage() { return processingFeeMessage; }
    public void setProcessingFeeMessage(String processingFeeMessage) { this.processingFeeMessage = processingFeeMessage; }

    public boolean isNoCostEmi() { return noCostEmi; }
    public void setNoCostEmi(boolean noCostEmi) { this.noCostEmi = noCostEmi; }

    public boolean isEligible() { return eligible; }
    public void setEligible(boolean eligible) { this.eligible = eligible; }

    public boolean isBankOption() { return bankOption; }
    public void setBankOption(boolean bankOption) { this.bankOption = bankOption; }

    public boolean isOfferAvailable() { return offerAvailable; }
    public void setOfferAvailable(boolean offerAvailable) { this.offerAvailable = offerAvailable; }

    public NceDiscount getNceDiscount() { return nceDiscount; }
    public void setNceDiscount(NceDiscount nceDiscount) { this.nceDiscount = nceDiscount; }

    public NceDiscount getOfferDiscount() { return offerDiscount; }
    public void setOfferDiscount(NceDiscount offerDiscount) { this.offerDiscount = offerDiscount; }

    public ArrayList<String> getSupportedBins() { return supportedBins; }
    public void setSupportedBins(ArrayList<String> supportedBins) { this.supportedBins = supportedBins; }

    public String getCardNumber() { return cardNumber; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }

    public String getCvv() { return cvv; }
    public void setCvv(String cvv) { this.cvv = cvv; }

    public String getExpiryMonth() { return expiryMonth; }
    public void setExpiryMonth(String expiryMonth) { this.expiryMonth = expiryMonth; }

    public String getExpiryYear() { return expiryYear; }
    public void setExpiryYear(String expiryYear) { this.expiryYear = expiryYear; }

    public String getOfferKey() { return offerKey; }
    public void setOfferKey(String offerKey) { this.offerKey = offerKey; }

    /** Second names of isNoCostEmi and isOfferAvailable used by the callers. */
    public boolean getNoCostEmi() { return noCostEmi; }
    public boolean getOfferAvailable() { return offerAvailable; }

    /** Two EMI options are the same plan when bank, EMI type and tenure agree (a server copy equals the UI's). */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof EMIOption)) return false;
        EMIOption that = (EMIOption) other;
        return months == that.months && emiType == that.emiType
                && java.util.Objects.equals(bankShortName, that.bankShortName);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(bankShortName, emiType, months);
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
