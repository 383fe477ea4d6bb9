// Stand-in for the OTP parser library's OtpCallback (outside package, not available here); written from the library's calls.
package com.payu.otpparser;

/** Receives an OTP read from an SMS, or the user's refusal to share it. */
public interface OtpCallback {
    void onOtpReceived(String otp);

    void onUserDenied();
}
