package com.payu.ui.viewmodel

/**
 * Handed with the OTP prompt (PayUVerifyOtpData) of an offer that is tied to a phone number, so
 * the prompt's answer reaches the checkout view model that asked for it.
 */
class GlobalVaultOtpCallback(val viewModel: CheckoutViewModel2)
