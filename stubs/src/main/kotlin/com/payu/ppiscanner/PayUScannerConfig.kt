// Stand-in for the QR scanner library's PayUScannerConfig (outside package, not available here); written from the library's calls.
package com.payu.ppiscanner

/** The payment a QR scan is for, and the merchant's colours and logo for the scanner screen. */
class PayUScannerConfig(
    val key: String?,
    val isProduction: Boolean,
    val amount: Double?,
    val primaryColor: String?,
    val baseTextColor: String?,
    val merchantLogoUrl: String?,
    val merchantLogo: Int?,
    val transactionId: String?
)
