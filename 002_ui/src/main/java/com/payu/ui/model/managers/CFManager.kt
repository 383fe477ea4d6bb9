/*
 * Caches convenience-fee (CF) data for payment modes, keyed by ibibo code, in four maps: plain or
 * SI transactions, each with and without a selected offer. Whether
 * `InternalConfig.userSelectedOfferInfo` is set decides which pair of maps every write and read
 * uses. Offer entries keep the offer key they were stored under, so reads only return them while
 * that same offer is still selected. The remaining helpers add up base fee and tax from a fee
 * combination and turn a category or payment option into the mode name used for these lookups.
 */
package com.payu.ui.model.managers

import com.payu.base.models.FeeCombinations
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.SdkUiInitializer
import java.util.Locale

object CFManager {

    /**
     * Values are nullable, so a code can be present with a null combination. `checkIfCFPresent`
     * treats such a code as present for non-SI lookups.
     */
    private var cfMap : HashMap<String, FeeCombinations?> = HashMap()
    private var cfMapForSI : HashMap<String, FeeCombinations?> = HashMap()
    /**
     * Each value pairs the offer key in effect when it was stored with the fee combination for
     * that code.
     */
    private var offerCFMap : HashMap<String, Pair<String?,FeeCombinations?>> = HashMap()
    private var offerCFMapForSI: HashMap<String, Pair<String?,FeeCombinations?>> = HashMap()

    /**
     * Clears every cached map, both the plain ones and the offer ones.
     */
    fun invalidateCFData() {
        cfMap.clear()
        cfMapForSI.clear()
        clearOfferCFData()
    }

    fun clearOfferCFData() {
        offerCFMap.clear()
        offerCFMapForSI.clear()
    }

    /**
     * Picks the target map from the offer selection at call time, so data added before an offer is
     * chosen is not seen by offer-mode reads. A code added again replaces its earlier entry. A
     * selected offer whose key is null is stored as "".
     */
    fun addCFData(ibiboCode : String, feeCombinations: FeeCombinations?, isSITxn: Boolean = false) {
        if(InternalConfig.userSelectedOfferInfo == null) {
            if (!isSITxn) {
                cfMap[ibiboCode] = feeCombinations
            } else {
                cfMapForSI[ibiboCode] = feeCombinations
            }
        } else {
            if(!isSITxn) {
                val offerKey = InternalConfig.userSelectedOfferInfo?.offerKey ?: ""
                offerCFMap[ibiboCode] = Pair(offerKey,feeCombinations)
            } else {
                val offerKey = InternalConfig.userSelectedOfferInfo?.offerKey ?: ""
                offerCFMapForSI[ibiboCode] = Pair(offerKey, feeCombinations)
            }
        }
    }

    /**
     * Routes like `addCFData`, except that a null `isSITxn` counts as non-SI. Returns null for
     * unknown codes, and for offer entries whose stored key differs from the current one.
     */
    fun getCFData(
        ibiboCode: String,
        isSITxn: Boolean? = false,
    ): FeeCombinations? {
        var feeCombinations : FeeCombinations? = null

        if(InternalConfig.userSelectedOfferInfo != null) {
            feeCombinations = if (isSITxn == true) {
                getOfferCFForSI(InternalConfig.userSelectedOfferInfo?.offerKey, ibiboCode)
            } else {
                getOfferCF(InternalConfig.userSelectedOfferInfo?.offerKey, ibiboCode)
            }
        } else {
            if (isSITxn != false && isSITxn != null) {
                feeCombinations = cfMapForSI[ibiboCode]
            } else {
                feeCombinations = cfMap[ibiboCode]
            }
        }
        return feeCombinations
    }

    /**
     * Looks up the combination the same way as `getCFData`, then adds up its charges. For example,
     * base fees 10.0 and 5.0 with taxes 1.8 and 0.9 give Pair(15.0, 2.7). An empty charge list
     * gives (0.0, 0.0). A missing combination or a null charge list gives null.
     */
    fun getCFandTaxAmount(
        ibiboCode: String,
        isSITxn: Boolean? = null
    ): Pair<Double, Double>? {
        var totalCF: Double = 0.0
        var totalCFTax : Double = 0.0
        var feeCombinations: FeeCombinations? = null
        if(InternalConfig.userSelectedOfferInfo != null) {
            feeCombinations = if (isSITxn == true) {
                getOfferCFForSI(InternalConfig.userSelectedOfferInfo?.offerKey, ibiboCode)
            } else {
                getOfferCF(InternalConfig.userSelectedOfferInfo?.offerKey, ibiboCode)
            }
        } else {
            if (isSITxn != false && isSITxn != null) {
                feeCombinations = cfMapForSI[ibiboCode]
            } else {
                feeCombinations = cfMap[ibiboCode]
            }
        }
        feeCombinations?.convenienceFeeCharges?.let {
            for (charges in it) {
                totalCFTax += charges.taxAmount
                totalCF += charges.baseFee
            }
            return Pair(totalCF, totalCFTax)
        }
        return null
    }

    /**
     * Returns the looked-up combination only when its `convenienceFeeCharges` list is non-null,
     * otherwise null.
     */
    fun getConvFeeComb(ibiboCode: String, isSITxn: Boolean? = null): FeeCombinations? {
        var totalCF: Double = 0.0
        var totalCFTax : Double = 0.0
        var feeCombinations: FeeCombinations? = null
        if(InternalConfig.userSelectedOfferInfo != null) {
            feeCombinations = if (isSITxn == true) {
                getOfferCFForSI(InternalConfig.userSelectedOfferInfo?.offerKey, ibiboCode)
            } else {
                getOfferCF(InternalConfig.userSelectedOfferInfo?.offerKey, ibiboCode)
            }
        } else {
            if (isSITxn != false && isSITxn != null) {
                feeCombinations = cfMapForSI[ibiboCode]
            } else {
                feeCombinations = cfMap[ibiboCode]
            }
        }
        feeCombinations?.convenienceFeeCharges?.let {
            for (charges in it) {
                totalCFTax += charges.taxAmount
                totalCF += charges.baseFee
            }
            return feeCombinations
        }
        return null
    }

    /**
     * Does the same summing as `getCFandTaxAmount`, but on a combination the caller already has.
     */
    fun getCFandTaxAmountFromFeeComb(feeCombinations: FeeCombinations?): Pair<Double, Double>? {
        var totalCF: Double = 0.0
        var totalCFTax : Double = 0.0
        feeCombinations?.convenienceFeeCharges?.let {
            for (charges in it) {
                totalCFTax += charges.taxAmount
                totalCF += charges.baseFee
            }
            return Pair(totalCF, totalCFTax)
        }
        return null
    }

    /**
     * In offer mode, presence means the lookup returned a non-null combination. Without an offer,
     * an SI code needs keys in both `cfMapForSI` and `cfMap`. A non-SI code only needs its key in
     * `cfMap`, even if the value stored there is null.
     */
    fun checkIfCFPresent(ibiboCode : String, isSITxn: Boolean? = false) : Boolean {
        if(InternalConfig.userSelectedOfferInfo != null) {
            val offerFee = if (isSITxn == true) {
                getOfferCFForSI(InternalConfig.userSelectedOfferInfo?.offerKey, ibiboCode)
            } else {
                getOfferCF(InternalConfig.userSelectedOfferInfo?.offerKey, ibiboCode)
            }
            if(offerFee == null) {
                return false
            }
        } else {
            if (isSITxn != false && isSITxn != null) {
                when {
                    !cfMapForSI.containsKey(ibiboCode) ||
                            !cfMap.containsKey(ibiboCode) -> {
                        return false
                    }
                }
            } else {
                if(!cfMap.containsKey(ibiboCode)) {
                     return false
                }
            }
        }
        return true
    }
    /**
     * Maps a category to its CF mode name, ignoring case everywhere except the ENACH check. With
     * SI params set, exactly "NB" gives "ENACH". "nb" gives "NETBANKING", and "wallet", "cash" or
     * "cashcard" give "CASHCARD". "upi_intent" gives "UPI", while "upi", "emi" and "bnpl" are just
     * uppercased. Any other category, including null, comes back unchanged.
     */
    fun getModeForCF(category: String?): String? {
        val payuSIParams = SdkUiInitializer.getApiLayer()?.payUPaymentParams
        var mode = category
        if ( payuSIParams?.payUSIParams != null && category == PaymentType.NB.name) {
            mode = "ENACH"
        } else if (category?.uppercase(Locale.ROOT) == "NB") {
            mode = "NETBANKING"
        } else if (category?.uppercase(Locale.ROOT) == "Wallet".uppercase(Locale.ROOT)) {
            mode = "CASHCARD".uppercase(Locale.ROOT)
        } else if (category?.uppercase(Locale.ROOT) == "UPI") {
            mode = mode?.uppercase(Locale.ROOT)
        } else if ((category?.uppercase(Locale.ROOT) == "CASH") || (category?.uppercase(Locale.ROOT) == "CASHCARD")) {
            mode = "CASHCARD".uppercase(Locale.ROOT)
        } else if(category?.uppercase(Locale.ROOT) == "EMI") {
            mode = mode?.uppercase(Locale.ROOT)
        } else if(category?.uppercase(Locale.ROOT) == "UPI_INTENT") {
            mode = "UPI"
        } else if(category?.uppercase(Locale.ROOT) == "BNPL") {
            mode = mode?.uppercase(Locale.ROOT)
        }
        return mode
    }

    /**
     * With SI params set, an NB option maps to "ENACH". A card option returns its `bankCode`
     * rather than a type name. All three wallet kinds give "CASHCARD" and UPI_INTENT gives "UPI".
     * Any other type gives its enum name, and a null option gives null.
     */
    fun getPaymentModeNameForCF(paymentOption: PaymentOption?): String? {
        val payuSIParams = SdkUiInitializer.getApiLayer()?.payUPaymentParams
        if (payuSIParams?.payUSIParams != null && paymentOption?.paymentType?.name == PaymentType.NB.name) {
            return "ENACH"
        }
        return when (paymentOption?.paymentType) {
            PaymentType.CARD -> paymentOption.bankCode
            PaymentType.WALLET, PaymentType.CLOSED_LOOP_WALLET, PaymentType.OPEN_LOOP_WALLET-> {
                "CASHCARD"
            }
            PaymentType.UPI_INTENT->{
                "UPI"
            }
            else -> {
                paymentOption?.paymentType?.name
            }
        }
    }

    /**
     * Works like the `PaymentOption` overload, but on a type string matched against the enum names
     * ignoring case. Strings that match none of them are returned exactly as passed, without
     * uppercasing.
     */
    fun getPaymentModeNameForCF(paymentType: String?): String? {
        val payuSIParams = SdkUiInitializer.getApiLayer()?.payUPaymentParams
        if (payuSIParams?.payUSIParams != null && paymentType == PaymentType.NB.name) {
            return "ENACH"
        }
        var bankCode = paymentType
        if (paymentType?.uppercase(Locale.ROOT) == PaymentType.WALLET.name) {
            bankCode = "CASHCARD"
        } else if (paymentType?.uppercase(Locale.ROOT) == PaymentType.CLOSED_LOOP_WALLET.name) {
            bankCode = "CASHCARD"
        } else if (paymentType?.uppercase(Locale.ROOT) == PaymentType.OPEN_LOOP_WALLET.name) {
            bankCode = "CASHCARD"
        }else if(paymentType?.uppercase(Locale.ROOT) == PaymentType.UPI_INTENT.name){
            bankCode = "UPI"
        }
        return bankCode
    }

    // Returns the SI offer fee combination only if it was stored for the given offer key
    private fun getOfferCFForSI(offerKey: String?, paymentType: String): FeeCombinations? {
        val pair = offerCFMapForSI[paymentType]
        // A null `offerKey` never matches an entry stored while the offer key was null, because
        // that entry's key was stored as "".
        if (pair != null && pair.first == offerKey) {
            return pair.second
        }
        return null
    }

    // Returns the offer fee combination only if it was stored for the given offer key
    private fun getOfferCF(offerKey: String?, paymentType: String): FeeCombinations? {
        val pair = offerCFMap[paymentType]
        if(pair != null) {
            if(pair.first == offerKey){
                return pair.second
            }
        }
        return null
    }
}
