// Stand-in for the QR scanner library's PayUQRScanner (outside package, not available here); written from the library's calls.
package com.payu.ppiscanner

import android.app.Activity
import android.util.Log
import com.payu.ppiscanner.interfaces.PayUScannerListener
import com.payu.ppiscanner.interfaces.ScannerHashGeneratedListener
import com.payu.ppiscanner.model.OutletTxnDetails

/**
 * QR scanner stand-in. There is no camera here: opening the scanner first asks the caller for the
 * scanner's hash (hash string key|transactionId|amount); with a hash the "scanned" outlet
 * transaction is the config's own payment (its amount, an id made of key and transaction id),
 * without one the scan fails.
 */
object PayUQRScanner {
    const val HASH_NAME = "qr_scanner_hash"
    const val ERROR_HASH_MISSING = 1

    @JvmStatic
    fun openScannerActivity(activity: Activity, config: PayUScannerConfig, listener: PayUScannerListener) {
        Log.i("PayUQRScanner", "openScannerActivity: no camera here, the config's payment is used as the scan")
        val request = hashMapOf(
            "hashName" to HASH_NAME,
            "hashString" to "${config.key}|${config.transactionId}|${config.amount}"
        )
        listener.generateHash(request, object : ScannerHashGeneratedListener {
            override fun onHashGenerated(map: HashMap<String, String>) {
                if (map[HASH_NAME].isNullOrEmpty()) {
                    listener.onFailure(ERROR_HASH_MISSING, "$HASH_NAME is missing or empty")
                } else {
                    listener.onSuccess(OutletTxnDetails("${config.key}_${config.transactionId}", config.amount?.toString()))
                }
            }
        })
    }
}
