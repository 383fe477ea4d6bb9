// Stand-in for the base SDK's PaymentState (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum PaymentState {
    MCP, PHONE, VPA, UPI, CARD, EMI, BNPL, NBFORM, NET_BANKING, NEW_CARD, FULL_CARD_DETAILS,
    MOBILE_CARD_NUMBER, ONLY_CARD_NUMBER, BankDetails, CardMobileTenureEligibility, CardTenureEligibility,
    CardnumMobileTenureEligibility, CardnumTenureEligibility, MobilePanTenureEligibility, MobileEligibility,
    VPAEligibility, VpaAndMobileEligibility, PendingVpa, LinkedWallet, OLW, ClosedLoopWalletLoadAndPay,
    PAY_BUTTON_STATE_DEFAULT, PAY_BUTTON_STATE_CARD_NUMBER_FILLED, PAY_BUTTON_STATE_CVV_FILLED,
    PAY_BUTTON_STATE_PHONE_NUMBER_FILLED, PHONE_NUMBER_INPUT, VIEW_ALL_PAYMENT_OPTIONS,
    VIEW_LOADED_PREFERRED_OPTIONS, VIEW_MORE_OPTIONS
}
