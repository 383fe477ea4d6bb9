// Stand-in for the payment backend (the server that can't be had here): turns its data file into
// the payment modes and options the checkout library reads. Every call builds fresh objects, since
// the library writes into the options it is given.
package com.payu.stubs.backend

import com.payu.base.models.BnplOption
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.NBOptions
import com.payu.base.models.OlwPaymentOption
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.base.models.calculateEmi.NceDiscount

internal class Catalog(private val data: BackendData, private val fees: FeeRules) {

    /** The option's codes as the library reads them: "bankCode", "pg" and, for EMI, "emiCode". */
    fun params(bankCode: String, pg: String, emiCode: String? = null): HashMap<String, Any?> =
        hashMapOf<String, Any?>("bankCode" to bankCode, "pg" to pg).also { if (emiCode != null) it["emiCode"] = emiCode }

    /** Writes the fee of the fee rules onto the option: total (fee + GST), GST amount and GST %. */
    fun applyFee(option: PaymentOption, mode: String?, bankCode: String?, amount: Double) {
        // Fees come from the local FeeRules. When feeFor gives null, the option's charge and GST
        // fields are left as they were.
        val fee = fees.feeFor(mode, bankCode, amount) ?: return
        option.additionalCharge = fee.total
        option.gst = fee.gst
        option.gstValue = fee.gst
        option.gstPercentageValue = fee.gstPercent
    }

    // ---- the merchant's payment modes ----

    fun paymentModes(amount: Double, siTxn: Boolean, offers: List<OfferRule>): ArrayList<PaymentMode> {
        val modes = ArrayList<PaymentMode>()
        for (entry in data.modes) {
            // valueOf throws IllegalArgumentException for a type in the data file that PaymentType
            // lacks. L1 entries with neither a Sodexo paymentId nor a known wallet are skipped by
            // continue.
            val type = PaymentType.valueOf(entry.type)
            val options: ArrayList<PaymentOption> = when (type) {
                PaymentType.CARD -> arrayListOf(cardModeOption())
                PaymentType.NB -> nbOptions(amount, siTxn)
                PaymentType.WALLET -> walletOptions(amount)
                PaymentType.UPI -> upiOptions(amount)
                PaymentType.EMI -> emiGroups(amount)
                PaymentType.BNPL -> ArrayList(data.bnpl.map { bnplOption(it, amount) })
                PaymentType.NEFTRTGS -> arrayListOf(neftOption())
                PaymentType.L1_OPTION -> when {
                    entry.paymentId.equals("Sodexo", ignoreCase = true) -> arrayListOf(sodexoOption())
                    entry.wallet != null -> arrayListOf(walletOption(data.wallet(entry.wallet) ?: continue, amount))
                    else -> continue
                }
                else -> continue
            }
            modes += PaymentMode().apply {
                this.type = type
                name = entry.name
                paymentId = entry.paymentId ?: entry.type
                l1OptionSubText = entry.subText
                optionDetail = options
                // A mode is shown as down only when it has options and every one of them is down;
                // an empty option list counts as up.
                isBankDown = options.isNotEmpty() && options.all { it.isBankDown }
                isOfferAvailable = offers.any { offerTouches(it, type, options) }
            }
        }
        return modes
    }

    private fun offerTouches(offer: OfferRule, type: PaymentType, options: List<PaymentOption>): Boolean = when {
        offer.allMethods -> true
        type == PaymentType.CARD -> listOf("cardBanksCC", "cardBanksDC", "cardNetworksCC", "cardNetworksDC").any { offer.target(it).isNotEmpty() }
        type == PaymentType.EMI -> offer.target("emiCC").isNotEmpty() || offer.target("emiDC").isNotEmpty()
        type == PaymentType.UPI -> offer.target("upi").isNotEmpty()
        type == PaymentType.NB -> offer.target("nb").isNotEmpty()
        type == PaymentType.BNPL -> offer.target("bnpl").isNotEmpty()
        else -> options.any { o -> offer.target("wallet").contains(codeOf(o)) }
    }

    fun cardModeOption() = CardOption().apply {
        paymentType = PaymentType.CARD
        bankName = "Credit / Debit Card"
        bankCode = "CC"
        otherParams = params("CC", "CC")
    }

    fun nbOptions(amount: Double, siTxn: Boolean): ArrayList<PaymentOption> =
        ArrayList(data.banks.filter { !siTxn || it.enachCode != null }.map { nbOption(it, amount, siTxn) })

    /** In an SI (eNACH mandate) payment a bank is offered under its eNACH code. */
    fun nbOption(bank: Bank, amount: Double, siTxn: Boolean) = NBOptions().apply {
        val code = if (siTxn) bank.enachCode ?: bank.code else bank.code
        paymentType = PaymentType.NB
        bankName = bank.name
        bankCode = code
        isBankDown = bank.down
        imageURL = logoUrl(bank.code)
        otherParams = params(code, "NB")
        applyFee(this, if (siTxn) "ENACH" else "NB", code, amount)
    }

    fun walletOptions(amount: Double): ArrayList<PaymentOption> =
        ArrayList(data.wallets.map { walletOption(it, amount) } + data.openLoopWallets.map { olwOption(it, amount) })

    fun walletOption(wallet: Wallet, amount: Double) = WalletOption().apply {
        paymentType = PaymentType.WALLET
        bankName = wallet.name
        bankCode = wallet.code
        imageURL = logoUrl(wallet.code)
        otherParams = params(wallet.code, "CASH")
        applyFee(this, "CASHCARD", wallet.code, amount)
    }

    fun olwOption(wallet: OlwWallet, amount: Double) = OlwPaymentOption().apply {
        paymentType = PaymentType.OPEN_LOOP_WALLET
        bankName = wallet.name
        bankCode = wallet.code
        category = wallet.category
        otherParams = params(wallet.code, "CASH")
        applyFee(this, "CASHCARD", wallet.code, amount)
    }

    /** Phone collect (TEZOMNI), VPA collect (UPI) and the intent apps, in that order. */
    fun upiOptions(amount: Double): ArrayList<PaymentOption> {
        val list = ArrayList<PaymentOption>()
        if (data.upi.phoneCollect) list += UPIOption().apply {
            paymentType = PaymentType.UPI
            bankName = "Google Pay (mobile number)"
            bankCode = "TEZOMNI"
            otherParams = params("TEZOMNI", "UPI")
        }
        if (data.upi.collect) list += UPIOption().apply {
            paymentType = PaymentType.UPI
            bankName = "UPI ID"
            bankCode = "UPI"
            upiHandles = ArrayList(data.upi.handles.keys.map { "@$it" })
            otherParams = params("UPI", "UPI")
        }
        if (data.upi.apps.isNotEmpty()) list += UPIOption().apply {
            paymentType = PaymentType.UPI_INTENT
            bankName = "UPI apps"
            bankCode = "INTENT"
            otherParams = params("INTENT", "UPI")
            optionList = ArrayList(data.upi.apps.map { (app, pkg) -> upiApp(app, pkg) })
        }
        list.forEach { applyFee(it, "UPI", codeOf(it), amount) }
        return list
    }

    fun upiApp(appName: String, packageName: String) = UPIOption().apply {
        paymentType = PaymentType.UPI_INTENT
        bankName = appName
        this.appName = appName
        this.packageName = packageName
        category = "INTENT"
        bankCode = "INTENT"
        otherParams = params("INTENT", "UPI")
    }

    fun bnplOption(provider: Wallet, amount: Double) = BnplOption().apply {
        paymentType = PaymentType.BNPL
        bankName = provider.name
        bankCode = provider.code
        imageURL = logoUrl(provider.code)
        otherParams = params(provider.code, "BNPL")
        applyFee(this, "BNPL", provider.code, amount)
    }

    fun neftOption() = NBOptions().apply {
        paymentType = PaymentType.NEFTRTGS
        bankName = data.neftName
        bankCode = data.neftCode
        otherParams = params(data.neftCode, "NEFTRTGS")
    }

    private fun logoUrl(code: String) = data.logoBaseUrl + code.lowercase() + ".png"

    fun sodexoOption() = SodexoCardOption().apply {
        paymentType = PaymentType.SODEXO
        bankName = data.sodexoName
        bankCode = data.sodexoCode
        otherParams = params(data.sodexoCode, "CASH")
    }

    // ---- EMI: groups (credit, debit, cardless) > banks > tenures ----

    fun emiGroups(amount: Double): ArrayList<PaymentOption> {
        val groups = ArrayList<PaymentOption>()
        for ((group, title) in listOf("CC" to "Credit Card", "DC" to "Debit Card", "CARDLESS" to "Cardless EMI")) {
            val plans = data.emiPlans.filter { it.group == group }
            if (plans.isEmpty()) continue
            groups += EMIOption().apply {
                paymentType = PaymentType.EMI
                bankName = title
                emiType = emiTypeOf(group)
                otherParams = params(group, "EMI")
                optionList = ArrayList(plans.map { emiBank(it, amount) })
                lowestInterestRate = plans.flatMap { it.tenures }.minOf { it.rate }
                minimumTxnAmount = plans.minOf { it.minAmount }
            }
        }
        return groups
    }

    fun emiBank(plan: EmiPlan, amount: Double) = EMIOption().apply {
        paymentType = PaymentType.EMI
        bankName = plan.name
        bankShortName = plan.issuer ?: plan.name
        emiType = emiTypeOf(plan.group)
        setBankOption(true)
        otherParams = params(plan.emiCode, "EMI", plan.emiCode)
        lowestInterestRate = plan.tenures.minOf { it.rate }
        minimumTxnAmount = plan.minAmount
        setEligible(amount >= plan.minAmount)
        supportedBins = supportedBins(plan)
        optionList = ArrayList(plan.tenures.map { emiTenure(plan, it, amount) })
    }

    fun emiTenure(plan: EmiPlan, tenure: Tenure, amount: Double) = EMIOption().apply {
        paymentType = PaymentType.EMI
        bankName = plan.name
        bankShortName = plan.issuer ?: plan.name
        emiType = emiTypeOf(plan.group)
        months = tenure.months
        interestRate = tenure.rate
        lowestInterestRate = tenure.rate
        minimumTxnAmount = plan.minAmount
        setEligible(amount >= plan.minAmount)
        setNoCostEmi(tenure.noCost)
        supportedBins = supportedBins(plan)
        otherParams = params(tenure.code, "EMI", plan.emiCode)
        if (plan.processingFee > 0) {
            processingFee = plan.processingFee
            processingFeeMessage = "Processing fee of ₹${money(plan.processingFee)} + GST"
        }
        // For a no-cost tenure the EMI is computed on the principal from
        // EmiMath.principalForTotal, and the amount minus that principal becomes the instant
        // nceDiscount below. Otherwise the full amount is the principal.
        val principal = if (tenure.noCost) EmiMath.principalForTotal(amount, tenure.rate, tenure.months) else amount
        val emi = EmiMath.emi(principal, tenure.rate, tenure.months)
        emiValue = round2(emi)
        revisedPrincipal = round2(principal)
        totalPayableAmount = round2(emi * tenure.months)
        interestCharged = round2(emi * tenure.months - principal)
        // A no-cost tenure's upfront discount (the interest), as the EMI calculation gives it.
        if (tenure.noCost && tenure.rate > 0.0) nceDiscount = NceDiscount().apply {
            instant = round2(amount - principal); cashback = 0.0; total = instant
        }
        applyFee(this, "EMI", tenure.code, amount)
    }

    /** The bins of the plan's bank and card type; null (any card) for cardless plans. */
    private fun supportedBins(plan: EmiPlan): ArrayList<String>? =
        if (plan.issuer == null) null else ArrayList(data.bins.filter { it.issuer == plan.issuer && it.type == plan.group }.map { it.bin })

    fun emiTypeOf(group: String) = when (group) {
        "CC" -> EmiType.CC
        "DC" -> EmiType.DC
        else -> EmiType.CARD_LESS
    }

    // ---- cards ----

    /** Bin lookup: scheme by IIN range, issuer, type, domestic and SI flags from the bin table, fee from the rules. */
    fun cardBinInfo(cardNumber: String, amount: Double): CardBinInfo {
        val number = cardNumber.filter { it.isDigit() }
        val scheme = CardSchemes.schemeOf(number, data.sodexoBins)
        val bin = data.binOf(number)
        val type = bin?.type ?: when (scheme) {
            CardScheme.RUPAY, CardScheme.MAES, CardScheme.SODEXO -> "DC"
            else -> "CC"
        }
        val domestic = bin?.domestic ?: (scheme != CardScheme.JCB && scheme != CardScheme.DISCOVER)
        val info = CardBinInfo()
        info.cardScheme = scheme
        info.cardType = CardType.valueOf(type)
        info.cardCategory = type
        info.binNumber = number.take(6)
        info.issuingBank = bin?.issuer
        info.isDomestic = domestic
        info.isSiSupported = bin?.si ?: false
        info.setBankDown(false)
        info.bankCode = if (scheme == CardScheme.SODEXO) data.sodexoCode else CardSchemes.paymentCode(scheme, type)
        info.message = when {
            scheme == CardScheme.UNKNOWN -> "This card number is not recognised"
            scheme == CardScheme.SODEXO -> null
            scheme.name !in data.acceptedSchemes -> "${scheme.name} cards are not accepted by ${data.displayName}"
            !domestic && !data.internationalCards -> "International cards are not accepted by ${data.displayName}"
            else -> null
        }
        if (scheme != CardScheme.SODEXO) fees.feeFor(type, info.bankCode, amount)?.let {
            info.additionalCharge = it.total
            info.gst = it.gst
            info.gstFlatValue = it.gst
            info.gstPercentageValue = it.gstPercent
        }
        // The card's own EMI plans (bank and type of the card), for EMI on the card form.
        val plans = data.emiPlans.filter { bin != null && it.issuer == bin.issuer && it.group == type }
        if (plans.isNotEmpty()) info.emiOption = EMIOption().apply {
            paymentType = PaymentType.EMI
            bankName = plans.first().name
            emiType = emiTypeOf(type)
            otherParams = params(plans.first().emiCode, "EMI", plans.first().emiCode)
            optionList = ArrayList(plans.flatMap { p -> p.tenures.map { emiTenure(p, it, amount) } })
        }
        return info
    }

    /** The currencies an international card may pay in (its own first), with the converted amount. */
    fun mcpOptions(card: CardOption, amount: Double): ArrayList<PaymentOption> {
        val home = data.binOf(card.cardNumber)?.currency
        val currencies = data.mcpCurrencies.sortedBy { if (it.first == home) 0 else 1 }
        // The card's fee is part of what is converted, and each currency row carries it.
        val info = cardBinInfo(card.cardNumber ?: "", amount)
        return ArrayList(currencies.map { (currency, perRupee) ->
            CardOption().apply {
                paymentType = PaymentType.CARD
                applyFee(this, info.cardCategory, info.bankCode, amount)
                convertedCurrency = currency
                // The fee is converted along with the amount and formatted to two decimals. For
                // example, amount 1000, fee 20 and perRupee 0.012 give 1020 × 0.012 = "12.24".
                convertedAmount = money((amount + (additionalCharge ?: 0.0)) * perRupee)
                bankName = "$currency $convertedAmount"
                // String.hashCode is fixed for a given string, so the same card number and
                // currency always give the same lookupId.
                lookupId = "LKP" + Integer.toHexString((card.cardNumber + currency).hashCode()).uppercase()
                cardNumber = card.cardNumber
                cvv = card.cvv
                expiryMonth = card.expiryMonth
                expiryYear = card.expiryYear
                nameOnCard = card.nameOnCard
                shouldSaveCard = card.shouldSaveCard
                cardBinInfo = card.cardBinInfo
                bankCode = card.bankCode
                otherParams = card.otherParams
            }
        })
    }

    // ---- a shopper's saved options ----

    fun savedModes(user: User, amount: Double, viaVault: Boolean): ArrayList<PaymentMode> {
        val modes = ArrayList<PaymentMode>()
        fun add(type: PaymentType, name: String, option: PaymentOption) {
            modes += PaymentMode().apply {
                this.type = type
                this.name = name
                paymentId = type.name
                optionDetail = arrayListOf(option)
                isBankDown = option.isBankDown
                isGlobalVaultPaymentMode = viaVault
            }
        }
        for (card in user.savedCards) {
            val option = savedCard(card, amount)
            add(PaymentType.CARD, option.bankName, option)
        }
        for (saved in user.savedOptions) {
            when (saved.type) {
                "UPI" -> {
                    val vpa = saved.vpa ?: continue
                    val option = UPIOption().apply {
                        paymentType = PaymentType.UPI
                        this.vpa = vpa
                        // The display name comes from the handle after '@'. A saved vpa "name@abc"
                        // looks up handles["abc"], and falls back to "UPI ID" when that handle is
                        // unknown.
                        bankName = data.upi.handles[vpa.substringAfter('@')] ?: "UPI ID"
                        bankCode = "UPI"
                        otherParams = params("UPI", "UPI")
                        applyFee(this, "UPI", "UPI", amount)
                    }
                    add(PaymentType.UPI, option.bankName, option)
                }
                "NB" -> data.bank(saved.bankCode)?.let { add(PaymentType.NB, it.name, nbOption(it, amount, false)) }
                "WALLET" -> data.wallet(saved.bankCode)?.let { w ->
                    add(PaymentType.WALLET, w.name, walletOption(w, amount).apply { phoneNumber = user.phone })
                }
                "BNPL" -> data.bnplProvider(saved.bankCode)?.let { p ->
                    add(PaymentType.BNPL, p.name, bnplOption(p, amount).apply { phoneNumber = user.phone })
                }
            }
        }
        for (card in user.sodexoCards) {
            add(PaymentType.SODEXO, data.sodexoName, SodexoCardOption().apply {
                paymentType = PaymentType.SODEXO
                bankName = data.sodexoName
                cardNumber = card.number
                cardToken = card.token
                nameOnCard = card.nameOnCard
                cardBinInfo = cardBinInfo(card.number, amount)
                bankCode = data.sodexoCode
                otherParams = params(data.sodexoCode, "CASH")
                fetchedStatus = 0
            })
        }
        val clw = data.closedLoopWallet
        // The closed-loop wallet appears only for a shopper whose phone has a balance entry,
        // whatever that balance is.
        if (clw.balances.containsKey(user.phone)) {
            add(PaymentType.CLOSED_LOOP_WALLET, clw.name, closedLoopOption())
        }
        return modes
    }

    fun savedCard(card: SavedCard, amount: Double) = SavedCardOption().apply {
        val info = cardBinInfo(card.number, amount)
        paymentType = PaymentType.CARD
        bankName = data.binOf(card.number)?.bank ?: info.cardScheme?.name ?: "Card"
        cardNumber = card.number
        cardToken = card.token
        cardAlias = card.alias
        nameOnCard = card.nameOnCard
        expiryMonth = card.expiryMonth
        expiryYear = card.expiryYear
        cardBinInfo = info
        bankCode = info.bankCode
        paymentMode = info.cardCategory
        otherParams = params(info.bankCode, info.cardCategory ?: "CC")
    }

    fun closedLoopOption() = SodexoCardOption().apply {
        val clw = data.closedLoopWallet
        paymentType = PaymentType.CLOSED_LOOP_WALLET
        bankName = clw.name
        bankCode = clw.code
        otherParams = params(clw.code, "CASH")
        fetchedStatus = 0
    }

    fun recommendedModes(amount: Double): ArrayList<PaymentMode> = ArrayList(data.recommended.mapNotNull { rec ->
        val type = PaymentType.valueOf(rec.type)
        // A known type other than NB, WALLET or BNPL, or a bankCode with no match, drops the
        // recommendation. An unknown type has already thrown in valueOf.
        val option: PaymentOption = when (type) {
            PaymentType.NB -> data.bank(rec.bankCode)?.let { nbOption(it, amount, false) }
            PaymentType.WALLET -> data.wallet(rec.bankCode)?.let { walletOption(it, amount) }
            PaymentType.BNPL -> data.bnplProvider(rec.bankCode)?.let { bnplOption(it, amount) }
            else -> null
        } ?: return@mapNotNull null
        PaymentMode().apply {
            this.type = type
            name = option.bankName
            paymentId = rec.bankCode
            l1OptionSubText = rec.subText
            optionDetail = arrayListOf(option)
        }
    })

    companion object {
        // The code in otherParams wins over the option's bankCode field, so options are matched by
        // the code set through params().
        fun codeOf(option: PaymentOption?): String? =
            (option?.otherParams as? Map<*, *>)?.get("bankCode") as? String ?: option?.bankCode
    }
}
