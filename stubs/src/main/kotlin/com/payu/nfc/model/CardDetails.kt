// Stand-in for the NFC card reader library's CardDetails (outside package, not available here); written from the library's calls.
package com.payu.nfc.model

/** A card read over NFC; the year has four digits. */
class CardDetails(val cardNumber: String, val expiryMonth: String, val expiryYear: String?)
