// Stand-in for the base SDK's PaymentModel (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.ArrayList;

/** What is being paid with: the option, the flow state, and a list of options for the next screen. */
public class PaymentModel implements Parcelable {
    private static final ClassLoader LOADER = PaymentModel.class.getClassLoader();

    private PaymentOption paymentOption;
    private PaymentFlowState paymentFlowState;
    private ArrayList<PaymentOption> paymentOptionList;

    public PaymentModel() {
    }

    @SuppressWarnings("unchecked")
    protected PaymentModel(Parcel in) {
        paymentOption = (PaymentOption) in.readValue(LOADER);
        paymentFlowState = (PaymentFlowState) in.readValue(LOADER);
        paymentOptionList = (ArrayList<PaymentOption>) in.readValue(LOADER);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(paymentOption);
        dest.writeValue(paymentFlowState);
        dest.writeValue(paymentOptionList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PaymentModel> CREATOR = new Creator<PaymentModel>() {
        @Override
        public PaymentModel createFromParcel(Parcel in) {
            return new PaymentModel(in);
        }

        @Override
        public PaymentModel[] newArray(int size) {
            return new PaymentModel[size];
        }
    };

    public PaymentOption getPaymentOption() { return paymentOption; }
    public void setPaymentOption(PaymentOption paymentOption) { this.paymentOption = paymentOption; }

    public PaymentFlowState getPaymentFlowState() { return paymentFlowState; }
    public void setPaymentFlowState(PaymentFlowState paymentFlowState) { this.paymentFlowState = paymentFlowState; }

    public ArrayList<PaymentOption> getPaymentOptionList() { return paymentOptionList; }
    public void setPaymentOptionList(ArrayList<PaymentOption> paymentOptionList) { this.paymentOptionList = paymentOptionList; }
}
