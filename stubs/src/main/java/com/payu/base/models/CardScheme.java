// Stand-in for the base SDK's CardScheme (outside package, not available here); written from the library's calls.
package com.payu.base.models;

public enum CardScheme {
    AMEX, SMAE, VISA, MAST, MASTERCARD, MAES, MAESTRO, MAESTRO_INTERNATIONAL, RUPAY, RUPAYCC,
    RUPAY_SIX_DIGIT, DINR, DINERS, DINERS_CLUB, DISCOVER, JCB, ELO, LAZYPAY, SODEXO, UNKNOWN
}
