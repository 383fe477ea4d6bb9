// Stand-in for the base SDK's CalculateEmiRequest (outside package, not available here); written from the library's calls.
package com.payu.base.models.calculateEmi

/**
 * An EMI calculation request: the banks (or card bin) and the amount. Callers name the bank codes
 * `bankCodes` or `bankCode` and the amount `amount` or `transactionAmount`; both land in
 * [bankCodes] and [amount].
 */
class CalculateEmiRequest(
    var cardBin: String? = null,
    val isCardBin: Boolean = false,
    val offerKey: List<String>? = null,
    bankCodes: List<String>? = null,
    val userToken: String? = null,
    val allBanks: Boolean = false,
    amount: Double? = null,
    val includeOfferRequest: Boolean = false,
    bankCode: List<String>? = null,
    transactionAmount: Double? = null
) {
    val bankCodes: List<String>? = bankCodes ?: bankCode

    val amount: Double? = amount ?: transactionAmount

    var autoApplyOffer: Boolean? = null
}
