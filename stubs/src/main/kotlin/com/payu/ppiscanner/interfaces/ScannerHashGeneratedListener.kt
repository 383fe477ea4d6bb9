// Stand-in for the QR scanner library's ScannerHashGeneratedListener (outside package, not available here); written from the library's calls.
package com.payu.ppiscanner.interfaces

/** Receives the generated hash (hash name to hash) the scanner asked for. */
interface ScannerHashGeneratedListener {
    fun onHashGenerated(map: HashMap<String, String>)
}
