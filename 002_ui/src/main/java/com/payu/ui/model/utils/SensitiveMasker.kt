/*
 * Masks the values of listed keys in JSON-like text. maskSensitiveData uses a regex to find each
 * quoted "key": "value" pair and lowercases the key to check it against MASKED_KEYS. Non-empty
 * values of matching keys go to maskValue. Every matched pair is rewritten with the spaces around
 * the colon removed. Only quoted string values match, so numbers pass through untouched.
 */
package com.payu.ui.model.utils

object SensitiveMasker {

    // Keys whose values must be masked
    internal val MASKED_KEYS = setOf(
        "cardnumber", "card_number", "cardno", "card_no",
        "ccnum", "ccnumber", "cc_number", "cc_num",
        "ccexpyr", "cc_expyr", "cc_exp_yr", "expyr",
        "exp_yr", "expiry_year", "expiryear", "expiryyear",
        "expiryyr", "exp_year", "expyear", "cardexpyr", "card_expyr",
        "ccexpmon", "cc_expmon", "cc_exp_mon", "expmon", "exp_mon",
        "expiry_month", "expirymonth", "expmonth", "exp_month",
        "cardexpmon", "card_expmon",
        "ccvv", "cardcvv", "card_cvv",
        "ccname",
        "phoneno", "phone", "mobile", "mobileno", "email"
    )

    // Generic JSON field pattern
    private val GENERIC_REGEX =
        """"([^"]+)"\s*:\s*"([^"]*)"""".toRegex(RegexOption.IGNORE_CASE)

    /**
     * Masks with asterisks except last 10%
     */
    internal fun maskValue(value: String): String {
        if (value.length < 5) return "*".repeat(value.length) // too short, fully mask
        // For a 16-character value, 16 × 0.9 = 14.4 truncates to 14, giving 14 asterisks followed
        // by the last 2 characters.
        val maskedLen = (value.length * 0.9).toInt()
        val unmaskedLen = value.length - maskedLen
        return "*".repeat(maskedLen) + value.takeLast(unmaskedLen)
    }

    fun maskSensitiveData(input: String): String {
        return GENERIC_REGEX.replace(input) { matchResult ->
            val key = matchResult.groupValues.getOrNull(1) ?: return@replace matchResult.value
            val value = matchResult.groupValues.getOrNull(2) ?: return@replace matchResult.value
            val maskedValue = if (MASKED_KEYS.contains(key.lowercase()) && value.isNotEmpty()) {
                maskValue(value)
            } else {
                value
            }
            "\"$key\":\"$maskedValue\""
        }
    }
}
