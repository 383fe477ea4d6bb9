// Stand-in for the base SDK's PayUVerifyOtpData (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** What an OTP prompt shows and whom it answers. */
public class PayUVerifyOtpData {
    private String phone;
    private String maskedNumber;
    private String message;
    private Object callback;

    public PayUVerifyOtpData() {
    }

    public PayUVerifyOtpData(String phone, String maskedNumber, String message, Object callback) {
        this.phone = phone;
        this.maskedNumber = maskedNumber;
        this.message = message;
        this.callback = callback;
    }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getMaskedNumber() { return maskedNumber; }
    public void setMaskedNumber(String maskedNumber) { this.maskedNumber = maskedNumber; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public Object getCallback() { return callback; }
    public void setCallback(Object callback) { this.callback = callback; }
}
