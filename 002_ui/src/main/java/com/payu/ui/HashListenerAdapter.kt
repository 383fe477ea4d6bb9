/*
 * Passes each hash map received through the checkout hash callback on to the QR scanner's listener
 * unchanged, so the scanner gets the hashes the checkout side generates.
 */
package com.payu.ui

import com.payu.ppiscanner.interfaces.ScannerHashGeneratedListener
import com.payu.ui.model.listeners.PayUHashGenerationListener

import java.util.HashMap

class HashListenerAdapter(private val payUQRScannerListener: ScannerHashGeneratedListener) : PayUHashGenerationListener {
    override fun onHashGenerated(map: HashMap<String, String>) {
        payUQRScannerListener.onHashGenerated(map)
    }
}
