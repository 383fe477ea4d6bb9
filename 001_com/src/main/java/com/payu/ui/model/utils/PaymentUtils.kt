/*
 * Stateless helpers for the payment UI: CVV length and validity rules keyed by card scheme, scans
 * over payment mode and option lists, building a PaymentModel from an option and flow state, and
 * rupee amount formatting with Indian digit grouping.
 */
package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.CardScheme
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import java.util.Locale

object PaymentUtils {

    fun isSmaeScheme(cardScheme: CardScheme?): Boolean {
        return cardScheme == CardScheme.SMAE
    }

    fun getCvvLength(cardScheme: CardScheme?): Int {
        // A null scheme falls back to 4; AMEX and SMAE need 4, and every other scheme needs 3.
        if (cardScheme == null) return 4

        val cvvCode = when (cardScheme) {
            CardScheme.AMEX, CardScheme.SMAE -> 4
            else -> 3
        }

        return cvvCode

    }

    /**
     * AMEX accepts only 4 digits and other known schemes only 3. SMAE and a null scheme accept 0,
     * 3 or 4, so an empty CVV passes for them.
     */
    fun isValidCvv(cardScheme: CardScheme?, currentLength: Int): Boolean {
        var isAmex: Boolean

        isAmex = if (cardScheme != null) {
            when (cardScheme) {
                CardScheme.AMEX -> {
                    currentLength == 4
                }

                CardScheme.SMAE -> {
                    currentLength in intArrayOf(0, 3, 4)
                }

                else -> {
                    currentLength == 3
                }
            }
        } else {
            currentLength in intArrayOf(0, 3, 4)
        }
        return isAmex
    }

    fun getOptionDetailsByType(
        paymentModesList: ArrayList<PaymentMode>,
        paymentType: PaymentType
    ): ArrayList<PaymentOption>? {
        var optionDetails: ArrayList<PaymentOption>? = null
        // The loop does not stop at a match, so with duplicate types the last mode's optionDetail
        // wins; the result is null when none match.
        for (payMod in paymentModesList) {
            if (payMod.type == paymentType) {
                optionDetails = payMod.optionDetail
            }
        }
        return optionDetails
    }

    fun buildPaymentModel(
        paymentOption: PaymentOption,
        paymentFlowState: PaymentFlowState?
    ): PaymentModel {
        val paymentModel = PaymentModel()
        paymentModel.setPaymentOption(paymentOption)
        paymentModel.setPaymentFlowState(paymentFlowState)
        return paymentModel
    }

    fun containsPaymentType(
        list: ArrayList<PaymentOption>,
        paymentType: PaymentType
    ): Boolean {
        var containsPaymentType = false
        // True if any option has the type; the whole list is scanned even after a match.
        for (paymentOption in list) {
            if (paymentOption.paymentType == paymentType) {
                containsPaymentType = true
            }
        }
        return containsPaymentType
    }

    /**
     * Returns the optionList of the last UPI entry, or null when there is none.
     */
    fun findUpiOptionList(list: ArrayList<PaymentOption>): ArrayList<PaymentOption>? {
        var emiOptions: ArrayList<PaymentOption>? = null
        for (emiOption in list) {
            when (emiOption.paymentType) {
                PaymentType.UPI -> emiOptions = emiOption.optionList
                else -> {}
            }
        }
        return emiOptions
    }

    /**
     * Same scan as findUpiOptionList, but it returns the last UPI option itself.
     */
    fun findUpiOption(list: ArrayList<PaymentOption>): PaymentOption? {
        var upiOption: PaymentOption? = null
        for (emiOption in list) {
            when (emiOption.paymentType) {
                PaymentType.UPI -> upiOption = emiOption
                else -> {}
            }
        }
        return upiOption
    }

    fun formatAmount(amount: Double?, context: Context): String {
        // Rounds to two decimals with a dot separator whatever the device locale. For example,
        // 1234567.5 becomes 1234567.50, then 12,34,567.50 inside the rupee string resource.
        val formattedAmount = String.format(Locale.US, "%.2f", amount)
        val amountTemp = formatAmountDigits(formattedAmount)
        return context.getString(R.string.amount_with_rupee_symbol, amountTemp)
    }

    // Groups the integer part Indian style: last three digits, then pairs
    fun formatAmountDigits(stringAmount: String?): String {
        if (stringAmount.isNullOrEmpty()) return ""

        val amountChars = StringBuilder()
        var fraction = ""
        var decimals = 0
        var digits = 0
        var tempAmount = stringAmount
        if (stringAmount.contains(".")) {
            // Only the text before the first dot and the text between the first and second dots
            // are kept.
            tempAmount = stringAmount.split(".")[0]
            fraction = stringAmount.split(".")[1]
        }
        val chars = tempAmount.toCharArray()
        // Walks the integer part from right to left: the first three digits are copied, then a
        // comma goes before every second digit. For 1234567 the builder holds 765,43,21, which
        // reverses to 12,34,567.
        for (i in chars.size - 1 downTo 0) {
            if (digits < 3) {
                amountChars.append(chars[i])
                digits++
            } else if (decimals < 2) {
                if (decimals == 0) {
                    amountChars.append(",")
                    amountChars.append(chars[i])
                    decimals++
                } else {
                    amountChars.append(chars[i])
                    decimals = 0
                }
            }
        }

        return if (fraction.isEmpty()) amountChars.reverse().toString() else amountChars.reverse()
            .toString() + "." + fraction
    }

}
