/*
 * Copies card details read over NFC into the add-card form and logs an NFC impression for each
 * outcome. A success response that is not CardDetails is logged the same way as a read failure.
 * The number and the expiry are each written only when their values are non-empty and their field
 * exists.
 */
package com.payu.ui.view.fragments

import android.content.Context
import com.payu.nfc.interfaces.PayUNFCCallback
import com.payu.nfc.model.CardDetails
import com.payu.ui.model.utils.AnalyticsUtils

internal class NfcCallback(val fragment: AddCardFragment) : PayUNFCCallback {

    override fun onNFCReadSuccess(response: Any) {
        if (response is CardDetails) {
            val cardNumber = response.cardNumber
            val expiryMonth = response.expiryMonth
            // Only a four-character year is kept, cut to its last two digits, so "2027" becomes
            // "27". Any other length leaves it empty, and the expiry is not filled.
            val expiryYear = response.expiryYear
                    ?.takeIf { it.length == 4 }
                    ?.substring(2, 4)
                    .orEmpty()
            val cardNumberView = fragment.cardNumberEditText
            val expiryView = fragment.expiryEditText
            if (cardNumber.isNotEmpty() && cardNumberView != null) {
                cardNumberView.setText(cardNumber)
            }
            if (expiryMonth.isNotEmpty() && expiryYear.isNotEmpty() && expiryView != null) {
                // Month "08" and year "27" are written as "08/27".
                expiryView.setText(String.format("%s/%s", expiryMonth, expiryYear))
            }
            AnalyticsUtils.logNFCImpression(fragment.activity as Context, "NFC Card Details Filled")
        } else {
            AnalyticsUtils.logNFCImpression(fragment.activity as Context, "NFC Card Read Failure")
        }
    }

    override fun onNFCReadFailure(error: Int, errorMessage: String) {
        AnalyticsUtils.logNFCImpression(fragment.activity as Context, "NFC Card Read Failure")
    }
}
