// Stand-in for the payment backend (the server that can't be had here): the loader of its one data
// file, backend-data.json, which lies next to this class in the jar.
package com.payu.stubs.backend

import org.json.JSONArray
import org.json.JSONObject

/** A phone-number rule of a wallet, BNPL or cardless-EMI provider. */
internal class Eligibility(val minAmount: Double, val maxAmount: Double, private val lastDigits: String) {
    /** Why the number or amount is refused, or null when they are accepted. */
    fun refusal(phone: String?, amount: Double): String? = when {
        // Checks run in this order, so a null or malformed number is reported before any amount
        // limit. The last check accepts a number only if its final digit appears in lastDigits,
        // which eligibility() defaults to all ten digits.
        phone == null || !isValidPhone(phone) -> "Enter a valid 10-digit mobile number"
        amount < minAmount -> "Available on orders of ₹${money(minAmount)} or more"
        amount > maxAmount -> "Available on orders up to ₹${money(maxAmount)}"
        !lastDigits.contains(phone.last()) -> "This mobile number is not eligible"
        else -> null
    }
}

internal class Bank(
    val code: String, val enachCode: String?, val name: String, val ifscPrefix: String,
    val down: Boolean, val nextState: String?, val branches: Map<String, Pair<String, String>>
)

internal class Wallet(val code: String, val name: String, val nextState: String?, val eligibility: Eligibility?)

internal class OlwAccount(val phone: String, val balance: Double, val mpin: String?)

internal class OlwWallet(val code: String, val name: String, val category: String, val accounts: List<OlwAccount>)

internal class ClosedLoopWallet(val identifier: String, val code: String, val name: String, val balances: Map<String, Double>)

internal class UpiConfig(
    val collect: Boolean, val phoneCollect: Boolean, val handles: Map<String, String>,
    val apps: List<Pair<String, String>>
)

internal class Tenure(val months: Int, val rate: Double, val noCost: Boolean, val code: String)

internal class EmiPlan(
    /** CC, DC or CARDLESS. */
    val group: String, val emiCode: String, val issuer: String?, val name: String, val minAmount: Double, val processingFee: Double,
    val nextState: String?, val eligibility: Eligibility?, val tenures: List<Tenure>
)

internal class Bin(
    val bin: String, val issuer: String, val bank: String, val type: String, val domestic: Boolean,
    val si: Boolean, val currency: String?
)

internal class FeeRule(val mode: String, val bankCode: String, val percent: Double, val flat: Double, val gstPercent: Double)

internal class SkuInfo(val id: String, val name: String, val amount: Double, val quantity: Double)

internal class OfferRule(
    val key: String, val type: String, val title: String, val description: String, val tnc: String,
    val minAmount: Double, val percent: Double, val flat: Double, val maxDiscount: Double?,
    val noCostEmi: Boolean, val allMethods: Boolean, val phone: String?, val sku: SkuInfo?,
    /** Target lists by name: cardBanksCC, cardBanksDC, cardNetworksCC, cardNetworksDC, nb, wallet, upi, bnpl, clw, emiCC, emiDC. */
    val targets: Map<String, List<String>>
) {
    fun target(name: String): List<String> = targets[name].orEmpty()
}

internal class SavedCard(
    val token: String, val alias: String?, val number: String, val nameOnCard: String?,
    val expiryMonth: String?, val expiryYear: String?
)

internal class SavedOption(val type: String, val bankCode: String?, val vpa: String?)

internal class SodexoCard(val token: String, val number: String, val nameOnCard: String?, val balance: Double)

/** A stored shopper; the saved lists are in memory, so deletions last for the process. */
internal class User(
    val name: String, val phone: String, val email: String?, val credential: String?,
    val savedCards: MutableList<SavedCard>, val savedOptions: MutableList<SavedOption>,
    val sodexoCards: MutableList<SodexoCard>
)

internal class ModeEntry(val type: String, val name: String, val subText: String?, val paymentId: String?, val wallet: String?)

internal class Recommendation(val type: String, val bankCode: String, val subText: String?)

internal class BackendData(root: JSONObject) {
    val displayName: String? = root.getJSONObject("merchant").str("displayName")
    val logo: String? = root.getJSONObject("merchant").str("logo")
    val switches: JSONObject = root.getJSONObject("switches")
    val modes = root.getJSONArray("paymentModes").objects().map {
        ModeEntry(it.getString("type"), it.getString("name"), it.str("subText"), it.str("paymentId"), it.str("wallet"))
    }

    private val cards = root.getJSONObject("cards")
    val acceptedSchemes: List<String> = cards.getJSONArray("acceptedSchemes").strings()
    val internationalCards: Boolean = cards.optBoolean("internationalCards")
    val mcpCurrencies: List<Pair<String, Double>> = cards.getJSONArray("mcpCurrencies").objects().map {
        it.getString("currency") to it.getDouble("perRupee")
    }
    val bins: List<Bin> = cards.getJSONArray("bins").objects().map {
        Bin(
            it.getString("bin"), it.getString("issuer"), it.getString("bank"), it.getString("type"),
            it.optBoolean("domestic", true), it.optBoolean("si"), it.str("currency")
        )
    }

    private val sodexo = root.getJSONObject("sodexo")
    val sodexoCode: String = sodexo.getString("bankCode")
    val sodexoName: String = sodexo.getString("name")
    val sodexoBins: List<String> = sodexo.getJSONArray("bins").strings()

    val banks: List<Bank> = root.getJSONArray("netBanking").objects().map { b ->
        val branches = b.getJSONObject("branches")
        Bank(
            b.getString("bankCode"), b.str("enachCode"), b.getString("name"), b.getString("ifscPrefix"),
            b.optBoolean("down"), b.str("nextState"),
            branches.keys().asSequence().associateWith { k ->
                branches.getJSONArray(k).let { it.getString(0) to it.getString(1) }
            }
        )
    }

    val wallets: List<Wallet> = root.getJSONArray("wallets").objects().map {
        Wallet(it.getString("bankCode"), it.getString("name"), it.str("nextState"), it.eligibility())
    }

    val openLoopWallets: List<OlwWallet> = root.getJSONArray("openLoopWallets").objects().map { w ->
        OlwWallet(
            w.getString("bankCode"), w.getString("name"), w.getString("category"),
            w.getJSONArray("accounts").objects().map { OlwAccount(it.getString("phone"), it.getDouble("balance"), it.str("mpin")) }
        )
    }

    val closedLoopWallet: ClosedLoopWallet = root.getJSONObject("closedLoopWallet").let { c ->
        ClosedLoopWallet(
            c.getString("walletIdentifier"), c.getString("bankCode"), c.getString("name"),
            c.getJSONArray("accounts").objects().associate { it.getString("phone") to it.getDouble("balance") }
        )
    }

    val upi: UpiConfig = root.getJSONObject("upi").let { u ->
        val handles = u.getJSONObject("handles")
        UpiConfig(
            u.optBoolean("collect"), u.optBoolean("phoneCollect"),
            handles.keys().asSequence().associateWith { handles.getString(it) },
            u.getJSONArray("intentApps").objects().map { it.getString("appName") to it.getString("packageName") }
        )
    }

    val emiPlans: List<EmiPlan> = root.getJSONArray("emi").objects().map { e ->
        val code = e.getString("emiCode")
        EmiPlan(
            e.getString("group"), code, e.str("issuer"), e.getString("name"), e.optDouble("minAmount", 0.0),
            e.optDouble("processingFee", 0.0), e.str("nextState"), e.eligibility(),
            e.getJSONArray("tenures").objects().map {
                val months = it.getInt("months")
                // Tenure codes are built here rather than read: the plan's emiCode plus the months
                // padded to two digits. For example, emiCode "ABC" with 6 months gives "ABC06".
                // emiTenure() finds tenures by this code.
                Tenure(months, it.getDouble("rate"), it.optBoolean("noCost"), code + months.toString().padStart(2, '0'))
            }
        )
    }

    val bnpl: List<Wallet> = root.getJSONArray("bnpl").objects().map {
        Wallet(it.getString("bankCode"), it.getString("name"), it.str("nextState"), it.eligibility())
    }

    val neftCode: String = root.getJSONObject("neftRtgs").getString("bankCode")
    val neftName: String = root.getJSONObject("neftRtgs").getString("name")
    /** Where the server keeps the banks' and providers' logos: <base><code in lower case>.png */
    val logoBaseUrl: String = root.getString("logoBaseUrl")

    val fees: List<FeeRule> = root.getJSONArray("fees").objects().map {
        FeeRule(
            it.getString("mode"), it.getString("bankCode"), it.optDouble("percent", 0.0),
            it.optDouble("flat", 0.0), it.optDouble("gstPercent", 0.0)
        )
    }

    val offers: List<OfferRule> = root.getJSONArray("offers").objects().map { o ->
        val targetNames = listOf(
            "cardBanksCC", "cardBanksDC", "cardNetworksCC", "cardNetworksDC", "nb", "wallet", "upi", "bnpl", "clw",
            "emiCC", "emiDC"
        )
        OfferRule(
            o.getString("offerKey"), o.getString("type"), o.getString("title"), o.optString("description"),
            o.optString("tnc"), o.optDouble("minAmount", 0.0), o.optDouble("percent", 0.0), o.optDouble("flat", 0.0),
            if (o.has("maxDiscount")) o.getDouble("maxDiscount") else null, o.optBoolean("noCostEmi"),
            o.optBoolean("allPaymentMethods"), o.str("phone"),
            o.optJSONObject("sku")?.let {
                SkuInfo(it.getString("skuId"), it.getString("skuName"), it.getDouble("skuAmount"), it.optDouble("quantity", 1.0))
            },
            targetNames.filter { o.has(it) }.associateWith { o.getJSONArray(it).strings() }
        )
    }

    val users: List<User> = root.getJSONArray("users").objects().map { u ->
        User(
            u.getString("name"), u.getString("phone"), u.str("email"), u.str("userCredential"),
            u.getJSONArray("savedCards").objects().map {
                SavedCard(
                    it.getString("cardToken"), it.str("cardAlias"), it.getString("number"), it.str("nameOnCard"),
                    it.str("expiryMonth"), it.str("expiryYear")
                )
            }.toMutableList(),
            u.getJSONArray("savedOptions").objects().map { SavedOption(it.getString("type"), it.str("bankCode"), it.str("vpa")) }
                .toMutableList(),
            u.getJSONArray("sodexoCards").objects().map {
                SodexoCard(it.getString("cardToken"), it.getString("number"), it.str("nameOnCard"), it.getDouble("balance"))
            }.toMutableList()
        )
    }

    val recommended: List<Recommendation> = root.getJSONArray("recommended").objects().map {
        Recommendation(it.getString("type"), it.getString("bankCode"), it.str("subText"))
    }

    /** TPV accounts: bankName, accountNumber, ifsc, name. */
    val tpvAccounts: List<JSONObject> = root.getJSONArray("tpvAccounts").objects()

    val ads: JSONObject? = root.optJSONObject("ads")

    // ---- look-ups ----

    fun bank(code: String?) = banks.firstOrNull { it.code == code || it.enachCode == code }
    fun wallet(code: String?) = wallets.firstOrNull { it.code == code }
    fun bnplProvider(code: String?) = bnpl.firstOrNull { it.code == code }
    fun olw(code: String?) = openLoopWallets.firstOrNull { it.code == code }
    fun emiPlan(code: String?) = emiPlans.firstOrNull { it.emiCode == code }
    fun emiTenure(code: String?): Pair<EmiPlan, Tenure>? =
        emiPlans.firstNotNullOfOrNull { p -> p.tenures.firstOrNull { it.code == code }?.let { p to it } }
    /**
     * Numbers shorter than six digits match nothing. Otherwise the first bin in file order that is
     * a prefix of the number wins, so a longer, more specific bin is chosen only if it is listed
     * before a shorter one.
     */
    fun binOf(number: String?): Bin? = number?.takeIf { it.length >= 6 }?.let { n -> bins.firstOrNull { n.startsWith(it.bin) } }
    fun userByPhone(phone: String?) = users.firstOrNull { it.phone == phone }
    /**
     * A null credential matches no user, even one whose stored credential is null.
     */
    fun userByCredential(credential: String?) = users.firstOrNull { credential != null && it.credential == credential }

    companion object {
        const val RESOURCE = "com/payu/stubs/backend/backend-data.json"

        /**
         * The whole data set is read once from the class-path resource. A missing file throws
         * IllegalStateException through error(), and malformed JSON throws JSONException from the
         * constructor.
         */
        fun load(): BackendData {
            val stream = BackendData::class.java.classLoader!!.getResourceAsStream(RESOURCE)
                ?: error("$RESOURCE is missing from the class path")
            return BackendData(JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() }))
        }
    }
}

// ---- small helpers shared by the backend files ----

internal fun JSONObject.str(key: String): String? = if (!has(key) || isNull(key)) null else getString(key)

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

private fun JSONObject.eligibility(): Eligibility? = optJSONObject("eligibility")?.let {
    // Without a maxAmount the upper limit is Double.MAX_VALUE, so only minAmount and the phone
    // checks can refuse.
    Eligibility(it.optDouble("minAmount", 0.0), it.optDouble("maxAmount", Double.MAX_VALUE), it.optString("eligibleLastDigits", "0123456789"))
}

/** 10 digits starting with 6 to 9, the form of an Indian mobile number. */
internal fun isValidPhone(phone: String?) = phone != null && Regex("[6-9][0-9]{9}").matches(phone)

/** Rounds to paise. */
internal fun round2(value: Double) = Math.round(value * 100.0) / 100.0

/** "1250.00" style text of an amount. */
internal fun money(value: Double) = String.format(java.util.Locale.ROOT, "%.2f", value)
