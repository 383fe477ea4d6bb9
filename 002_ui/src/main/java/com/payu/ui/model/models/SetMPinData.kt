/*
 * Bundles bank details, balance, mobile number, OTP and MPIN lengths, display texts, the MPIN
 * action and the payment option for MPIN setup.
 */
package com.payu.ui.model.models

import com.payu.base.models.MPinAction
import com.payu.base.models.OlwPaymentOption

/**
 * Only subHeader and the no-argument postSuccessNavigation callback may be null, and both default
 * to null.
 */
data class SetMPinData(
    var bankName: String,
    var currentBalance: Double,
    var subHeader: String? = null,
    var mobileNumber: String,
    var otpLength: Int,
    var mPinLength: Int,
    var reActionDescText: String,
    var reActionText: String,
    var actionText: String,
    var setMPinText: String,
    var setMPinAction: MPinAction,
    var paymentOption: OlwPaymentOption,
    var postSuccessNavigation: (() -> Unit)? = null
)
