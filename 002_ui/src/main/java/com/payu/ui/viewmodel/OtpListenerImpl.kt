package com.payu.ui.viewmodel

import android.text.Editable
import android.util.Log
import com.payu.otpparser.OtpCallback

/**
 * Implementation of the `OtpCallback` interface to handle OTP (One-Time Password)
 * reception and user denial events.
 *
 * This listener is intended to handle the automatic reading of OTPs from SMS messages
 * and update the state of the `CheckoutViewModel` accordingly.
 *
 * @property checkoutViewModel The instance of the `CheckoutViewModel` that holds
 *                             the state and logic for the checkout process.
 */
internal class OtpListenerImpl(private val checkoutViewModel: CheckoutViewModel2) : OtpCallback {

    /**
     * Callback function triggered when an OTP is received from an SMS.
     *
     * This method is invoked when the application successfully reads an OTP from an SMS message.
     * The event is logged and the received OTP is set in the `phoneInput` LiveData of the `CheckoutViewModel`.
     *
     * @param otp The OTP string received from the SMS message.
     */
    override fun onOtpReceived(otp: String) {
        Log.d(checkoutViewModel.logTag, "SmsListener onOtpReceived")
        // The OTP is wrapped in a new Editable. This setValue call must happen on the main thread.
        checkoutViewModel.parsedOtpLiveData.value = Editable.Factory.getInstance().newEditable(otp)
    }

    /**
     * Callback function triggered when the user denies permission to read SMS messages.
     *
     * This method is invoked when the user denies the application permission to read SMS messages.
     * It logs this event, updates the `statusCode` LiveData to reflect the denial, and stops
     * the resend OTP timer in the `CheckoutViewModel`.
     */
    override fun onUserDenied() {
        Log.d(checkoutViewModel.logTag, "SmsListener onUserDenied")
        // Denial sets statusCode to 0 for observers of the checkout view model.
        checkoutViewModel.resendOtpTimerLiveData.value = 0
        // The resend countdown is stopped once SMS reading is denied.
        checkoutViewModel.resendTimer?.cancel()
    }
}
