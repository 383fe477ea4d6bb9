/*
 * Provides helpers used across the UI: regex checks for phone numbers, VPAs, IFSC, PAN, card
 * numbers, CVV and expiry; Indian digit grouping of amounts; reformatting dates; and picking
 * payment options or modes out of lists by type, eligibility or the offer data held in
 * InternalConfig. Some calls share state held in the object. filterBankList fills the top and
 * other bank lists, and getIntentAppsList replaces the UPI intent list; the matching getters later
 * return these lists after passing them through OfferFilterManager. Stored strings are encrypted
 * with a GCM keystore key when written. Reads try the current file first, then fall back to an
 * older file decrypted with a CBC keystore key, and write whatever they find back into the current
 * file. prefMap caches each opened SharedPreferences by file name until clearSharedPref removes
 * it.
 */
package com.payu.ui.model.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import com.payu.base.models.ApiResponse
import com.payu.base.models.BnplOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.CustomNote
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PayUBeneficiaryAccountType
import com.payu.base.models.PayUBillingCycle
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentOptionOfferinfo
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.OfferFilterManager
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyStore
import java.security.spec.AlgorithmParameterSpec
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec

/**
 * A singleton, so the lists, prefMap and customNote held here are shared by every caller in the
 * process and persist between calls.
 */
object Utils {

    /**
     * A two-digit month from 01 to 12, a slash, then exactly two digits; isValidExpiry applies it
     * before parsing, so a one-digit month or a missing slash fails.
     */
    private var CARD_EXPIRE_REGEX = "^(0[1-9]|1[0-2])[/][0-9]{2}\$"
    /**
     * matches() must consume the whole input, so this accepts exactly ten digits whose first digit
     * is 6, 7, 8 or 9; the trailing ? only makes {9} lazy and does not make the last digit
     * optional.
     */
    private const val VALIDATE_MOBILE_NUMBER_REGEX = "[6789][0-9]{9}?"
    /**
     * One or more letters, digits, dots or hyphens on each side of a single @; isValidVPA checks
     * the length separately.
     */
    private const val VALIDATE_VPA_REGEX = "^[a-zA-Z0-9.-]+@[a-zA-Z0-9.-]+\$"
    /**
     * Accepts a string that starts with 34 or 37 and has at least one more digit after that; no
     * total length is enforced here.
     */
    private const val AMEX_CARD_REGEX = "^3[47][\\d]+"
    /**
     * Letters, digits, dots and spaces only, at least one character; hyphens and apostrophes are
     * rejected.
     */
    private const val NAME_ON_CARD_REGEX = "^[a-zA-Z0-9. ]+\$"
    /**
     * Exactly eleven uppercase letters or digits, so a lowercase code fails and must be uppercased
     * by the caller.
     */
    private const val VALIDATE_IFSC_REGEX = "^[A-Z0-9]{11}\$"
    /**
     * A fixed six-digit prefix followed by ten more digits, sixteen digits in all.
     */
    private const val VALIDATE_BAJAJ_CARD_REGEX = "^203040\\d{10}\$"
    /**
     * One or more ASCII digits; the empty string fails because + needs at least one match.
     */
    private const val NUMBER_REGEX = "[0-9]+"
    /**
     * Set by isCustomeNoteCategoryNull to the note of the last entry it visits.
     */
    internal var customNote: String? = null
    private var offerInfo: OfferInfo? = null
    /**
     * Five letters, four digits and one letter, in either case.
     */
    private const val VALIDATE_PAN_NUMBER_REGEX = "^[A-Za-z]{5}[0-9]{4}[A-Za-z]\$"
    /**
     * Refilled by filterBankList with at most six options whose bankCode is in getTopBanks; read
     * through getTopBankList.
     */
    private val topBankList = arrayListOf<PaymentOption>()
    /**
     * Holds every option that filterBankList did not put in topBankList.
     */
    private var otherBanksList = arrayListOf<PaymentOption>()
    /**
     * Replaced on each getIntentAppsList call, with an empty list when no UPI_INTENT entry exists;
     * read through getUpiIntentList.
     */
    private var upiIntentList = arrayListOf<PaymentOption>()
    /**
     * Created on first use in getSharedPref and keyed by file name; clearSharedPref drops an entry
     * so the next access opens the file again.
     */
    private var prefMap: HashMap<String, SharedPreferences>? = null
    /**
     * Transformation used by encrypt and decrypt for values in the current preference files.
     */
    private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Joined with the next two parts in decryptData, giving the CBC transformation used to read
     * values from the older files.
     */
    private const val CIPHER_TRANSFORMATION1 = "AES/"
    private const val CIPHER_TRANSFORMATION2 = "CBC/"
    private const val CIPHER_TRANSFORMATION3 = "PKCS7Padding"
    private const val ENCRYPTION_ALGORITHM = "AES"
    /**
     * Provider name passed to both KeyGenerator and KeyStore, so generated keys are stored in and
     * loaded from the Android keystore.
     */
    private const val KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * Alias of the CBC key handled by getKeys and createKeys; the GCM key lives under its own
     * alias on the next line.
     */
    private const val mAlias = "PayUKeyAlias"
    private const val PAYU_ENCRYPTION_KEY_GCM = "payu_encryption_key_gcm"
    private val TAG = "Utils"
    /**
     * formatDate by default parses input with this pattern and prints it as
     * DATE_FORMAT_dd_MMM_yyyy.
     */
    const val DATE_FORMAT_yyyy_MM_dd = "yyyy-MM-dd"
    const val DATE_FORMAT_dd_MMM_yyyy = "dd MMM yyyy"
    const val DATE_FORMAT_dd_MM_yyyy = "dd/MM/yyyy"
    const val DATE_FORMAT_MMM_yyyy = "MMM yyyy"
    const val DATE_FORMAT_DD = "dd"
    /**
     * IV size in bytes that decrypt expects at the front of each value; the tag length below is in
     * bits, 128 bits being 16 bytes.
     */
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_LENGTH = 128

    /**
     * The pattern is compiled on each call, and matches() requires the whole input to fit, not
     * only a substring.
     */
    private fun isValidRegexValue(regexValue: String, regEx: String): Boolean {
        val pattern = Pattern.compile(regEx)
        val matcher = pattern.matcher(regexValue)
        return matcher.matches()
    }

    /**
     * Null and any type not listed here, NB included, get the netbanking icon; emiType is read
     * only for EMI, where null or an unlisted type gives the generic EMI icon.
     */
    fun getDefaultDrawable(paymentType: PaymentType?, emiType: EmiType? = null): Int {
        return when (paymentType) {
            PaymentType.UPI_INTENT,
            PaymentType.UPI -> R.drawable.payu_upi

            PaymentType.WALLET,
            PaymentType.OPEN_LOOP_WALLET -> R.drawable.payu_wallet

            PaymentType.EMI -> when (emiType) {
                EmiType.CC -> R.drawable.payu_cc_emi
                EmiType.DC -> R.drawable.payu_dc_emi
                EmiType.CARD_LESS -> R.drawable.payu_cardless_emi
                else -> R.drawable.payu_emi
            }

            PaymentType.CARD -> R.drawable.payu_cards_placeholder
            PaymentType.NEFTRTGS -> R.drawable.payu_neft_rtgs
            PaymentType.BNPL -> R.drawable.payu_bnpl
            else -> R.drawable.payu_netbanking
        }
    }

    fun isValidPhoneNumber(phone: String): Boolean {
        return isValidRegexValue(phone, regEx = VALIDATE_MOBILE_NUMBER_REGEX)
    }

    fun isValidNumber(number: String): Boolean {
        return isValidRegexValue(number, regEx = NUMBER_REGEX)
    }

    fun isValidBajajcardNumber(cardNumber: String): Boolean {
        return isValidRegexValue(cardNumber, regEx = VALIDATE_BAJAJ_CARD_REGEX)
    }

    fun isValidIfsc(ifscCode: String): Boolean {
        return isValidRegexValue(ifscCode, regEx = VALIDATE_IFSC_REGEX)
    }

    fun isValidPanNumber(panNumber: String): Boolean {
        return isValidRegexValue(panNumber, regEx = VALIDATE_PAN_NUMBER_REGEX)
    }

    /**
     * Lengths from 3 to 120 inclusive reach the regex, so "a@b" with length 3 is checked and
     * passes, while a 121-character address is rejected before matching.
     */
    fun isValidVPA(vpa: String): Boolean {
        return if (vpa.isEmpty() || (vpa.length < 3 || vpa.length > 120)) false else isValidRegexValue(
            vpa,
            regEx = VALIDATE_VPA_REGEX
        )
    }

    /**
     * Walks the whole list without stopping early and returns true if any option has the given
     * type; an empty list gives false.
     */
    fun isPaymentTypeAvailable(
        list: ArrayList<PaymentOption>,
        paymentType: PaymentType
    ): Boolean {
        var isPaymentTypeAvailable = false
        for (paymentOption: PaymentOption in list) {
            if (paymentOption.paymentType == paymentType)
                isPaymentTypeAvailable = true
        }
        return isPaymentTypeAvailable
    }

    /**
     * Compares the "bankCode" entry of each option's otherParams ignoring case and stops at the
     * first match; options with no otherParams or no bankCode are skipped.
     */
    fun isPaymentOptionAvailable(
        list: ArrayList<PaymentOption>,
        paymentOptionName: String
    ): Boolean {
        for (paymentOption in list) {
            val value = getValueFromPaymentOption(
                "bankCode",
                paymentOption.otherParams as HashMap<String, Any>?
            ) as String?
            if (value != null) {
                if (value.equals(paymentOptionName, true)) return true
            }
        }
        return false
    }

    /**
     * When several UPI_INTENT entries exist, the last one's optionList wins. As a side effect
     * upiIntentList is overwritten, with an empty list when nothing matched, so getUpiIntentList
     * then reflects the list passed here.
     */
    fun getIntentAppsList(list: ArrayList<PaymentOption>): ArrayList<PaymentOption>? {
        var intentAppsList: ArrayList<PaymentOption>? = null
        for (paymentOption in list) {
            if (paymentOption.paymentType == PaymentType.UPI_INTENT)
                intentAppsList = paymentOption.optionList
        }
        upiIntentList = intentAppsList ?: arrayListOf()
        return intentAppsList
    }

    /**
     * Returns the last UPI entry in the list, or null if there is none.
     */
    fun getUpiCollectPaymentOption(list: ArrayList<PaymentOption>): PaymentOption? {
        var upiCollectPaymentOption: PaymentOption? = null
        for (paymentOption in list) {
            if (paymentOption.paymentType == PaymentType.UPI)
                upiCollectPaymentOption = paymentOption
        }

        return upiCollectPaymentOption
    }

    /**
     * Calls getIntentAppsList first, so this check also refreshes upiIntentList; it is true only
     * when a UPI_INTENT entry exists and carries at least one app.
     */
    fun isUpiIntentAvailable(list: ArrayList<PaymentOption>): Boolean {
        val upiApps = getIntentAppsList(list)
        return isPaymentTypeAvailable(list, PaymentType.UPI_INTENT) && upiApps != null && upiApps.size > 0
    }

    /**
     * Groups the integer part the Indian way: the last three digits, then pairs. For "1234567.89",
     * the digits are read backwards as 7,6,5 then ",4",3,",2",1, giving "765,43,21", which
     * reversed is "12,34,567", and ".89" is put back unchanged. Only the text between the first
     * and second dot is kept as the fraction.
     */
    internal fun formatAmount(amount: String?): String {
        if (amount == null || amount.isEmpty()) {
            return ""
        }

        val amountSb = StringBuilder()
        var beforeDecimal: String
        var afterDecimal = ""
        if (amount.contains(".")) {
            beforeDecimal = amount.split(".")[0]
            afterDecimal = amount.split(".")[1]
        } else {
            beforeDecimal = amount
        }

        // Digits are appended from the rightmost one and the builder is reversed at the end, so
        // commas land to the left of each group.
        val amtChar = beforeDecimal.toCharArray()
        var i: Int
        var threeDigit = 0
        var twoDigit = 0
        i = amtChar.size - 1
        if (i >= 0) {
            do {
                // The first three digits read (the units, tens and hundreds) are appended without
                // a comma.
                if (threeDigit < 3) {
                    amountSb.append(amtChar[i])
                    threeDigit++
                } else if (twoDigit < 2) {
                    // After those three, twoDigit alternates between 0 and 1, so a comma goes
                    // before every second digit, closing each two-digit group.
                    if (twoDigit == 0) {
                        amountSb.append(",")
                        amountSb.append(amtChar[i])
                        twoDigit++
                    } else {
                        amountSb.append(amtChar[i])
                        twoDigit = 0
                    }
                }
                i--
            } while (i >= 0)
        }

        // A whole number such as "1000" returns only the grouped part, "1,000", with no trailing
        // dot.
        if (afterDecimal.isEmpty())
            return amountSb.reverse().toString()
        return "${amountSb.reverse()}.$afterDecimal"
    }

    /**
     * 11, 12 and 13 take "th" even though they end in 1, 2 or 3; otherwise the last digit decides,
     * so 22 gives "nd" and 23 gives "rd".
     */
    fun getDayOfMonthSuffix(n: Int): String {
        if (n in 11..13)
            return "th"
        return when (n % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }

    /**
     * Matching is exact and case-sensitive, so any text other than the two known labels, such as
     * "current account", maps to SAVINGS.
     */
    fun getAccountType(accountType: String): PayUBeneficiaryAccountType {
        return when (accountType) {
            "Savings account" -> PayUBeneficiaryAccountType.SAVINGS
            "Current account" -> PayUBeneficiaryAccountType.CURRENT
            else -> PayUBeneficiaryAccountType.SAVINGS
        }
    }

    /**
     * A null date returns "", and a date that fails to parse under currentFormat is returned
     * unchanged. With addDaySuffix the day of month and its suffix come first, so a day 2 input
     * prints as "2nd " followed by the newFormat output.
     */
    fun formatDate(
        date: String?,
        currentFormat: String = DATE_FORMAT_yyyy_MM_dd,
        newFormat: String = DATE_FORMAT_dd_MMM_yyyy,
        addDaySuffix: Boolean = false

    ): String {

        try {
            if (date != null) {
                val currentFormatDate = SimpleDateFormat(currentFormat, Locale.getDefault()).parse(date)
                val newFormatDate = SimpleDateFormat(newFormat, Locale.getDefault())

                return if (addDaySuffix) {
                    // The day is formatted with "dd" and converted with toInt, which drops a
                    // leading zero, so day 02 becomes 2 before getDayOfMonthSuffix picks its
                    // suffix.
                    val dayOfTheWeek = SimpleDateFormat(DATE_FORMAT_DD, Locale.getDefault()).format(currentFormatDate).toInt()

                    "$dayOfTheWeek${getDayOfMonthSuffix(dayOfTheWeek)} ${newFormatDate.format(currentFormatDate)}"
                } else {
                    newFormatDate.format(currentFormatDate)
                }
            }

        } catch (exception: Exception) {
            return date ?: ""
        }
        return ""
    }

    /**
     * Null and any cycle not listed return null rather than a default word.
     */
    fun convertBillingCycle(billingCycle: PayUBillingCycle?): String? {
        return when (billingCycle) {
            PayUBillingCycle.YEARLY -> "year"
            PayUBillingCycle.MONTHLY -> "month"
            PayUBillingCycle.DAILY -> "day"
            PayUBillingCycle.WEEKLY -> "week"
            else -> null
        }
    }

    /**
     * Returns null only for a null or empty tenure list; otherwise the result may be empty.
     * Without a no-cost list it keeps each eligible EMIOption. With one, it keeps eligible tenures
     * equal to some no-cost entry and adds that no-cost object, so duplicate entries in
     * noCostEmiList produce duplicates in the result.
     */
    internal fun getNoCostEmiEligibleList(
        emiTenureList: ArrayList<PaymentOption>?,
        noCostEmiList: ArrayList<PaymentOption>? = null
    ): ArrayList<PaymentOption>? {
        if (emiTenureList.isNullOrEmpty())
            return null
        val noCostEmiEligibleList = arrayListOf<PaymentOption>()
        if (noCostEmiList.isNullOrEmpty()) {
            for (emiOption in emiTenureList) {
                if (emiOption is EMIOption && emiOption.isEligible) {
                    noCostEmiEligibleList.add(emiOption)
                }
            }
        } else {
            for (emiOption in emiTenureList) {
                for (noCostEmiOption in noCostEmiList) {
                    if (emiOption is EMIOption && emiOption.isEligible && emiOption == noCostEmiOption) {
                        noCostEmiEligibleList.add(noCostEmiOption)
                    }
                }
            }
        }
        return noCostEmiEligibleList
    }

    /**
     * True as soon as one entry is an eligible EMIOption; entries of other PaymentOption types are
     * ignored.
     */
    internal fun isEligibleForEMI(emiTenureList: ArrayList<PaymentOption>): Boolean {
        if (emiTenureList.isEmpty()) return false
        emiTenureList.forEach {
            if (it is EMIOption && it.isEligible) return true
        }
        return false
    }

    /**
     * Keeps the order of the input; a non-empty input with no eligible EMIOption gives an empty
     * list, not null.
     */
    internal fun getEligibleEmiTenuresList(emiTenureList: ArrayList<PaymentOption>?): ArrayList<PaymentOption>? {
        if (emiTenureList.isNullOrEmpty()) return null
        val eligibleTenure = arrayListOf<PaymentOption>()
        emiTenureList.forEach {
            if (it is EMIOption && it.isEligible)
                eligibleTenure.add(it)
        }

        return eligibleTenure
    }

    /**
     * Formats to two decimals in Locale.US, groups the result with formatAmount, then drops a
     * ".00" fraction. 150000.0 becomes "150000.00", then "1,50,000.00", then "1,50,000"; 99.5
     * stays "99.50".
     */
    internal fun getFormattedAmountValue(amount: Double?): String {
        val formattedAmount = formatAmount(String.format(Locale.US, "%.2f", amount)).run {
            val values = split(".")
            if (values.size > 1 && values[1] == "00") {
                values[0]
            } else {
                this
            }
        }
        return formattedAmount
    }

    /**
     * The string resource receives the formatted amount as its only argument; passing a null resId
     * returns null.
     */
    internal fun getFormattedAmount(
        amount: Double?,
        context: Context,
        @StringRes resId: Int? = R.string.payu_amount_with_rupee_symbol,
    ): String? {
        val formattedAmount = getFormattedAmountValue(amount)
        return resId?.let { context.getString(it, formattedAmount) }
    }

    /**
     * True only for NB while the current payment params carry SI params; any other type, or no
     * apiLayer, gives false.
     */
    internal fun isEnachPayment(paymentType: PaymentType?): Boolean {
        if (paymentType == null)
            return false
        if (paymentType == PaymentType.NB && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null)
            return true
        return false
    }

    /**
     * An empty list returns null. A null list with a type returns "", because isEmpty() on null
     * gives null, which is not true. When several entries cover the type, the last one's note
     * wins, and "" is returned when none match.
     */
    internal fun getCustomeNoteDetails(
        paymentType: PaymentType?,
        customeNoteDetails: ArrayList<CustomNote>?
    ): String? {
        if (paymentType != null && customeNoteDetails?.isEmpty() != true) {
            var customeNote: String? = ""
            customeNoteDetails?.forEach {
                if (it.custom_note_category?.contains(paymentType) == true)
                    customeNote = it.custom_note
            }
            return customeNote
        }
        return null
    }

    /**
     * Returns true if any entry has a null or empty category. Every entry visited also overwrites
     * customNote, so it ends up holding the last entry's note whatever its category.
     */
    internal fun isCustomeNoteCategoryNull(customeNoteDetails: ArrayList<CustomNote>?): Boolean {
        var isCustomNoteCategoryAvailable = false
        customeNoteDetails?.forEach {
            if (it.custom_note_category.isNullOrEmpty())
                isCustomNoteCategoryAvailable = true
            customNote = it.custom_note
        }
        return isCustomNoteCategoryAvailable
    }

    /**
     * Null when no apiLayer, no payment params or no SI params are set.
     */
    fun getSIParams(): PayUSIParams? {
        val payUPaymentParams = SdkUiInitializer.apiLayer?.payUPaymentParams
        return payUPaymentParams?.payUSIParams
    }

    /**
     * True when the list holds at least one CARD mode.
     */
    internal fun isNonSodexoCardPresent(quickOptionsList: ArrayList<PaymentMode>?): Boolean {
        return !quickOptionsList.isNullOrEmpty() && getCardPaymentOptionList(quickOptionsList).size > 0
    }

    /**
     * True when at least one mode is neither SODEXO nor CLOSED_LOOP_WALLET; a null list gives
     * false.
     */
    internal fun isListHasItemsWithoutSodexoAndClw(quickOptionsList: ArrayList<PaymentMode>?): Boolean {
        val paymentList = quickOptionsList?.let { list ->
            list.filter { it.type != PaymentType.SODEXO && it.type != PaymentType.CLOSED_LOOP_WALLET }.run {
                ArrayList(this)
            }
        }
        return !paymentList.isNullOrEmpty()
    }

    /**
     * When the selected offer has isAllPaymentMethodsAvailable set, any bank code and type returns
     * true. For EMI the three offer lists are compared with the code exactly and case-sensitively,
     * while the other types go through isOfferAvailableForPaymentCode, which ignores case.
     */
    internal fun isOfferAvailable(bankCode: String, paymentType: PaymentType?): Boolean {
        val offerInfo = InternalConfig.userSelectedOfferInfo
        if (offerInfo != null && offerInfo.isAllPaymentMethodsAvailable) return true
        return when (paymentType) {
            PaymentType.UPI -> isOfferAvailableForPaymentCode(offerInfo?.upiOptionOfferInfoList, bankCode)
            PaymentType.WALLET -> isOfferAvailableForPaymentCode(offerInfo?.walletOptionOfferInfoList, bankCode)
            PaymentType.EMI -> {
                offerInfo?.emiOfferInfo?.run {
                    for (offer in emiCCOfferList.orEmpty()) {
                        if (offer.paymentCode == bankCode) return true
                    }
                    for (offer in emiDCOfferList.orEmpty()) {
                        if (offer.paymentCode == bankCode) return true
                    }
                    for (offer in emiCardLessOfferList.orEmpty()) {
                        if (offer.paymentCode == bankCode) return true
                    }
                }
                return false
            }
            PaymentType.BNPL -> isOfferAvailableForPaymentCode(offerInfo?.bnplOptionOfferInfoList, bankCode)
            PaymentType.NB -> isOfferAvailableForPaymentCode(offerInfo?.nbOptionOfferInfoList, bankCode)
            PaymentType.CLOSED_LOOP_WALLET -> isOfferAvailableForPaymentCode(
                offerInfo?.clwOptionOfferInfoList,
                bankCode
            )

            else -> false
        }
    }

    /**
     * Reads selectedOfferInfo, a different InternalConfig field from the userSelectedOfferInfo
     * used by the offer checks above.
     */
    internal fun isOfferSelected(): Boolean {
        val selectedOfferInfo = InternalConfig.selectedOfferInfo
        return selectedOfferInfo != null
    }

    internal fun isOfferAvailableForCards(
        bankCode: String?,
        scheme: String,
        cardType: CardType?
    ): Boolean {
        return false
    }

    /**
     * getKeys runs first so the CBC key exists before any file is opened. Files are opened
     * MODE_PRIVATE and cached in prefMap. Any exception is logged and reported to analytics, and
     * null is returned, so callers that chain with ?. quietly skip the read or write.
     */
    private fun getSharedPref(context: Context, fileName: String): SharedPreferences? {
        try {
            getKeys(context)

            if (prefMap == null) {
                prefMap = hashMapOf()
            }

            return if (prefMap?.containsKey(fileName) == true) {
                prefMap?.get(fileName)
            } else {
                prefMap?.put(
                    fileName, context.getSharedPreferences(
                        fileName, Context.MODE_PRIVATE
                    )
                )
                prefMap?.get(fileName)
            }


        } catch (e: Exception) {
            Log.d(TAG, "getEncryptedSharedPreference Exception = $e")
            AnalyticsUtils.logEventNameForKibana(
                context,
                "Global Vault Credentials Read & Write Exception",
                e.message
            )
            return null
        }

    }

    /**
     * The value is encrypted with the GCM key before it is stored. If encrypt returns null,
     * putString receives null, which SharedPreferences treats as removing the key.
     */
    private fun addStringToSharedPreference(
        context: Context,
        spFileName: String,
        spKey: String,
        spValue: String
    ) {
        val editor = getSharedPref(context, spFileName)?.edit()
        editor?.putString(spKey, encrypt(context, spValue))
        editor?.apply()
        editor?.commit()
    }


    /**
     * Reads spKey from the current file and decrypts it with GCM. A missing key yields the ""
     * default, which decrypt turns into null, so the older file spFileNameOld is then read and
     * decrypted with the CBC key. An exception clears the current file and returns defaultValue.
     */
    private fun getStringFromSharedPreference(
        context: Context,
        spFileName: String,
        spKey: String,
        defaultValue: String,
        spFileNameOld: String
    ): String {
        try {
            var spValue: String? = getSharedPref(context, spFileName)?.getString(spKey, defaultValue)
                ?.run { decrypt(context, this) }

            if (spValue.isNullOrBlank()) {
                spValue = getSharedPref(context, spFileNameOld)?.getString(spKey, defaultValue)
                    ?.run { decryptData(context, this) }
            }

            // Every value found is written back, re-encrypted with a fresh IV, so a value read
            // from the older file moves into spFileName; the older file itself is not changed.
            spValue?.let {
                addStringToSharedPreference(context, spFileName, spKey, it)
            }
            return spValue?:defaultValue
        } catch (e: Exception) {
            clearSharedPref(context, spFileName)
            return defaultValue
        }
    }

    /**
     * Letters, digits, spaces, underscores and hyphens only; null or empty gives false, so
     * getUpiAnalyticsString leaves such names out.
     */
    private fun isAppNameInEnglish(appName: String?): Boolean {
        val regex = Regex("^[ a-zA-Z0-9_-]*\$")
        return appName.isNullOrEmpty().not() && appName?.matches(regex) == true
    }

    /**
     * Compares codes after lowercasing both sides, so "HDFC" and "hdfc" match; a null or empty
     * list gives false.
     */
    private fun isOfferAvailableForPaymentCode(
        paymentInfoList: ArrayList<PaymentOptionOfferinfo>?,
        bankCode: String
    ): Boolean {
        if (paymentInfoList.isNullOrEmpty()) return false

        paymentInfoList.forEach {
            if (bankCode.lowercase() == it.paymentCode.lowercase())
                return true
        }
        return false
    }

    /**
     * EMI counts as offered only when the selected offer is not no-cost EMI, and CARD only for a
     * new card. UPI_INTENT shares the UPI list and L1_OPTION shares the wallet list.
     */
    internal fun isOfferAvailableInPaymentType(paymentType: PaymentType, isNewCard: Boolean = true): Boolean {
        val offerInfo = InternalConfig.userSelectedOfferInfo
        return when (paymentType) {
            PaymentType.UPI_INTENT,
            PaymentType.UPI -> offerInfo?.upiOptionOfferInfoList.isNullOrEmpty().not()

            PaymentType.WALLET, PaymentType.L1_OPTION ->
                offerInfo?.walletOptionOfferInfoList.isNullOrEmpty().not()

            PaymentType.EMI -> offerInfo != null && offerInfo.emiOfferInfo != null &&
                    offerInfo.isNoCostEmi.not()

            PaymentType.CARD -> offerInfo?.cardsOfferInfo != null && isNewCard
            PaymentType.BNPL -> offerInfo?.bnplOptionOfferInfoList.isNullOrEmpty().not()
            PaymentType.NB -> offerInfo?.nbOptionOfferInfoList.isNullOrEmpty().not()
            else -> false
        }
    }

    private fun isOfferAvailableInList(
        list: ArrayList<PaymentOptionOfferinfo>?,
        bankCode: String
    ): Boolean {
        list?.forEach {
            if (bankCode == it.paymentCode) {
                return true
            }
        }
        return false
    }

    /**
     * On API 23 and above this builds a 256-bit AES key for CBC with PKCS7 padding under mAlias.
     * Below 23 it needs a non-null context and returns null without one. Any exception is logged
     * and gives null.
     */
    private fun createKeys(context: Context?): SecretKey? {

        try {
            val keyGenerator: KeyGenerator = KeyGenerator.getInstance(
                ENCRYPTION_ALGORITHM, KEYSTORE_PROVIDER_ANDROID_KEYSTORE
            )
            val keyGenParameterSpec: AlgorithmParameterSpec
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (context == null)
                    return null
                else
                    keyGenParameterSpec = KeyPairGeneratorSpec.Builder(context)
                        .setAlias(mAlias)
                        .setKeySize(2048)
                        .build()
            } else {

                keyGenParameterSpec = KeyGenParameterSpec.Builder(
                    mAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setKeySize(256)
                    .build()
            }
            keyGenerator.init(keyGenParameterSpec)
            return keyGenerator.generateKey()

        } catch (e: Exception) {
            Log.d("Utils", "createKey:Exception" + e.localizedMessage)
            return null
        }

    }

    /**
     * Reuses the key stored under mAlias when present. A missing alias, an entry that is not a
     * secret key, or any keystore exception all lead to createKeys.
     */
    private fun getKeys(context: Context): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE)
            keyStore.load(null)

            if (keyStore.containsAlias(mAlias)) {
                val secretKeyEntry = keyStore.getEntry(mAlias, null) as? KeyStore.SecretKeyEntry
                val existingKey = secretKeyEntry?.secretKey

                if (existingKey != null) {
                    Log.i("Utils", "Using existing key")
                    existingKey
                } else {
                    Log.w("Utils", "Key entry exists but key is null, creating new key")
                    createKeys(context)
                }
            } else {
                Log.i("Utils", "Key doesn't exist, creating new key")
                createKeys(context)
            }
        } catch (e: Exception) {

            createKeys(context)
        }
    }

    /**
     * Get or create a secret key for encryption using GCM mode
     */
    private fun getSecretKey(context: Context): SecretKey? {
        // Returns the existing GCM key when the alias holds a secret-key entry; otherwise it
        // generates one and the keystore stores it under the alias.
        try {
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE)
            keyStore.load(null)
            if (keyStore.containsAlias(PAYU_ENCRYPTION_KEY_GCM)) {
                val entry = keyStore.getEntry(PAYU_ENCRYPTION_KEY_GCM, null) as? KeyStore.SecretKeyEntry
                if (entry != null) return entry.secretKey
            }
            val keyGenerator = KeyGenerator.getInstance(
                ENCRYPTION_ALGORITHM, KEYSTORE_PROVIDER_ANDROID_KEYSTORE
            )
            val purposes = KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            val builder = KeyGenParameterSpec.Builder(PAYU_ENCRYPTION_KEY_GCM, purposes)

            // setRandomizedEncryptionRequired(true) makes the keystore choose the IV itself, which
            // is why encrypt reads cipher.iv and stores it instead of passing one in.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(256)
            } else {
                // For SDK < 23, fall back to CBC mode
                Log.d("EncryptionUtils", "GCM mode requires API 23+, falling back to legacy encryption")
                return getKeys(context)
            }

            keyGenerator.init(builder.build())
            return keyGenerator.generateKey()
        } catch (e: Exception) {
            Log.d("EncryptionUtils", "Error getting secret key", e)
            return null
        }
    }

    /**
     * Encrypt data using AES/GCM/NoPadding
     * @param context Application context
     * @param data String to encrypt
     * @return Base64 encoded encrypted data with IV prepended
     */
    private fun encrypt(context: Context, data: String): String? {
        // With a 5-byte UTF-8 input, the stored value is 12 IV bytes plus 5 ciphertext bytes plus
        // a 16-byte tag, 33 bytes in all, Base64 encoded with NO_WRAP so no line breaks are added.
        try {
            val secretKey = getSecretKey(context)
            if (secretKey != null) {
                val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
                // No parameter spec is given, so the cipher generates a new IV on each call and
                // the same input encrypts to different output each time.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                val iv = cipher.iv
                val encryptedData = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
                val combined = ByteArray(iv.size + encryptedData.size)
                System.arraycopy(iv, 0, combined, 0, iv.size)
                System.arraycopy(encryptedData, 0, combined, iv.size, encryptedData.size)
                return Base64.encodeToString(combined, Base64.NO_WRAP)
            } else {
                Log.e("EncryptionUtils", "Failed to get secret key")
                return null
            }
        } catch (e: Exception) {
            Log.e("EncryptionUtils", "Encryption error", e)
            return null
        }
    }

    /**
     * Decrypt data using AES/GCM/NoPadding
     * @param context Application context
     * @param encryptedData Base64 encoded encrypted data with IV prepended
     * @return Decrypted string or null if decryption fails
     */
    private fun decrypt(context: Context, encryptedData: String): String? {
        // This is the path a missing preference takes, because getStringFromSharedPreference
        // passes the "" default here; a blank input returns null without touching the keystore.
        if (encryptedData.isBlank()) {
            Log.d("EncryptionUtils", "Empty encrypted data")
            return null
        }
        Log.d("EncryptionUtils", "encrypted data $encryptedData")
        try {
            val secretKey = getSecretKey(context)
            if (secretKey != null) {
                val combined = Base64.decode(encryptedData, Base64.NO_WRAP)

                // Must hold more than the IV and the authentication tag
                if (combined.size <= GCM_IV_LENGTH + GCM_TAG_LENGTH / 8) {
                    Log.d("EncryptionUtils", "Invalid encrypted data format: too short")
                    return null
                }

                // Extract IV (first GCM_IV_LENGTH bytes)
                val iv = combined.copyOfRange(0, GCM_IV_LENGTH)
                val encrypted = combined.copyOfRange(GCM_IV_LENGTH, combined.size)

                // Initialize cipher for decryption
                val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
                // If the data or key does not match, doFinal fails the tag check and throws; the
                // catch below turns that into null, which sends the caller to the older file.
                val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
                cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)
                val original = cipher.doFinal(encrypted)

                return String(original, Charsets.UTF_8)
            } else {
                Log.d("EncryptionUtils", "Failed to get secret key for decryption")
                return null
            }
        } catch (e: Exception) {
            Log.e("EncryptionUtils", "Decryption error: ${e.message}", e)
            return null
        }
    }

    /**
     * Reads values written to the older files: Base64 with DEFAULT flags after newlines are
     * removed, with the IV at the front. A missing key returns null, and input shorter than one
     * block makes copyOfRange throw, which is caught and also gives null.
     */
    private fun decryptData(context: Context, encryptedData: String): String? {
        return try {
            // Get key
            val key = getKeys(context) ?: return null

            val encryptedDataNew = encryptedData.replace("\n", "")
            val encryptedByteArray = Base64.decode(encryptedDataNew, Base64.DEFAULT)

            // The IV is stored in front of the encrypted bytes and is one cipher block long
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION1 + CIPHER_TRANSFORMATION2 + CIPHER_TRANSFORMATION3)

            // Get the IV from the encrypted data
            val iv = encryptedByteArray.copyOfRange(0, cipher.blockSize)
            // For AES the block size is 16, so bytes 0 to 15 form the IV and the rest is the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            val encryptedDataWithoutIV =
                encryptedByteArray.copyOfRange(cipher.blockSize, encryptedByteArray.size)
            val result = cipher.doFinal(encryptedDataWithoutIV)
            String(result, Charsets.UTF_8)
        } catch (e: java.lang.Exception) {
            Log.d("Utils", "decrypt:Exception" + e.localizedMessage)
            null
        }
    }


    /**
     * Falls back to a 32-character random hex id when ANDROID_ID is null or empty, and stores
     * whichever it used so later getAndroidId calls return the same value.
     */
    private fun saveAndGetAndroidId(context: Context) : String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        val value = if (id.isNullOrEmpty()) generateUUID() else id
        addStringToSharedPreference(context, "android_id_pref_file", "android_id", value)
        return value
    }

    /**
     * Null and any unlisted scheme, UNKNOWN included, get the generic card placeholder.
     */
    fun getCardIconId(cardScheme: CardScheme?): Int {
        return when (cardScheme) {
            CardScheme.MAST -> R.drawable.payu_master_card
            CardScheme.VISA -> R.drawable.payu_visa
            CardScheme.AMEX -> R.drawable.payu_amex
            CardScheme.MAES, CardScheme.SMAE -> R.drawable.payu_maestro
            CardScheme.RUPAY, CardScheme.RUPAYCC -> R.drawable.payu_rupay
            CardScheme.JCB -> R.drawable.payu_jcb
            CardScheme.DINR -> R.drawable.payu_dinersclub
            CardScheme.SODEXO -> R.drawable.payu_sodexo
            else -> R.drawable.payu_cards_placeholder
        }
    }

    // add 3 to it for 3 spaces
    fun getCardInputMaxLength(cardScheme: CardScheme?): Int {
        // 16 digits in groups of four need 3 spaces, giving 19; AMEX and DINR use 17, which fits
        // 15 digits in three groups with 2 spaces; any other scheme allows 23, that is 19 digits
        // plus 4 spaces.
        return when (cardScheme) {
            CardScheme.MAST, CardScheme.RUPAY, CardScheme.RUPAYCC,
            CardScheme.JCB, CardScheme.DISCOVER -> 19

            CardScheme.AMEX, CardScheme.DINR -> 17
            else -> 23
        }
    }

    /**
     * Loads the class through the class loader of this object; a null or empty name, or a loader
     * exception, gives false.
     */
    fun isSdkAvailable(className: String?): Boolean {
        if (className.isNullOrEmpty())
            return false

        try {
            Utils::class.java.classLoader?.loadClass(className)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Schemes not listed, null included, accept any length from 13 to 19, the same range as VISA.
     */
    fun isValidCardLength(cardScheme: CardScheme?, length: Int): Boolean {
        return when (cardScheme) {
            CardScheme.MAST, CardScheme.RUPAY, CardScheme.RUPAYCC,
            CardScheme.JCB, CardScheme.SODEXO, CardScheme.DISCOVER -> length == 16

            CardScheme.VISA, CardScheme.MAES, CardScheme.SMAE -> length in 13..19
            CardScheme.AMEX -> length == 15
            CardScheme.DINR -> length == 14
            else -> length in 13..19
        }
    }

    fun isCvvLessCard(cardScheme: CardScheme?): Boolean {
        return cardScheme == CardScheme.SMAE
    }

    fun getCvvInputLength(cardScheme: CardScheme?): Int {
        return if (cardScheme == CardScheme.AMEX) 4 else 3
    }

    /**
     * With no known scheme a length of 0, 3 or 4 passes, so an empty CVV is accepted; a known
     * scheme needs exactly 4 for AMEX and 3 for the rest, including SMAE.
     */
    fun isValidCvvLength(scheme: CardScheme?, length: Int): Boolean {
        if (scheme == null || scheme == CardScheme.UNKNOWN)
            return intArrayOf(0, 3, 4).contains(length)
        return length == if (scheme == CardScheme.AMEX) 4 else 3
    }

    fun isValidNumberFormat(number: String): Boolean {
        return number.isNotEmpty() && number.matches(
            Regex(NUMBER_REGEX)
        )
    }

    /**
     * The digits check runs first, so letters fail even at a valid length; "" passes only when the
     * scheme is null or UNKNOWN.
     */
    fun isValidCvv(number: String, scheme: CardScheme?): Boolean {
        return isValidNumberFormat(number) && isValidCvvLength(scheme = scheme, length = number.length)
    }

    /**
     * Parsing "MM/yy" gives midnight on the first day of that month, so a card expiring this month
     * is not after now; the string comparison with the current month keeps it valid. Any earlier
     * month fails.
     */
    fun isValidExpiry(date: String): Boolean {
        return if (date.matches(Regex(CARD_EXPIRE_REGEX))) {
            val formatter = SimpleDateFormat("MM/yy", Locale.getDefault())
            val expiry = formatter.parse(date)
            val now = Calendar.getInstance().time
            val currentDate = formatter.format(now)
            (expiry.after(now) || currentDate == date)
        } else false
    }

    fun isAmexCard(cardNumber: String): Boolean {
        return cardNumber.matches(Regex(AMEX_CARD_REGEX))
    }

    fun isValidNameOnCard(nameOnCard: String): Boolean {
        return if (nameOnCard.isEmpty()) false else nameOnCard.matches(
            Regex(NAME_ON_CARD_REGEX)
        )
    }

    /**
     * Expands a two-digit year with "yy" parsing, which places it within 80 years before to 20
     * years after the current time, and prints it with four digits; text that cannot be parsed
     * gives "00".
     */
    fun getExpiryYear(currentDate: String): String {
        return try {
            val formatter = SimpleDateFormat("yy", Locale.getDefault())
            val date = formatter.parse(currentDate)
            val shortDate = SimpleDateFormat("yyyy", Locale.getDefault())
            shortDate.format(date)
        } catch (exception: ParseException) {
            "00"
        }
    }

    /**
     * Doubles every second digit from the right and adds the digits of each product, so a doubled
     * 8 gives 16, which adds 1 + 6 = 7. The number is valid when the total is a multiple of 10. An
     * empty string sums to 0 and returns true; a non-digit character throws NumberFormatException
     * from toInt.
     */
    fun luhn(cardNumber: String): Boolean {
        var nDigits = cardNumber.length
        var nSum = 0
        var isSecond = false
        var i = nDigits - 1
        while (i >= 0) {
            var d = cardNumber.substring(i, i + 1).toInt()
            if (isSecond) d *= 2
            // We add two digits to handle
            // cases that make two digits after doubling
            nSum += d / 10
            nSum += d % 10
            isSecond = !isSecond
            i--
        }
        return nSum % 10 == 0
    }

    /**
     * Returns the optionDetail of the last mode with this type, which may itself be null; null
     * also when no mode matches.
     */
    fun getPaymentOptionList(
        paymentModesList: ArrayList<PaymentMode>,
        paymentType: PaymentType
    ): ArrayList<PaymentOption>? {
        var paymentOptionList: ArrayList<PaymentOption>? = null
        for (paymentMode in paymentModesList) {
            if (paymentMode.type == paymentType)
                paymentOptionList = paymentMode.optionDetail
        }

        return paymentOptionList
    }

    /**
     * Always returns a list, which is empty when no SODEXO mode is present.
     */
    fun getSodexoPaymentOptionList(paymentModesList: ArrayList<PaymentMode>): ArrayList<PaymentMode>? {
        val options: ArrayList<PaymentMode> = arrayListOf()
        for (paymentMode in paymentModesList) {
            if (paymentMode.type == PaymentType.SODEXO)
                options.add(paymentMode)
        }
        return options
    }


    fun getCardPaymentOptionList(paymentModesList: ArrayList<PaymentMode>): ArrayList<PaymentMode> {
        val options: ArrayList<PaymentMode> = arrayListOf()

        for (paymentMode in paymentModesList) {
            if (paymentMode.type == PaymentType.CARD) {
                options.add(paymentMode)
            }
        }
        return options
    }


    /**
     * Returns the first option of the first mode that has this type and a non-empty optionDetail.
     */
    fun getPaymentOptionFromModeList(
        paymentModesList: ArrayList<PaymentMode>,
        paymentType: PaymentType
    ): PaymentOption? {
        for (paymentMode in paymentModesList) {
            if (paymentMode.type == paymentType && !paymentMode.optionDetail.isNullOrEmpty())
                return paymentMode.optionDetail?.get(0)
        }
        return null
    }

    /**
     * Each match replaces the list with a new one that holds only that mode, so the result has at
     * most one element, the last match; null when the input is null, empty or has no match.
     */
    fun getSavedOptionsList(
        paymentModesList: ArrayList<PaymentMode>?,
        paymentType: PaymentType
    ): ArrayList<PaymentMode>? {
        if (paymentModesList.isNullOrEmpty()) return null

        var savedOptionsList: ArrayList<PaymentMode>? = null
        for (paymentMode in paymentModesList) {
            if (paymentMode.type == paymentType) {
                savedOptionsList = arrayListOf()
                savedOptionsList.add(paymentMode)
            }
        }
        return savedOptionsList
    }

    /**
     * With no scheme the number is returned unformatted. AMEX is split 4-6-rest, so
     * "123456789012345" becomes "1234 567890 12345". Other schemes get a space after every fourth
     * character unless it is the last, so "1234567812345678" becomes "1234 5678 1234 5678".
     */
    fun getFormattedString(cardNumber: String?, cardScheme: CardScheme?): String? {
        return when (cardScheme) {
            null -> cardNumber
            CardScheme.AMEX -> "${cardNumber?.substring(0, 4)} ${cardNumber?.substring(4, 10)} ${
                cardNumber?.substring(
                    10
                )
            }"
            else -> cardNumber?.replace("....(?!\$)".toRegex(), "$0 ")
        }
    }

    fun getPaymentModel(paymentOption: PaymentOption, paymentFlowState: PaymentFlowState?): PaymentModel {

        return PaymentModel().also {
            it.paymentOption = paymentOption
            it.paymentFlowState = paymentFlowState
        }
    }

    /**
     * The value is returned untyped. Callers cast it, so a value of the wrong type is not caught
     * here but throws ClassCastException where the caller uses it.
     */
    internal fun getValueFromPaymentOption(
        key: String,
        map: HashMap<*, *>?
    ): Any? {
        // A missing key and a key mapped to null both give null, so callers cannot tell the two
        // apart.
        return (if (map == null || !map.containsKey(key) || map[key] == null)
            null
        else map[key])
    }

    /**
     * Both values go into the same file under separate keys, and each is encrypted on its own with
     * a fresh IV.
     */
    fun storeGlobalVaultUserToken(
        context: Context,
        userTokenGlobalVault: String,
        vaultVerifiedPhoneNumber: String
    ) {

        addStringToSharedPreference(context, "userTokenPrefFile", "userToken", userTokenGlobalVault)
        addStringToSharedPreference(context, "userTokenPrefFile", "mobileNumber", vaultVerifiedPhoneNumber)

    }

    /**
     * The older "userTokenPref" file is the fallback for both keys; a value that is absent in both
     * files comes back as "".
     */
    fun getGlobalVaultStoredUserToken(context: Context): Pair<String, String> {
        try {
            return Pair(
                getStringFromSharedPreference(context, "userTokenPrefFile", "userToken", "", "userTokenPref"),
                getStringFromSharedPreference(context, "userTokenPrefFile", "mobileNumber", "", "userTokenPref"),
            )
        } catch (e: Exception) {
            clearSharedPref(context, "userTokenPrefFile")
            return Pair("", "")
        }
    }

    /**
     * The in-memory flag is set before the write, so it changes even when storage fails; the value
     * is stored as the text "true" or "false".
     */
    fun storeUserConsent(context: Context, userConsent: Boolean) {
        InternalConfig.userConsentAvailableForPersonalisedOffers = userConsent
        addStringToSharedPreference(context, "userTokenPrefFile", "userConsent", userConsent.toString())
    }

    fun getUserConsent(context: Context): Boolean? {
        return try {
            // Null means the user was never asked; toBoolean returns true only for "true" in any
            // case, so other stored text reads as false.
            val consent = getStringFromSharedPreference(context, "userTokenPrefFile", "userConsent", "", "userTokenPref")
            if (consent.isNotEmpty()) consent.toBoolean() else null
        } catch (e: Exception) {
            clearSharedPref(context, "userTokenPrefFile")
            null
        }
    }

    /**
     * getSharedPref reopens the file and puts it back in prefMap while clearing, so the entry is
     * removed afterwards to make the next access load the file again.
     */
    fun clearSharedPref(context: Context, prefKey: String) {
        getSharedPref(context, prefKey)?.edit()?.clear()?.apply()
        if (prefMap?.containsKey(prefKey) == true) {
            prefMap?.remove(prefKey)
        }
    }

    fun storeGaidToken(context: Context, gaidToken: String) {

        addStringToSharedPreference(context, "gaidTokenPrefFile", "gaid", gaidToken)

    }

    /**
     * Returns "" when no token is stored in either the current or the older file.
     */
    fun getGaidToken(context: Context): String? {
        return try {
            getStringFromSharedPreference(context, "gaidTokenPrefFile", "gaid", "", "gaidTokenPref")
        } catch (e: Exception) {
            clearSharedPref(context, "gaidTokenPref")
            null
        }
    }

    /**
     * CC, DC and NB map to full names, and wallet, cash and cashcard all map to "WALLET", ignoring
     * case. EMI, UPI, UPI_INTENT and BNPL come back uppercased; any other category is returned
     * unchanged in its original case, and null stays null.
     */
    fun getCategoryForOffer(category: String?): String? {
        val upperCats = category?.uppercase()
        var mappedCat = category
        when {
            upperCats == "CC" -> mappedCat = "CREDITCARD"
            upperCats == "DC" -> mappedCat = "DEBITCARD"
            upperCats == "NB" -> mappedCat = "NETBANKING"
            upperCats == "Wallet".uppercase()
                    || upperCats == "CASH"
                    || upperCats == "CASHCARD" -> mappedCat = "Wallet".uppercase()
            upperCats in setOf("EMI", "UPI", "UPI_INTENT", "BNPL") -> mappedCat = category?.uppercase()
        }
        return mappedCat
    }

    /**
     * Truncates toward zero, so 1999 ms gives "1"; a currentTime earlier than apiCalledTime gives
     * a negative count.
     */
    fun getTimeDifferenceInSeconds(apiCalledTime: Long, currentTime: Long): String {
        val timeDiffInMillis = currentTime - apiCalledTime
        return TimeUnit.MILLISECONDS.toSeconds(timeDiffInMillis).toString()
    }

    fun phoneNumberLabel(paymentType: PaymentType?): String {
        Log.d(TAG, "PaymentType =$paymentType")
        return when (paymentType) {
            PaymentType.BNPL -> "Mobile Number Registered"
            else -> "Phone Number"
        }
    }

    /**
     * Focus is cleared before hiding, using the view's window token, so the field does not keep a
     * cursor once the keyboard is gone.
     */
    fun hideKeyboard(view: View) {
        view.clearFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

    }

    /**
     * The view takes focus first because the input method shows the keyboard for the focused view;
     * SHOW_IMPLICIT leaves the system free not to show it.
     */
    fun displayKeyboard(view: View) {
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * A string resource means a message to show, -1 flags a wallet response with status false, and
     * null means there is nothing to report. UPI returns a message only on success; a null status
     * gives null for both UPI and WALLET.
     */
    @StringRes
    fun getEligibilityDetails(
        apiResponse: ApiResponse,
        paymentType: PaymentType?
    ): Int? {
        when (paymentType) {
            PaymentType.UPI -> {
                if (apiResponse.status == true) {
                    return R.string.payu_vpa_supported_text
                }
            }

            PaymentType.WALLET -> {
                if (apiResponse.status == false) {
                    return -1
                }
            }

            PaymentType.EMI -> {
                // A null or empty list, or a first entry that is not an EMIOption, is reported as
                // not eligible.
                val emiOption = apiResponse.paymentOptionList?.firstOrNull() as? EMIOption
                if (emiOption == null || !emiOption.isEligible) {
                    return R.string.payu_mobile_not_eligible_error
                }

            }

            PaymentType.BNPL -> {
                val emiOption = apiResponse.paymentOptionList?.get(0) as? BnplOption
                if (emiOption?.isEligible == false) {
                    return R.string.payu_mobile_not_eligible_error
                }
            }

            else -> {
            }
        }
        return null
    }

    /**
     * The codes that filterBankList treats as top banks; getBankNameByBankCode maps each pair of
     * adjacent codes to the same short name.
     */
    fun getTopBanks(): ArrayList<String> {
        return arrayListOf(
            "SBIB",
            "SBINENCC",
            "HDFB",
            "HDFCENCC",
            "ICIB",
            "ICICENCC",
            "AXIB",
            "UTIBENCC",
            "PNBB",
            "PUNBENCC",
            "162B",
            "KKBKENCC",
            "AIRNB",
            "AIRPENCC",
            "BBRB",
            "BARBENCC"
        )
    }

    /**
     * Codes not listed are returned unchanged, so callers can always show the result.
     */
    fun getBankNameByBankCode(bankCode: String): String {
        return when (bankCode) {
            "PUNBENCC" -> "PNB"
            "PNBB" -> "PNB"
            "HDFCENCC" -> "HDFC"
            "HDFB" -> "HDFC"
            "BARBENCC" -> "BOB"
            "BBRB" -> "BOB"
            "SBINENCC" -> "SBI"
            "SBIB" -> "SBI"
            "ICICENCC" -> "ICICI"
            "ICIB" -> "ICICI"
            "162B" -> "KOTAK"
            "KKBKENCC" -> "KOTAK"
            "AXIB" -> "AXIS"
            "UTIBENCC" -> "AXIS"
            "AIRNB" -> "AIRTEL"
            "AIRPENCC" -> "AIRTEL"
            else -> bankCode
        }
    }

    /**
     * True only when an offer is selected, this tenure carries an offer, and the selected offer is
     * not no-cost EMI.
     */
    fun isOffersInEmi(emiOption: EMIOption): Boolean {
        val offerInfo = InternalConfig.userSelectedOfferInfo
        return offerInfo != null && emiOption.isOfferAvailable && offerInfo.isNoCostEmi.not()
    }


    /**
     * Builds "Android/<sdk>/<manufacturer> <model>/Total: <n> MB/Free: <n> MB/", then the app name
     * when it passes isAppNameInEnglish, then the app version name, with no trailing slash.
     */
    fun getUpiAnalyticsString(context: Context): String {
        val totalMemoryInfo = AnalyticsUtils.getTotalMemoryInfo(context)
        val availableMemoryInfo = AnalyticsUtils.getAvailableMemoryInfo(context)
        var deviceName: String =
            android.os.Build.MANUFACTURER + ' ' + android.os.Build.MODEL + "/"
        val androidVersion = "Android/" + Build.VERSION.SDK_INT + '/'
        deviceName = androidVersion + deviceName
        deviceName += "Total: $totalMemoryInfo MB/"
        deviceName += "Free: $availableMemoryInfo MB/"
        if (isAppNameInEnglish(context.getString(R.string.app_name)))
            deviceName += "MerchantAppName: " + context.getString(R.string.app_name) + "/"
        deviceName += getAppVersion(context)
        return deviceName
    }

    /**
     * Any lookup failure gives ""; a successful lookup may still return a null versionName.
     */
    internal fun getAppVersion(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName

        } catch (e: Exception) {
            ""
        }
    }

    /**
     * A fixed list of five app names, ordered from highest to lowest priority.
     */
    internal fun upiTopAppsDescending(): List<String> {
        val topApps = arrayListOf<String>()
        topApps.add("CRED")
        topApps.add("Amazon")
        topApps.add("PhonePe")
        topApps.add("Paytm")
        topApps.add("GPay")

        return topApps
    }

    /**
     * Takes at most the first three apps from the list and appends an "Others" UPI option.
     * */
    fun prepareTopUpiAppList(intentUpiAppList: ArrayList<PaymentOption>?): ArrayList<PaymentOption> {
        val upiApps = arrayListOf<PaymentOption>()
        val topApps = arrayListOf<PaymentOption>()


        intentUpiAppList?.forEach {
            if (topApps.size < 3)
                topApps.add(it)
        }
        // The "Others" UPI entry is always added, even for a null or empty input, so the result
        // holds one to four options.
        val otherApp = PaymentOption()
        otherApp.bankName = "Others"
        otherApp.paymentType = PaymentType.UPI

        topApps.add(otherApp)
        upiApps.addAll(topApps)

        return upiApps
    }

    /**
     * The stored list is passed through the NB offer filter, and an empty list replaces a null
     * result.
     */
    internal fun getTopBankList(): ArrayList<PaymentOption> {
        return OfferFilterManager.filterPaymentOption(PaymentType.NB, topBankList) ?: arrayListOf()
    }

    internal fun getOtherBanksList(): ArrayList<PaymentOption> {
        return OfferFilterManager.filterPaymentOption(PaymentType.NB, otherBanksList)
            ?: arrayListOf()
    }

    internal fun getUpiIntentList(): ArrayList<PaymentOption> {
        return OfferFilterManager.filterPaymentOption(PaymentType.UPI, upiIntentList)
            ?: arrayListOf()
    }

    /**
     * Clears both lists, then walks the input in order: an option whose bankCode is a top bank
     * goes to topBankList until it holds six, and every other option, including extra top banks
     * and options with no bankCode, goes to otherBanksList.
     */
    internal fun filterBankList(banksFilteredList: ArrayList<PaymentOption>) {

        otherBanksList.clear()
        topBankList.clear()

        banksFilteredList.forEach { paymentOption ->
            val topBanks = getTopBanks()
            val hashMap = paymentOption.otherParams
            val bankName = (hashMap as? HashMap<*, *>)?.get("bankCode")

            if (topBanks.contains(bankName) && topBankList.size != 6) {
                topBankList.add(paymentOption)
            } else {
                otherBanksList.add(paymentOption)
            }
        }
    }


    /**
     * Same test as getSIParams() != null: true whenever the current payment params carry SI
     * params.
     */
    internal fun isSiTxn(): Boolean {
        val payUParam = SdkUiInitializer.apiLayer?.payUPaymentParams
        return payUParam?.payUSIParams != null
    }

    /**
     * Copies each non-synthetic field declared on the params class into the Builder field of the
     * same name by reflection. Fields inherited from a superclass are not visited, and the copy is
     * shallow, so nested objects are shared with the original. Access errors are logged and the
     * field is skipped.
     */
    internal fun clonePayUPaymentParams(params: PayUPaymentParams): PayUPaymentParams.Builder {
        val paymentParam = PayUPaymentParams.Builder()
        val clsParams: Class<*> = paymentParam.javaClass
        val psP = params.javaClass
        val fieldsP = psP.declaredFields
        for (field in fieldsP) {
            if (!field.isSynthetic) {
                try {
                    field.isAccessible = true
                    val obj: Any? = field[params]
                    val fieldPDChild = clsParams.getDeclaredField(field.name)
                    fieldPDChild.isAccessible = true
                    fieldPDChild[paymentParam] = obj
                    field.isAccessible = false
                    fieldPDChild.isAccessible = false
                } catch (iae: IllegalArgumentException) {
                    Log.d("${javaClass.simpleName}", "IllegalArgumentEx $iae")
                } catch (e: IllegalAccessException) {
                    Log.d("${javaClass.simpleName}", "IllegalAccessEx $e")
                }
            }
        }
        return paymentParam
    }

    fun splitCardNumber(cardNumber: String): String {

        // Groups of four from the left with any remainder last, so "1234567812" becomes "1234 5678
        // 12".
        return cardNumber.chunked(4).joinToString(" ")
    }

    fun getWizRocketID(): Triple<String, String, String> {
        return Triple("ACCOUNT_ID_PART_1", "ACCOUNT_ID_PART_2", "ACCOUNT_ID_PART_3")
    }

    fun getWizRocketPass(): Triple<String, String, String> {
        return Triple("PASSCODE_PART_1", "PASSCODE_PART_2", "PASSCODE_PART_3")
    }

    /**
     * An empty number gives ""; otherwise the resource receives the last four characters as its
     * argument.
     */
    internal fun getMaskedAccountNoForTpv(@StringRes resId: Int, context: Context, accountNumber: String): String {
        return if (accountNumber.isEmpty()) "" else context.getString(resId, getLastFourDigitFromAccount(accountNumber))
    }

    internal fun getLastFourDigitFromAccount(accountNumber: String): String {
        // Inputs shorter than four characters are returned whole by takeLast.
        val lastDigit = accountNumber.takeLast(4)
        return if (lastDigit.isEmpty()) accountNumber else lastDigit
    }

    /**
     * Removes every rupee sign in the string, not only a leading one, and leaves a following
     * space, so "₹ 100" becomes " 100".
     */
    internal fun String.removeRupeeSymbolFromPrefix() =
        replace("₹", "")


    fun getBankCodeFromMap(map: HashMap<*, *>): String {
        return map["bankCode"] as? String ?: ""
    }

    /**
     * Accepts exactly four or six characters of any kind, so "12a4" passes; only the length is
     * checked.
     */
    internal fun isValidMPin(mPin: String): Boolean {
        return mPin.matches(Regex("^.{4}\$|^.{6}\$"))
    }

    /**
     * An empty number gives ""; otherwise the resource receives the last two characters.
     */
    internal fun getMaskedMobileNumber(context: Context, mobileNumber: String): String {
        return if (mobileNumber.isEmpty()) "" else context.getString(R.string.payu_masked_mobile_string, getLastTwoDigitFromNumber(mobileNumber))
    }

    internal fun getLastTwoDigitFromNumber(mobileNumber: String): String {
        val lastDigit = mobileNumber.takeLast(2)
        return if (lastDigit.isEmpty()) mobileNumber else lastDigit
    }

    /**
     * Adds the symbol and a space, so "100" becomes "₹ 100"; null stays null.
     */
    internal fun String?.addRupeeSymbolInPrefix() = if (this != null) "₹ $this" else null

    /**
     * Any text that does not parse as a double, "" included, gives 0.0.
     */
    internal fun String.toDoubleOrZero(): Double {
        return try {
            toDouble()
        } catch (e: NumberFormatException) {
            0.0
        }
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma, unlike
     * getFormattedAmountValue, which fixes Locale.US.
     */
    internal fun Double.toStringFormatted(): String {
        return String.format("%.2f", this)
    }

    /**
     * A blank stored id creates and saves a new one, so later calls return the same id until the
     * preference file is cleared.
     */
    fun getAndroidId(context: Context): String {
        val id = getStringFromSharedPreference(context, "android_id_pref_file", "android_id", "", "android_id_pref")
        return if (id.isBlank()) saveAndGetAndroidId(context) else id
    }

    /**
     * A random UUID with its hyphens removed, giving 32 hex characters.
     */
    fun generateUUID(): String {
        return UUID.randomUUID().toString().replace("-","")
    }

    /**
     * True when either the flat or the percentage additional charges are non-empty; the percentage
     * value is checked only when the flat one is empty.
     */
    fun isAdditionalChargePassedByMerchant(): Boolean {
        val additionalCharges = SdkUiInitializer.apiLayer?.payUPaymentParams?.additionalCharges
        return if (additionalCharges.isNullOrEmpty()){
            val percentageAdditionalCharges = SdkUiInitializer.apiLayer?.payUPaymentParams?.percentageAdditionalCharges
            if (percentageAdditionalCharges.isNullOrEmpty()) false else true
        }else {
            true
        }
    }

    /**
     * The payment type is lowercased before the lookup; a null type or a null set of enabled modes
     * gives false.
     */
    fun isPricingLiveModeEnabled(cfPaymentType: String?): Boolean {
        return InternalConfig.pricingEnabledModes?.contains(cfPaymentType?.lowercase()) == true
    }

    /**
     * Whole amounts print with no decimals, and anything else prints with exactly two, rounded
     * HALF_UP, using en-IN grouping. 7 gives "7", 2.5 gives "2.50", and 1.001 gives "1.00",
     * because its stripped scale of 3 asks for decimals before rounding removes the extra digit.
     */
    fun formatInr(amount: BigDecimal): String {
        val decimals = if (amount.stripTrailingZeros().scale() <= 0) 0 else 2
        val df = NumberFormat.getNumberInstance(Locale("en", "IN")) as DecimalFormat
        df.minimumFractionDigits = decimals
        df.maximumFractionDigits = 2
        df.isGroupingUsed = true
        df.roundingMode = RoundingMode.HALF_UP
        return df.format(amount)
    }

    fun formatInr(amount: Double): String {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes the decimal 0.1 rather
        // than its exact binary expansion.
        return formatInr(BigDecimal.valueOf(amount))
    }

    /**
     * A null amount is formatted as 0, giving "0".
     */
    fun Double?.formatInr(): String {
        return this.let { formatInr(BigDecimal.valueOf(it ?: 0.0)) }
    }

}
