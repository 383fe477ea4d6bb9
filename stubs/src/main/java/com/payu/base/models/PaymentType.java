// Stand-in for the base SDK's PaymentType (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum PaymentType {
    CARD, NB, WALLET, EMI, UPI, UPI_INTENT, L1_OPTION, NEFTRTGS, SODEXO, BNPL, CLOSED_LOOP_WALLET,
    OPEN_LOOP_WALLET, NET_BANKING, PAY_LATER, VPA
}
