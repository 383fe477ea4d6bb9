// Stand-in for the base SDK's UPIOption (outside package, not available here); written from the library's calls.
package com.payu.base.models;

import android.os.Parcel;
import java.util.ArrayList;

/** A UPI app or the UPI id (vpa) option. */
public class UPIOption extends PaymentOption {
    private String packageName;
    private String appName;
    private ArrayList<String> upiHandles = new ArrayList<>();

    public UPIOption() {
    }

    @SuppressWarnings("unchecked")
    protected UPIOption(Parcel in) {
        super(in);
        packageName = in.readString();
        appName = in.readString();
        upiHandles = (ArrayList<String>) in.readValue(PaymentOption.LOADER);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeValue(upiHandles);
    }

    public static final Creator<UPIOption> CREATOR = new Creator<UPIOption>() {
        @Override
        public UPIOption createFromParcel(Parcel in) {
            return new UPIOption(in);
        }

        @Override
        public UPIOption[] newArray(int size) {
            return new UPIOption[size];
        }
    };

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public ArrayList<String> getUpiHandles() { return upiHandles; }
    public void setUpiHandles(ArrayList<String> upiHandles) { this.upiHandles = upiHandles; }
}
