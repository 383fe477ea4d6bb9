/*
 * Provides stateless checks and formatting for the payment screens: CVV, Luhn and numeric
 * validation, card-number spacing, Indian digit grouping for amounts, and lookups over payment
 * option and offer lists. The offer checks read the current offer data from InternalConfig on
 * every call and store it in the private offerInfo field, so no setup call is needed first. Custom
 * notes are the one piece of state shared across calls: updateCustomNotes writes customNote, which
 * callers read later. Most list lookups scan the whole list without breaking, so when several
 * entries match, the last one wins.
 */
package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.CardScheme
import com.payu.base.models.CustomNote
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentOptionOfferinfo
import com.payu.base.models.PaymentType
import com.payu.ui.R
import java.util.Locale

object PaymentUtils {

    /**
     * Reloaded from InternalConfig.offerInfo at the start of each offer check, so it always
     * reflects the config as of the latest call.
     */
    private var offerInfo: OfferInfo? = null
    /**
     * Written only by updateCustomNotes and holds the note of the last entry it processed; it
     * stays null until that method runs with a non-empty list.
     */
    var customNote: String? = null
        private set

    /**
     * Check if an offer is available for a particular bank, for listed payment types
     */
    fun isOfferAvailableForBank(bankCode: String, paymentType: PaymentType): Boolean {

        var offer = false
        // Refreshing here means offers published after an earlier call are picked up.
        offerInfo = InternalConfig.offerInfo

        when (paymentType) {
            PaymentType.UPI,
            PaymentType.WALLET,
            PaymentType.NB -> {

                if (offerInfo?.paymentOptionOfferinfolist != null && offerInfo?.paymentOptionOfferinfolist?.isNotEmpty() == true) {
                    offerInfo?.paymentOptionOfferinfolist?.let {
                        for (optionOffer in it) {
                            // Bank codes are compared case-insensitively for UPI, wallet and net
                            // banking, so "hdfc" matches an offer coded "HDFC".
                            if (bankCode.lowercase() == optionOffer.paymentCode.lowercase()) {
                                offer = true
                            }
                        }
                    }
                }
            }
            PaymentType.EMI -> {
                offerInfo?.eMiOptionInOffersList?.let {
                    it.isEmpty()
                }
                offerInfo?.eMiOptionInOffersList?.let {
                    for (eMiOptionOffer in it) {
                        for (emiOptionOfferinfoArrayList in eMiOptionOffer.paymentOptionOfferinfoArrayList) {
                            // Unlike the branch above, EMI codes are compared exactly, so a
                            // difference in case gives no match.
                            if (emiOptionOfferinfoArrayList.paymentCode == bankCode) {
                                offer = true
                            }
                        }
                    }
                }

            }
            else -> {
                offer = false
            }
        }
        return offer
    }

    fun isSmae(cardScheme: CardScheme?): Boolean {
        return if (cardScheme == null) {
            false
        } else {
            cardScheme == CardScheme.SMAE
        }
    }

    fun getCvvLength(cardScheme: CardScheme?): Int {
        return if (cardScheme == CardScheme.AMEX) {
            4
        } else {
            3
        }
    }

    /**
     * With no scheme or an UNKNOWN scheme, 0, 3 or 4 digits are accepted, so an empty CVV passes;
     * a known scheme needs exactly 4 digits for AMEX and 3 for all others.
     */
    fun isValidCvv(cardScheme: CardScheme?, cvvLength: Int): Boolean {
        if (cardScheme == null || cardScheme == CardScheme.UNKNOWN) {
            return cvvLength in intArrayOf(0, 3, 4)
        }
        return if (cardScheme == CardScheme.AMEX) {
            cvvLength == 4
        } else {
            cvvLength == 3
        }
    }

    /**
     * An empty string returns false because the regex needs at least one digit; signs, spaces and
     * decimal points also fail.
     */
    fun isNumeric(number: String): Boolean {
        return if (number.isEmpty()) {
            false
        } else {
            number.matches("[0-9]+".toRegex())
        }
    }

    /**
     * Expects digits only: any other character makes toInt throw NumberFormatException, so check
     * isNumeric first. An empty string gives a sum of 0 and so returns true.
     */
    fun isValidLuhn(cardNumber: String): Boolean {
        var sum = 0
        var alternate = false
        // Walks from the rightmost digit and doubles every second one. For "18", 8 is added as is
        // and 1 is doubled to 2, giving 10, which is valid.
        for (i in cardNumber.length - 1 downTo 0) {
            var n = cardNumber.substring(i, i + 1).toInt()
            if (alternate) {
                n *= 2
                // Subtracting 9 from a doubled digit equals adding its two digits: 7 doubled is
                // 14, and 14 % 10 + 1 gives 5, the same as 1 + 4.
                if (n > 9) {
                    n = n % 10 + 1
                }
            }
            sum += n
            alternate = !alternate
        }
        return sum % 10 == 0
    }

    /**
     * Matching is exact and case-sensitive; a null list returns false.
     */
    fun containsPaymentCode(eligibleList: ArrayList<PaymentOptionOfferinfo>?, code: String): Boolean {
        eligibleList?.forEach { item ->
            if (code == item.paymentCode) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the optionDetail of the last mode whose type matches, or null if none matches.
     */
    fun getOptionDetailsForType(paymentModesList: ArrayList<PaymentMode>, paymentType: PaymentType): ArrayList<PaymentOption>? {
        var optionDetail: ArrayList<PaymentOption>? = null
        for (paymentMode in paymentModesList) {
            if (paymentMode.type == paymentType) {
                optionDetail = paymentMode.optionDetail
            }
        }
        return optionDetail
    }

    fun formatCardNumber(number: String?, scheme: CardScheme?): String? {

        if (scheme == null) {
            return number
        }
        // AMEX numbers are split 4-6-5, so "378282246310005" becomes "3782 822463 10005"; this
        // assumes at least ten characters.
        return if (scheme == CardScheme.AMEX) {
            "" + number?.substring(0, 4) + ' ' + number?.substring(4, 10) + ' ' + number?.substring(10)
        } else {
            // The lookahead stops a space from being added after the final group of four, so
            // "4111111111111111" becomes "4111 1111 1111 1111".
            number?.replace(Regex("....(?!\$)"), "$0 ")
        }
    }

    fun createPaymentModel(paymentOption: PaymentOption, paymentFlowState: PaymentFlowState?): PaymentModel {
        val paymentModel = PaymentModel()
        paymentModel.paymentOption = paymentOption
        paymentModel.paymentFlowState = paymentFlowState
        return paymentModel
    }

    fun hasPaymentType(list: ArrayList<PaymentOption>, paymentType: PaymentType): Boolean {
        var hasType = false
        list.forEach {
            if (it.paymentType == paymentType) {
                hasType = true
            }
        }
        return hasType
    }

    /**
     * Reads the "bankCode" entry from each option's otherParams, compares it ignoring case and
     * returns on the first match; options whose otherParams is not a HashMap are skipped.
     */
    fun hasBankCode(list: ArrayList<PaymentOption>, paymentOptionName: String): Boolean {
        list.forEach {
            val bankCode = PaymentUtils.getMapValue<String>("bankCode", it.otherParams as? HashMap<*, *>)
            if (bankCode?.equals(paymentOptionName, true) == true) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the child optionList of the last UPI_INTENT entry, or null if there is no such
     * entry.
     */
    fun getUpiIntentOptionList(list: ArrayList<PaymentOption>): ArrayList<PaymentOption>? {
        var optionList: ArrayList<PaymentOption>? = null
        list.forEach {
            if (it.paymentType == PaymentType.UPI_INTENT) {
                optionList = it.optionList
            }
        }
        return optionList
    }

    fun getUpiOption(list: ArrayList<PaymentOption>): PaymentOption? {
        var optionUpi: PaymentOption? = null
        list.forEach {
            if (it.paymentType == PaymentType.UPI) {
                optionUpi = it
            }
        }
        return optionUpi
    }

    fun getPaymentIconRes(paymentType: PaymentType?, emiType: EmiType?): Int {
        // Any payment type without its own branch, including null, falls through to the net
        // banking icon. An EMI type that is not one of CC, DC or CARD_LESS gets the generic EMI
        // icon.
        return when (paymentType) {
            PaymentType.UPI_INTENT -> {
                R.drawable.payu_upi
            }
            PaymentType.WALLET -> {
                R.drawable.payu_wallet
            }
            PaymentType.EMI -> {
                when (emiType) {
                    EmiType.CC -> {
                        R.drawable.payu_cc_emi
                    }
                    EmiType.DC -> {
                        R.drawable.payu_dc_emi
                    }
                    EmiType.CARD_LESS -> {
                        R.drawable.payu_cardless_emi
                    }
                    else -> {
                        R.drawable.payu_emi
                    }
                }
            }
            else -> R.drawable.payu_netbanking
        }
    }

    fun getEligibleEmiOptions(emiOptions: ArrayList<PaymentOption>?): ArrayList<PaymentOption>? {
        // A null or empty input returns null, whereas a non-empty input with no eligible entries
        // returns an empty list.
        if (emiOptions.isNullOrEmpty())
            return null
        val eligibleEMIOptions = ArrayList<PaymentOption>()
        emiOptions.forEach {
            // Entries that are not EMIOption instances are dropped, not treated as ineligible.
            val emiOption = it as? EMIOption

            if (emiOption?.isEligible == true) {
                eligibleEMIOptions.add(emiOption)
            }
        }

        return eligibleEMIOptions
    }

    fun formatAmountWithSymbol(amount: Double?, context: Context): String {
        // Locale.US fixes the decimal separator to a dot, which formatIndianAmount needs in order
        // to split off the fraction.
        val amountString = String.format(Locale.US, "%.2f", amount)
        val formattedAmount = formatIndianAmount(amountString)
        return context.getString(R.string.amount_with_rupee_symbol, formattedAmount)
    }

    //add comma for Indian Amount
    fun formatIndianAmount(amountString: String?): String {
        if (amountString.isNullOrEmpty())
            return ""
        var amount = amountString
        var decimalAmount = ""
        // Only the text before the first dot is grouped; the part after the dot is added back
        // unchanged.
        if (amountString.contains(".")) {
            amount = amountString.split(".")[0]
            decimalAmount = amountString.split(".")[1]
        }
        val stringBuilder = StringBuilder()
        val chars = amount.toCharArray()

        var leadingDigitCount = 0
        var pairDigitCount = 0
        // Builds the result in reverse: first three digits, then a comma before every further
        // pair. "1234567.89" is built as "765,43,21" and reversed to "12,34,567", then ".89" is
        // appended.
        for (i in chars.size - 1 downTo 0) {
            if (leadingDigitCount < 3) {
                stringBuilder.append(chars[i])
                leadingDigitCount++
            } else if (pairDigitCount < 2) {
                if (pairDigitCount == 0) {
                    stringBuilder.append(",")
                    stringBuilder.append(chars[i])
                    pairDigitCount++
                } else {
                    stringBuilder.append(chars[i])
                    pairDigitCount = 0
                }
            }
        }
        return if (decimalAmount.isEmpty()) {
            stringBuilder.reverse().toString()
        } else {
            stringBuilder.reverse().toString() + "." + decimalAmount
        }
    }

    fun getCustomNoteForType(paymentType: PaymentType, options: ArrayList<CustomNote>?): String? {
        // A null list does not return here: it skips the loop and returns an empty string, while
        // an empty list returns null.
        if (options?.isEmpty() == true) {
            return null
        }

        var customNote: String? = ""
        options?.forEach {
            // The last note whose category list contains the type wins; if none matches, an empty
            // string is returned.
            if (it.custom_note_category?.contains(paymentType) == true) {
                customNote = it.custom_note
            }
        }

        return customNote
    }

    /**
     * Returns true when any note has no categories, meaning a generic note should be shown. It
     * also sets customNote to the last note in the list, which must not have a null custom_note.
     */
    fun updateCustomNotes(options: ArrayList<CustomNote>?): Boolean {
        var showGeneric = false
        options?.forEach {
            if (it.custom_note_category.isNullOrEmpty()) {
                showGeneric = true
            }
            customNote = it.custom_note!!
        }
        return showGeneric
    }

    /**
     * used to check  has offer Info
     */
    fun hasOfferInfo(): Boolean = InternalConfig.offerInfo != null

    /**
     * Check if an offer is available for a card's bank and scheme
     */
    fun isOfferAvailableForCard(bankCode: String, scheme: String): Boolean {
        offerInfo = InternalConfig.offerInfo
        val bankEligibleList = offerInfo?.banksListForCards
        var isAvailable = containsPaymentCode(bankEligibleList, bankCode)


        // The card network is checked only when the bank matched or no bank list exists, and only
        // when a network list exists. With no bank list and network list [VISA], scheme VISA
        // returns true. With bank list [HDFC], bank ICICI returns false without checking the
        // network.
        if ((isAvailable || bankEligibleList.isNullOrEmpty()) && !offerInfo?.networkListForCards.isNullOrEmpty()) {
            val networkEligibleList = offerInfo?.networkListForCards
            isAvailable = containsPaymentCode(networkEligibleList, scheme)
        }

        return isAvailable
    }

    /**
     * Enable casting values from a map to proper type
     *  var value : T = TYPE1 (TYPE1 represents the type of value in map object)
     *  val map: HashMap<String, TYPE2> = HashMap() -> ("key" to value)
     *  map["key"] -> value
     *  map["key"] as TYPE1
     */
    fun <T> getMapValue(key: String, map: HashMap<*, *>?): T? =
        if (map?.containsKey(key) == true && map[key] != null) map[key] as? T else null

    //Convert short code to payment method for selected payment type
    fun toPaymentGroup(name: String?): String? {
        // Matching is case-sensitive, so "cc" returns null; "Wallet".uppercase() is "WALLET", and
        // UPI, WALLET, EMI and BNPL are returned unchanged.
        return when {
            name == "CC" -> {
                "CREDITCARD"
            }
            name == "DC" -> {
                "DEBITCARD"
            }
            name == "NB" -> {
                "NETBANKING"
            }
            name == "UPI" || name == "Wallet".uppercase() -> {
                name
            }
            name == "EMI" -> {
                name
            }

            name == "BNPL" -> {
                name
            }
            else -> {
                null
            }
        }
    }

    // Groups the integer part Indian style: last three digits, then pairs
    fun formatAmountDigits(stringAmount: String?): String {
        // Uses the same grouping as formatIndianAmount but takes the amount string directly.
        // "100000" is built as "000,00,1" and reversed to "1,00,000".
        if (stringAmount.isNullOrEmpty()) return ""

        val amountChars = StringBuilder()
        var fraction = ""
        var pairDigitCount = 0
        var leadingDigitCount = 0
        var integerPart = stringAmount
        if (stringAmount.contains(".")) {
            integerPart = stringAmount.split(".")[0]
            fraction = stringAmount.split(".")[1]
        }
        val chars = integerPart.toCharArray()
        for (i in chars.size - 1 downTo 0) {
            if (leadingDigitCount < 3) {
                amountChars.append(chars[i])
                leadingDigitCount++
            } else if (pairDigitCount < 2) {
                if (pairDigitCount == 0) {
                    amountChars.append(",")
                    amountChars.append(chars[i])
                    pairDigitCount++
                } else {
                    amountChars.append(chars[i])
                    pairDigitCount = 0
                }
            }
        }

        // The fraction after the first dot is added back without rounding or padding.
        return if (fraction.isEmpty()) amountChars.reverse().toString() else amountChars.reverse()
            .toString() + "." + fraction
    }
}
