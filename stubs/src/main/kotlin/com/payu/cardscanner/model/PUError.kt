// Stand-in for the card scanner library's PUError (outside package, not available here); written from the library's calls.
package com.payu.cardscanner.model

/** Why a card scan failed. */
class PUError(val errorDescription: String?)
