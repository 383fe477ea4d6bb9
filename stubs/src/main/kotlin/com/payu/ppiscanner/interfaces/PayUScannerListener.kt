// Stand-in for the QR scanner library's PayUScannerListener (outside package, not available here); written from the library's calls.
package com.payu.ppiscanner.interfaces

import com.payu.ppiscanner.model.OutletTxnDetails

/** Receives the scanned outlet transaction or the failure, and is asked for the scanner's hash. */
interface PayUScannerListener {
    fun onSuccess(result: OutletTxnDetails)

    fun onFailure(errorCode: Int, errorMessage: String)

    /** map holds "hashName" and "hashString"; the answer (hash name to hash) goes to scannerHashGeneratedListener. */
    fun generateHash(map: HashMap<String, String>, scannerHashGeneratedListener: ScannerHashGeneratedListener)
}
