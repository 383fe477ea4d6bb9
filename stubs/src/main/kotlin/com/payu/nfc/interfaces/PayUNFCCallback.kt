// Stand-in for the NFC card reader library's PayUNFCCallback (outside package, not available here); written from the library's calls.
package com.payu.nfc.interfaces

/** Receives a card read over NFC (a CardDetails) or the reason it failed. */
interface PayUNFCCallback {
    fun onNFCReadSuccess(response: Any)

    fun onNFCReadFailure(error: Int, errorMessage: String)
}
