// Stand-in for the QR scanner library's OutletTxnDetails (outside package, not available here); written from the library's calls.
package com.payu.ppiscanner.model

/** The outlet transaction a QR code stands for: its id and amount. */
class OutletTxnDetails(val id: String?, val amount: String?)
