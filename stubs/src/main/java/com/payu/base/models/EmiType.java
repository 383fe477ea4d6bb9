// Stand-in for the base SDK's EmiType (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** CARD_LESS and CARDLESS are both spellings the callers use. */
public enum EmiType {
    CC, DC, CARD_LESS, CARDLESS
}
