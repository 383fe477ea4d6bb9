// Stand-in for the payment backend (the server that can't be had here): its rules, computed from
// the data file and the request: card schemes by IIN range, convenience fees, EMI arithmetic and
// offer discounts.
package com.payu.stubs.backend

import com.payu.base.models.CardScheme

/** Card scheme by the usual IIN ranges (issuer identification numbers, the leading digits). */
internal object CardSchemes {
    fun schemeOf(cardNumber: String, sodexoBins: List<String>): CardScheme {
        val n = cardNumber.filter { it.isDigit() }
        fun prefix(len: Int) = if (n.length >= len) n.substring(0, len).toInt() else -1
        return when {
            n.isEmpty() -> CardScheme.UNKNOWN
            sodexoBins.any { n.startsWith(it) } -> CardScheme.SODEXO
            prefix(2) == 34 || prefix(2) == 37 -> CardScheme.AMEX
            prefix(2) in listOf(36, 38, 39) -> CardScheme.DINR
            prefix(4) == 6011 -> CardScheme.DISCOVER
            prefix(2) in listOf(60, 65, 81, 82) || prefix(3) == 508 -> CardScheme.RUPAY
            prefix(2) == 35 -> CardScheme.JCB
            n[0] == '4' -> CardScheme.VISA
            prefix(2) in 51..55 || prefix(4) in 2221..2720 -> CardScheme.MAST
            prefix(2) == 50 || prefix(2) in 56..69 -> CardScheme.MAES
            else -> CardScheme.UNKNOWN
        }
    }

    /** The payment bank code of a card: the code the fee rules and the payment use. */
    fun paymentCode(scheme: CardScheme, cardType: String): String = when (scheme) {
        CardScheme.AMEX -> "AMEX"
        CardScheme.DINR -> "DINR"
        CardScheme.JCB -> "JCB"
        CardScheme.DISCOVER -> "DISC"
        CardScheme.MAES -> "MAES"
        CardScheme.RUPAY -> if (cardType == "CC") "RUPAYCC" else "RUPAY"
        else -> if (cardType == "CC") "CC" else scheme.name
    }

    /** CC or DC for a payment bank code of a card. */
    fun typeOfCode(code: String?): String? = when (code) {
        "CC", "AMEX", "DINR", "JCB", "DISC", "RUPAYCC" -> "CC"
        "VISA", "MAST", "MAES", "RUPAY", "DC" -> "DC"
        else -> null
    }
}

/** A convenience fee: the base fee and the GST on it. */
internal class Fee(val base: Double, val gst: Double, val gstPercent: Double) {
    val total: Double get() = round2(base + gst)
}

internal class FeeRules(private val rules: List<FeeRule>) {
    /**
     * The fee of a payment mode (CC, DC, NB, CASHCARD, UPI, EMI, BNPL, ENACH) and bank code for an
     * amount: the rule for that bank code, else the mode's "*" rule; percent of the amount plus the
     * flat part, GST as a percent of that fee. Null when no rule gives a fee.
     */
    fun feeFor(mode: String?, bankCode: String?, amount: Double): Fee? {
        val ofMode = rules.filter { it.mode == mode }
        val rule = ofMode.firstOrNull { it.bankCode == bankCode } ?: ofMode.firstOrNull { it.bankCode == "*" } ?: return null
        val base = round2(rule.flat + amount * rule.percent / 100.0)
        if (base <= 0.0) return null
        return Fee(base, round2(base * rule.gstPercent / 100.0), rule.gstPercent)
    }

    companion object {
        /** The fee mode of a payment name (a PaymentType name, a pg code or ENACH) and bank code. */
        fun modeOf(paymentName: String?, bankCode: String?, siTxn: Boolean): String? {
            return when (paymentName?.uppercase()) {
                "CARD", "CC", "DC", "CREDITCARD", "DEBITCARD" -> CardSchemes.typeOfCode(bankCode) ?: paymentName.uppercase().take(2)
                "NB", "NETBANKING" -> if (siTxn) "ENACH" else "NB"
                "ENACH" -> "ENACH"
                // A meal card (SODEXO) is no CASHCARD: the library's fee modes keep it apart and fetch no fee for it.
                "WALLET", "CASH", "CASHCARD", "CLOSED_LOOP_WALLET", "OPEN_LOOP_WALLET", "OLW" -> "CASHCARD"
                "UPI", "UPI_INTENT" -> "UPI"
                "EMI" -> "EMI"
                "BNPL", "PAY_LATER" -> "BNPL"
                else -> paymentName?.uppercase()
            }
        }
    }
}

internal object EmiMath {
    /** EMI = P·r·(1+r)^n / ((1+r)^n − 1) with r = annual rate / 12 / 100; at 0% it is P / n. */
    fun emi(principal: Double, annualRatePercent: Double, months: Int): Double {
        if (annualRatePercent == 0.0) return principal / months
        val r = annualRatePercent / 12.0 / 100.0
        val f = Math.pow(1.0 + r, months.toDouble())
        return principal * r * f / (f - 1.0)
    }

    /**
     * The principal whose EMIs add up to [total]: with it as the revised principal, the upfront
     * discount (total − principal) equals the interest, which is what makes an EMI "no cost".
     */
    fun principalForTotal(total: Double, annualRatePercent: Double, months: Int): Double =
        total / (emi(1.0, annualRatePercent, months) * months)
}

/** What a payment is made with, as the offer rules see it. */
internal class PayTarget(
    /** CARD, NB, WALLET, UPI, EMI, BNPL, CLW, SODEXO or OTHER. */
    val kind: String,
    val code: String? = null,
    val cardType: String? = null,
    val network: String? = null,
    val issuer: String? = null,
    val emiPlan: EmiPlan? = null,
    val tenure: Tenure? = null
)

internal object OfferRules {
    fun applies(offer: OfferRule, target: PayTarget): Boolean {
        if (offer.allMethods) return true
        return when (target.kind) {
            "CARD" -> {
                val t = target.cardType ?: return false
                offer.target("cardBanks$t").contains(target.issuer) || offer.target("cardNetworks$t").contains(target.network)
            }
            "NB" -> offer.target("nb").contains(target.code)
            "WALLET" -> offer.target("wallet").contains(target.code)
            "UPI" -> offer.target("upi").any { it == "UPI" || it.equals(target.code, ignoreCase = true) }
            "BNPL" -> offer.target("bnpl").contains(target.code)
            "CLW" -> offer.target("clw").contains(target.code)
            "EMI" -> {
                val plan = target.emiPlan ?: return false
                offer.target("emi${plan.group}").contains(plan.emiCode)
            }
            else -> false
        }
    }

    /** Why the offer can't be used for this payment, or null when it can. */
    fun refusal(offer: OfferRule, target: PayTarget, amount: Double, phone: String?): String? = when {
        !applies(offer, target) -> "This offer is not valid on the selected payment option"
        amount < offer.minAmount -> "This offer needs a minimum order of ₹${money(offer.minAmount)}"
        offer.phone != null && offer.phone != phone -> "This offer is only for the mobile number it was given to"
        offer.noCostEmi && target.tenure?.noCost != true -> "No Cost EMI is not available on this tenure"
        else -> null
    }

    /**
     * The discount in rupees: percent of the amount (of the SKU's price for a SKU offer) capped at
     * maxDiscount, or the flat amount, never more than the amount. A No Cost EMI offer on a tenure
     * gives the interest of that tenure instead.
     */
    fun discount(offer: OfferRule, amount: Double, tenure: Tenure? = null): Double {
        if (offer.noCostEmi) {
            if (tenure == null || !tenure.noCost) return 0.0
            return round2(amount - EmiMath.principalForTotal(amount, tenure.rate, tenure.months))
        }
        val base = offer.sku?.let { it.amount * it.quantity } ?: amount
        var d = base * offer.percent / 100.0 + offer.flat
        offer.maxDiscount?.let { d = minOf(d, it) }
        return round2(minOf(d, base))
    }

    fun isCashback(offer: OfferRule) = offer.type == "CASHBACK" || offer.type == "REWARD"
}
