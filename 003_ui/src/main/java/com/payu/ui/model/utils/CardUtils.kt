package com.payu.ui.model.utils

import com.payu.base.models.CardScheme
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType

object CardUtils {

    /**
     * Checks the CVV length allowed for the given card scheme; without a scheme
     * a length of 0, 3 or 4 is accepted.
     */
    fun isValidCvvLength(cardScheme: CardScheme?, cvvLength: Int): Boolean {
        // The mapper arrays are indexed by enum ordinal, so their entries must follow CardScheme
        // declaration order.
        fun valueAt(cardScheme: CardScheme, array: IntArray): Int =
            array[cardScheme.ordinal]

        // Map value 1 needs four digits, 2 accepts 0, 3 or 4, and anything else needs three.
        return cardScheme?.let { it ->
            when (valueAt(it, PaymentTypeMapper.cardSchemeCvvMap)) {
                1 -> cvvLength == 4
                2 -> cvvLength in intArrayOf(0, 3, 4)
                else -> cvvLength == 3
            }
        } ?: (cvvLength in intArrayOf(0, 3, 4))
    }

    /**
     * Groups the card number for display: 4-6-rest for one scheme, blocks of four otherwise.
     */
    fun formatCardNumber(cardNumber: String?, cardScheme: CardScheme?): String? =
        cardScheme?.let {
            // Value 1 splits 4-6-rest, so "123456789012345" becomes "1234 567890 12345" and needs
            // at least ten characters. Otherwise a space follows every four characters except the
            // last: "12345678" becomes "1234 5678".
            when (it.ordinal.let { index -> PaymentTypeMapper.cardSchemeFormatMap[index] }) {
                1 -> "${cardNumber?.substring(
                    0,
                    4
                )} ${cardNumber?.substring(
                    4,
                    10
                )} ${cardNumber?.substring(10)}"

                else -> cardNumber?.replace("....(?!$)".toRegex(), "$0 ")
            }
        } ?: cardNumber

    fun containsPaymentType(
        list: ArrayList<PaymentOption>,
        paymentType: PaymentType,
    ): Boolean =
        list.any {
            it.paymentType.takeIf { type ->
                type == paymentType
            } != null
        }

    /**
     * Returns the option list of the last matching payment option.
     */
    fun findOptionList(list: ArrayList<PaymentOption>): ArrayList<PaymentOption>? =
        list.lastOrNull {
            // Options with a null paymentType never match.
            val value = it.paymentType?.let { type ->
                PaymentTypeMapper.paymentTypeMap[type.ordinal]
            }

            value == 1
        }?.optionList
}
