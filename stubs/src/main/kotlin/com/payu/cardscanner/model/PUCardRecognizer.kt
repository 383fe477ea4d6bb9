// Stand-in for the card scanner library's PUCardRecognizer (outside package, not available here); written from the library's calls.
package com.payu.cardscanner.model

/** What a card scan read: the card number and the expiry month and year. */
class PUCardRecognizer(val number: Field?, val expiryMonth: Field?, val expiryYear: Field?) {

    /** One field read from the card. */
    class Field(val text: String?)
}
