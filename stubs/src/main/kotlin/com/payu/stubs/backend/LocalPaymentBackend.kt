// Stand-in for the payment backend (the server that can't be had here): a BaseApiLayer that a
// merchant app creates and hands to SdkUiInitializer.startPayment. It answers every call from the
// call's input and from its data file (backend-data.json). It is a billing service that takes no
// money: a payment answers unpaid unless a test subclass overrides paymentCompleted.
package com.payu.stubs.backend

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import com.payu.base.listeners.BaseApiListener
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.EmiCalculationListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnCheckOfferDetailsListener
import com.payu.base.listeners.OnDeleteSavedOptionListener
import com.payu.base.listeners.OnEmiDetailsListener
import com.payu.base.listeners.OnFetchAdsInformationListener
import com.payu.base.listeners.OnFetchGaidListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnFetchOffersDetailsListener
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.listeners.OnGVQuickPayListener
import com.payu.base.listeners.OnIFSCDetailsListener
import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.listeners.PaymentVerificationListener
import com.payu.base.listeners.V2BaseTransactionListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.AdditionalCharge
import com.payu.base.models.AdsInformation
import com.payu.base.models.AdsPayuIdDetailsModel
import com.payu.base.models.ApiResponse
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.BaseConfig
import com.payu.base.models.BinBaseDetails
import com.payu.base.models.BnplOption
import com.payu.base.models.CFCharge
import com.payu.base.models.CFandAdditionalCharges
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.DrawableType
import com.payu.base.models.EMIOption
import com.payu.base.models.ErrorResponse
import com.payu.base.models.FeeCombinations
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.GlobalVaultAPIsCommand
import com.payu.base.models.IFSCDetails
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.NBOptions
import com.payu.base.models.OlwAPIResponse
import com.payu.base.models.OlwPaymentOption
import com.payu.base.models.PayUBeneficiaryDetail
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.PayuToolbar
import com.payu.base.models.QuickOptionsModel
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SelectedOfferInfo
import com.payu.base.models.SetMPinResponse
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.UserAccountInfo
import com.payu.base.models.ValidateOfferInfo
import com.payu.base.models.VariableDynamics
import com.payu.base.models.WalletOption
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.base.models.calculateEmi.EmiDetails
import com.payu.base.models.calculateEmi.NceDiscount
import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The payment backend of a checkout. Create one per checkout:
 * `SdkUiInitializer.startPayment(activity, LocalPaymentBackend(activity, params, config), listener)`.
 *
 * Answers are posted to the main looper, never given inside the call. One-time codes of the OTP
 * requests are written to the log under [TAG] (the stand-in for the SMS).
 */
open class LocalPaymentBackend(
    context: Context,
    payUPaymentParams: PayUPaymentParams,
    config: BaseConfig
) : BaseApiLayer(config, payUPaymentParams) {

    private val appContext: Context = context.applicationContext ?: context
    private val data = BackendData.load()
    private val fees = FeeRules(data.fees)
    private val catalog = Catalog(data, fees)
    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()

    // ---- in-memory session state ----
    private var activity: Activity? = null
    private var listener: BaseTransactionListener? = null
    private var v2Listener: V2BaseTransactionListener? = null
    private var configApplied = false
    /** Outcome of the last payment: paid or not, and the response given. */
    private var lastPayment: Pair<Boolean, HashMap<String, Any?>>? = null
    /** Bumped by cancelQuickPayTask/resetApiResponseRepo; quick-pay answers of an older generation are dropped. */
    private var quickPayGeneration = 0
    /** The user whose saved options were last answered (for the balance calls). */
    private var quickPayUser: User? = null
    /** User tokens given by VERIFY_OTP, to the verified phone number. */
    private val userTokens = HashMap<String, String>()
    /** Pending one-time codes by purpose and phone ("gv:98..." or "olw:98..."). */
    private val otps = HashMap<String, Otp>()
    /** MPINs set through setMPin, by wallet code and phone. */
    private val mpins = HashMap<String, String>()
    /** Wrong MPINs entered in a row, by wallet code and phone. */
    private val wrongMpins = HashMap<String, Int>()

    private class Otp(val code: String, val uuid: String, val createdAt: Long, var resends: Int = 0, var wrongTries: Int = 0)

    /**
     * Whether the payment went through. The server stand-in takes no money, so it answers false
     * (unpaid); only a test subclass may override this to answer paid.
     */
    protected open fun paymentCompleted(paymentModel: PaymentModel): Boolean = false

    // =====================================================================================
    // session
    // =====================================================================================

    override fun connectListener(activity: Activity, listener: BaseTransactionListener) {
        this.activity = activity
        this.listener = listener
    }

    override fun connectListener(activity: Activity, listener: BaseTransactionListener, v2Listener: V2BaseTransactionListener) {
        connectListener(activity, listener)
        this.v2Listener = v2Listener
    }

    /** Copies the server-side switches of the data file into InternalConfig. */
    override fun fetchConfig() {
        val s = data.switches
        InternalConfig.isOfferEnabled = s.optBoolean("isOfferEnabled")
        InternalConfig.couponsAvailable = s.optBoolean("couponsAvailable")
        InternalConfig.isUserPersonalizedOffersAvailable = s.optBoolean("isUserPersonalizedOffersAvailable")
        InternalConfig.isQuickPayEnabled = s.optBoolean("isQuickPayEnabled")
        InternalConfig.isQuickPayBottomSheetEnabled = s.optBoolean("isQuickPayBottomSheetEnabled")
        InternalConfig.isEnforced = s.optBoolean("isEnforced")
        InternalConfig.isNfcEnabled = s.optBoolean("isNfcEnabled")
        InternalConfig.isAdsEnabled = s.optBoolean("isAdsEnabled")
        InternalConfig.isDeviceIdApiEnabled = s.optBoolean("isDeviceIdApiEnabled")
        InternalConfig.isTimerEnabled = s.optBoolean("isTimerEnabled")
        InternalConfig.setTimerTime(s.optInt("timerTime"))
        InternalConfig.pricingEnabledModes = s.optJSONArray("pricingEnabledModes")?.strings()
        InternalConfig.freeTrialAmounts = s.optJSONObject("freeTrialAmounts")?.let { o ->
            o.keys().asSequence().associateWith { o.getString(it) }
        }
        InternalConfig.merchantDisplayName = data.displayName
        InternalConfig.logo = data.logo
        InternalConfig.walletIdentifier = data.closedLoopWallet.identifier
        InternalConfig.noCostEmi = data.emiPlans.flatMap { p -> p.tenures.filter { it.noCost }.map { it.code } }
        InternalConfig.offerBankListEmi = data.emiPlans.filter { p -> data.offers.any { it.target("emi${p.group}").contains(p.emiCode) } }
            .flatMap { p -> p.tenures.map { it.code } }
        InternalConfig.userAccountInfoList = data.tpvAccounts.map { a ->
            UserAccountInfo().apply {
                bankName = a.optString("bankName")
                imageUrl = a.str("imageUrl")
                accountDetails = PayUBeneficiaryDetail().apply {
                    beneficiaryName = a.str("holderName")
                    beneficiaryAccountNumber = a.str("accountNumber")
                    beneficiaryIfsc = a.str("ifsc")
                }
            }
        }
        InternalConfig.payuOfferArrayList = ArrayList(visibleOffers(false, null).map { offerInfo(it) })
        enforcedState = s.str("enforcedState")?.let { PaymentState.valueOf(it) }
        if (!configApplied) {
            // A new checkout: not a retry until fetchRetryOptions says so.
            retryCount = s.optInt("retryCount")
            InternalConfig.isRetryTxn = false
        }
        configApplied = true
    }

    override fun reset() {
        lastPayment = null
        otps.clear()
        resetApiResponseRepo()
        listener = null
        v2Listener = null
        activity = null
    }

    override fun resetApiResponseRepo() {
        quickPayGeneration++
        quickPayUser = null
    }

    override fun cancelQuickPayTask() {
        quickPayGeneration++
    }

    override fun onBackPressed(fragment: Fragment) {
        // fragmentManager: the androidx fragment here (1.1) has no parentFragmentManager yet.
        if (fragment.isAdded) {
            fragment.fragmentManager?.beginTransaction()?.remove(fragment)?.commitAllowingStateLoss()
        }
    }

    // =====================================================================================
    // payment options
    // =====================================================================================

    /** Modes offered for this payment; a mandate (SI) payment can only use cards, net banking and UPI. */
    private fun modes(): ArrayList<PaymentMode> {
        val all = withTpvAccounts(catalog.paymentModes(amount(), siTxn(), data.offers))
        return if (!siTxn()) all
        else ArrayList(all.filter { it.type == PaymentType.CARD || it.type == PaymentType.NB || it.type == PaymentType.UPI })
    }

    /**
     * With bank accounts registered for the payer (TPV: the accounts of the config answer), net
     * banking offers only the banks of those accounts, each option carrying its account number.
     */
    private fun withTpvAccounts(modes: ArrayList<PaymentMode>): ArrayList<PaymentMode> {
        val accounts = InternalConfig.userAccountInfoList.orEmpty()
        if (accounts.isEmpty()) return modes
        for (mode in modes.filter { it.type == PaymentType.NB }) {
            mode.optionDetail = ArrayList(accounts.mapNotNull { account ->
                val bank = data.banks.firstOrNull { it.ifscPrefix == account.accountDetails?.beneficiaryIfsc?.take(4) }
                mode.optionDetail?.firstOrNull { bank != null && Catalog.codeOf(it) in listOf(bank.code, bank.enachCode) }
                    ?.apply { accountNumber = account.accountDetails?.beneficiaryAccountNumber }
            })
        }
        return modes
    }

    override fun fetchPaymentOptions(listener: OnFetchPaymentOptionsListener) {
        if (!configApplied) fetchConfig()
        val modes = modes()
        val user = data.userByCredential(payUPaymentParams.userCredential)
        val saved = user?.let { catalog.savedModes(it, amount(), false) } ?: ArrayList()
        // Saved options exist behind an OTP when the payer's number belongs to a stored user.
        val shouldAuthenticate = user == null && data.userByPhone(payUPaymentParams.phone) != null
        post { listener.showProgressDialog(true) }
        post {
            listener.showProgressDialog(false)
            listener.onQuickOptionsFetched(saved, shouldAuthenticate)
            listener.onMoreOptionsFetched(modes)
        }
    }

    override fun fetchPaymentOptions(listener: BaseApiListener, callback: (ArrayList<PaymentMode>?) -> Unit) {
        if (!configApplied) fetchConfig()
        val modes = modes()
        post { listener.showProgressDialog(true) }
        post {
            listener.showProgressDialog(false)
            callback(modes)
        }
    }

    override fun fetchRetryOptions(success: (ArrayList<PaymentMode>?) -> Unit, failure: (ErrorResponse?) -> Unit) {
        InternalConfig.isRetryTxn = true
        val modes = modes()
        post { success(modes) }
    }

    override fun emiDetails(listener: OnEmiDetailsListener) {
        val groups = catalog.emiGroups(amount())
        post { listener.showProgressDialog(true) }
        post {
            listener.showProgressDialog(false)
            listener.emiDetailsReceived(groups)
        }
    }

    override fun getCardBinInfo(cardBin: String, listener: OnCardBinInfoListener) {
        val digits = cardBin.filter { it.isDigit() }
        val info = if (digits.length >= 6) catalog.cardBinInfo(digits, amount()) else null
        post { listener.onCardBinInfo(info) }
    }

    override fun fetchBinBaseDetails(
        cardNumber: String, category: String?, network: String?, bank: String?, fetchOffer: Boolean,
        listener: ((BinBaseDetails?) -> Unit)?
    ) {
        val digits = cardNumber.filter { it.isDigit() }
        val details = if (digits.length < 6) null else {
            val info = catalog.cardBinInfo(digits, amount())
            BinBaseDetails().apply {
                cardBinInfo = info
                feeCombinations = feeCombination(info.cardCategory, info.bankCode, amount())
                if (siTxn()) feeCombinationsSi = feeCombination(info.cardCategory, info.bankCode, siAmount())
                if (fetchOffer) selectedOfferInfo = selectedOfferFor(cardTarget(digits))
            }
        }
        post { listener?.invoke(details) }
    }

    override fun fetchIFSCDetails(ifsc: String, listener: OnIFSCDetailsListener) {
        val code = ifsc.trim().uppercase(Locale.ROOT)
        val bank = data.banks.firstOrNull { it.ifscPrefix == code.take(4) }
        val branch = bank?.branches?.get(code)
        post {
            when {
                !Regex("[A-Z]{4}0[A-Z0-9]{6}").matches(code) ->
                    listener.onError(ErrorResponse("$ifsc is not an IFSC code (4 letters, 0, 6 letters or digits)", 400))
                bank == null -> listener.onError(ErrorResponse("No bank has the IFSC prefix ${code.take(4)}", 400))
                branch == null -> listener.onError(ErrorResponse("${bank.name} has no branch with IFSC $code", 400))
                else -> listener.onIFSCDetailsReceived(IFSCDetails().apply {
                    this.ifsc = code
                    this.branch = "${bank.name}, ${branch.first}"
                    city = branch.second
                })
            }
        }
    }

    override fun verifyEligibilityAPI(paymentOption: PaymentOption, verifyCardEligibilityListener: VerifyServiceListener) {
        val response = ApiResponse()
        val refusal: String? = when {
            paymentOption is UPIOption && !paymentOption.vpa.isNullOrEmpty() -> vpaRefusal(paymentOption.vpa)
            paymentOption is UPIOption -> if (isValidPhone(paymentOption.phoneNumber)) null else "Enter a valid 10-digit mobile number"
            else -> eligibilityOf(paymentOption)?.refusal(paymentOption.phoneNumber, amount())
                ?: if (paymentOption.phoneNumber != null && !isValidPhone(paymentOption.phoneNumber)) "Enter a valid 10-digit mobile number" else null
        }
        response.status = refusal == null
        response.errorMessage = refusal ?: ""
        // The library always reads successMessage; for a UPI ID it is the verified account name.
        response.successMessage = if (refusal != null) "" else when (paymentOption) {
            is UPIOption -> paymentOption.vpa?.let { vpa -> "Verified: " + (data.users.firstOrNull { u -> u.savedOptions.any { it.vpa == vpa } }?.name ?: data.upi.handles[vpa.substringAfter('@')]) }
                ?: "Mobile number verified"
            is BnplOption -> ""
            else -> "${paymentOption.bankName} is available for ${paymentOption.phoneNumber ?: "this payment"}"
        }
        when (paymentOption) {
            is BnplOption -> paymentOption.setEligible(refusal == null)
            is EMIOption -> paymentOption.setEligible(refusal == null)
        }
        // A cardless EMI check answers with every tenure of the plan that the number may take.
        val emiPlan = (paymentOption as? EMIOption)?.let { data.emiPlan((it.otherParams as? Map<*, *>)?.get("emiCode") as? String) }
        response.paymentOptionList = if (emiPlan != null) {
            ArrayList(emiPlan.tenures.map { catalog.emiTenure(emiPlan, it, amount()).apply { setEligible(isEligible && refusal == null) } })
        } else {
            arrayListOf(paymentOption)
        }
        post { verifyCardEligibilityListener.eligibilityDetails(response) }
    }

    /** Why a VPA is refused: its form (name@handle) or a handle no UPI app has. */
    private fun vpaRefusal(vpa: String?): String? {
        val value = vpa?.trim() ?: return "Enter a UPI ID"
        if (!Regex("[a-zA-Z0-9.\\-_]{1,256}@[a-zA-Z]{2,64}").matches(value)) return "$value is not a UPI ID (name@bank)"
        val handle = value.substringAfter('@').lowercase(Locale.ROOT)
        return if (data.upi.handles.containsKey(handle)) null else "@$handle is not a UPI handle"
    }

    /** The phone rule of the option's provider: a wallet, a BNPL provider or a cardless EMI plan. */
    private fun eligibilityOf(option: PaymentOption): Eligibility? {
        val code = Catalog.codeOf(option)
        return when (option) {
            is BnplOption -> data.bnplProvider(code)?.eligibility
            is WalletOption -> data.wallet(code)?.eligibility
            is EMIOption -> (data.emiPlan((option.otherParams as? Map<*, *>)?.get("emiCode") as? String) ?: data.emiPlan(code))?.eligibility
            else -> null
        }
    }

    override fun deleteSavedOption(option: PaymentOption, listener: OnDeleteSavedOptionListener) {
        val users = (listOfNotNull(data.userByCredential(payUPaymentParams.userCredential), quickPayUser) +
            userTokens.values.mapNotNull { data.userByPhone(it) }).distinct()
        val code = Catalog.codeOf(option)
        val removed = users.any { u ->
            when (option) {
                is SavedCardOption -> u.savedCards.removeAll { it.token == option.cardToken }
                is SodexoCardOption -> u.sodexoCards.removeAll { it.token == option.cardToken }
                is UPIOption -> u.savedOptions.removeAll { it.type == "UPI" && it.vpa == option.vpa }
                else -> u.savedOptions.removeAll { it.type == option.paymentType?.name && it.bankCode == code }
            }
        }
        post {
            if (removed) listener.onDeletedSuccessfully()
            else listener.onError(ErrorResponse("${option.bankName} is not among the saved options", 404))
        }
    }

    override fun callLookupApi(option: PaymentOption, listener: OnLookupApiListener) {
        if (option is CardOption && option.cardNumber != null) {
            val info = option.cardBinInfo ?: catalog.cardBinInfo(option.cardNumber, amount())
            if (!info.isDomestic) {
                val home = catalog.mcpOptions(option, amount()).first() as CardOption
                option.convertedCurrency = home.convertedCurrency
                option.convertedAmount = home.convertedAmount
                option.lookupId = home.lookupId
            }
        }
        post { listener.onLookupApiCalled() }
    }

    // =====================================================================================
    // images: a small solid bitmap whose colour comes from the option's code
    // =====================================================================================

    private fun bitmapFor(key: String): Bitmap {
        val h = key.hashCode()
        val color = (0xFF shl 24) or ((64 + (h and 0x7F)) shl 16) or ((64 + ((h shr 8) and 0x7F)) shl 8) or (64 + ((h shr 16) and 0x7F))
        return Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    }

    private fun imageKey(param: ImageParam): String {
        val o = param.paymentOption
        return param.convertedCurrency ?: (o as? UPIOption)?.appName ?: Catalog.codeOf(o)
            ?: o.cardBinInfo?.cardScheme?.name ?: o.bankName
    }

    override fun getImageForPaymentOption(imageParam: ImageParam, imageListener: OnFetchImageListener) {
        val bitmap = bitmapFor(imageKey(imageParam))
        post {
            imageListener.onImageGenerated(ImageDetails(DrawableType.Bitmap, bitmap))
            imageListener.onImageGenerated(bitmap)
        }
    }

    override fun getImageForPaymentOption(imageParam: ImageParam, callback: (Bitmap?) -> Unit) {
        val bitmap = bitmapFor(imageKey(imageParam))
        post { callback(bitmap) }
    }

    override fun getBitmapImageFormURL(url: String, listener: OnFetchImageListener) {
        val bitmap = bitmapFor(url)
        post {
            listener.onImageGenerated(ImageDetails(DrawableType.Bitmap, bitmap))
            listener.onImageGenerated(bitmap)
        }
    }

    // =====================================================================================
    // offers
    // =====================================================================================

    /** Offers for everyone, plus those given to [mobile] when personalised offers are asked for. */
    private fun visibleOffers(personalised: Boolean, mobile: String?) =
        data.offers.filter { it.phone == null || (personalised && it.phone == mobile) }

    private fun offerDetails(personalised: Boolean, mobile: String?): FetchOfferDetails {
        val offers = visibleOffers(personalised, mobile)
        return FetchOfferDetails(
            ArrayList(offers.filter { it.sku == null && !OfferRules.isCashback(it) }.map { offerInfo(it) }),
            ArrayList(offers.filter { it.sku != null }.map { offerInfo(it) }),
            ArrayList(offers.filter { it.sku == null && OfferRules.isCashback(it) }.map { offerInfo(it) })
        )
    }

    /** The library's view of an offer rule; the discount is for this payment's amount (or the given one). */
    private fun offerInfo(rule: OfferRule, discount: Double? = null): com.payu.base.models.OfferInfo {
        val amount = amount()
        val d = discount ?: if (rule.noCostEmi) {
            data.emiPlans.filter { rule.target("emi${it.group}").contains(it.emiCode) }
                .flatMap { it.tenures }.maxOfOrNull { OfferRules.discount(rule, amount, it) } ?: 0.0
        } else OfferRules.discount(rule, amount)
        fun codes(name: String) = ArrayList(rule.target(name).map { code ->
            com.payu.base.models.PaymentOptionOfferinfo().apply { paymentCode = code; emiBankCode = code }
        })
        return com.payu.base.models.OfferInfo().apply {
            offerKey = rule.key
            offerType = rule.type
            title = rule.title
            description = rule.description
            tnc = rule.tnc
            isSkuOffer = rule.sku != null
            isNoCostEmi = rule.noCostEmi
            isAllPaymentMethodsAvailable = rule.allMethods
            discountDetailsOfOffers = com.payu.base.models.DiscountDetails().apply {
                this.discount = d
                discountedAmount = round2(amount - if (OfferRules.isCashback(rule)) 0.0 else d)
            }
            sku = rule.sku?.let { s ->
                com.payu.base.models.Sku().apply { skuId = s.id; skuName = s.name; skuAmount = s.amount; quantity = s.quantity }
            }
            userDetail = rule.phone?.let { p -> com.payu.base.models.UserDetail().apply { phoneNo = p } }
            nbOptionOfferInfoList = codes("nb")
            walletOptionOfferInfoList = codes("wallet")
            upiOptionOfferInfoList = codes("upi")
            bnplOptionOfferInfoList = codes("bnpl")
            clwOptionOfferInfoList = codes("clw")
            cardsOfferInfo = com.payu.base.models.CardsOfferInfo().apply {
                bankOfferInfoCards = com.payu.base.models.BankOfferInfoCards().apply {
                    banksListForCCCards = codes("cardBanksCC")
                    banksListForDCCards = codes("cardBanksDC")
                }
                networkOfferInfoCards = com.payu.base.models.NetworkOfferInfoCards().apply {
                    networkListForCCCards = codes("cardNetworksCC")
                    networkListForDCCards = codes("cardNetworksDC")
                }
            }
            emiOfferInfo = com.payu.base.models.OfferEmiInfo().apply {
                emiCCOfferList = codes("emiCC")
                emiDCOfferList = codes("emiDC")
            }
            paymentOptionOfferinfolist = ArrayList(listOf("nb", "wallet", "upi", "bnpl", "clw").flatMap { codes(it) })
            banksListForCards = ArrayList(codes("cardBanksCC") + codes("cardBanksDC"))
            networkListForCards = ArrayList(codes("cardNetworksCC") + codes("cardNetworksDC"))
            eMiOptionInOffersList = arrayListOf(com.payu.base.models.EmiOptionInOffers().apply {
                paymentOptionOfferinfoArrayList = ArrayList(codes("emiCC") + codes("emiDC"))
            })
        }
    }

    override fun fetchOfferDetails(listener: OnFetchOffersDetailsListener) {
        InternalConfig.payuOfferArrayList = ArrayList(visibleOffers(true, payUPaymentParams.phone).map { offerInfo(it) })
        post { listener.onFetchOffersDetailsResponse() }
    }

    override fun fetchOfferDetails(callback: (FetchOfferDetails?) -> Unit) {
        val details = offerDetails(false, null)
        post { callback(details) }
    }

    override fun fetchOfferDetails(personalised: Boolean, mobileNumber: String?, callback: (FetchOfferDetails?) -> Unit) {
        val details = offerDetails(personalised, mobileNumber)
        post { callback(details) }
    }

    /** Phone numbers the payer has proven: the one in the payment params and the OTP-verified ones. */
    private fun payerPhones(): Set<String> = (listOfNotNull(payUPaymentParams.phone) + userTokens.values).toSet()

    /** The offer the payer selected, checked by the server's own rules (the client's copy is not trusted). */
    private fun selectedRule(): OfferRule? =
        InternalConfig.userSelectedOfferInfo?.offerKey?.let { key -> data.offers.firstOrNull { it.key == key } }

    /** Checks [rule] (default: the selected offer) for a payment made with [target] and computes its discount. */
    private fun selectedOfferFor(target: PayTarget, rule: OfferRule? = selectedRule()): SelectedOfferInfo {
        val amount = amount()
        if (rule == null) return SelectedOfferInfo().apply {
            totalAmount = amount
            isValidated = true
            isValid = false
            failureReason = "No offer is selected"
        }
        val refusal = payerPhones().map { OfferRules.refusal(rule, target, amount, it) }.let { all ->
            if (all.isEmpty()) OfferRules.refusal(rule, target, amount, null) else all.firstOrNull { it == null } ?: all.first()
        }
        val discount = if (refusal == null) OfferRules.discount(rule, amount, target.tenure) else 0.0
        val cashback = OfferRules.isCashback(rule)
        val instant = if (!cashback && discount > 0) discount else null
        val info = offerInfo(rule, discount)
        return SelectedOfferInfo(
            amount, if (cashback && discount > 0) discount else null, instant, round2(amount - (instant ?: 0.0)),
            rule.sku != null, false, rule.noCostEmi, true, refusal == null,
            hashMapOf(rule.key + (rule.sku?.id ?: "") to info), refusal
        )
    }

    override fun checkOfferDetails(paymentOption: PaymentOption, listener: OnCheckOfferDetailsListener) {
        val amount = amount()
        fun best(target: PayTarget) = data.offers
            .filter { o -> payerPhones().plus("").any { OfferRules.refusal(o, target, amount, it.ifEmpty { null }) == null } }
            .maxByOrNull { OfferRules.discount(it, amount, target.tenure) }
        val mode = PaymentMode()
        if (paymentOption is CardOption) {
            val offer = paymentOption.cardNumber?.let { best(cardTarget(it)) }
            if (offer != null) {
                paymentOption.offerKey = offer.key
                paymentOption.offerDetail = offer.title
                paymentOption.offerValid = true
            }
            mode.type = PaymentType.CARD
            mode.name = "Cards"
            mode.optionDetail = arrayListOf(paymentOption)
            mode.isOfferAvailable = offer != null
        } else {
            val type = paymentOption.paymentType
            val options = modes().firstOrNull { it.type == type }?.optionDetail ?: arrayListOf(paymentOption)
            for (option in options) {
                best(targetOf(option))?.let { option.offerDetail = it.title; option.offerValid = true }
            }
            mode.type = type
            mode.name = paymentOption.bankName
            mode.optionDetail = options
            mode.isOfferAvailable = options.any { it.isOfferValid }
        }
        post { listener.onOfferDetailsReceived(mode) }
    }

    override fun validateOfferDetails(
        category: String, cardNumber: String?, bankCode: String?, cardToken: String?, listener: OnValidateOfferListener
    ) = validateOfferDetails(category, cardNumber, bankCode, cardToken, null, listener)

    override fun validateOfferDetails(
        category: String, cardNumber: String?, bankCode: String?, cardToken: String?, extraParams: Any?,
        listener: OnValidateOfferListener
    ) {
        val result = selectedOfferFor(targetOf(category, cardNumber, bankCode, cardToken))
        val simple = ValidateOfferInfo().apply { setValid(result.isValid) }
        post {
            listener.onValidateOfferResponse(result)
            listener.onValidateOfferResponse(simple)
        }
    }

    // ---- what a payment is made with, for the offer rules ----

    private fun cardTarget(number: String): PayTarget {
        val info = catalog.cardBinInfo(number, amount())
        if (info.cardScheme == CardScheme.SODEXO) return PayTarget("SODEXO", code = data.sodexoCode)
        return PayTarget("CARD", code = info.bankCode, cardType = info.cardCategory, network = info.cardScheme?.name, issuer = info.issuingBank)
    }

    private fun emiTarget(code: String?): PayTarget {
        data.emiTenure(code)?.let { (plan, tenure) -> return PayTarget("EMI", code = code, emiPlan = plan, tenure = tenure) }
        return PayTarget("EMI", code = code, emiPlan = data.emiPlan(code))
    }

    /** A target from a request's category (a PaymentType name or an offer category), card number, bank code or card token. */
    private fun targetOf(category: String?, cardNumber: String?, bankCode: String?, cardToken: String?): PayTarget {
        val cat = category?.uppercase(Locale.ROOT) ?: ""
        val savedNumber = cardToken?.let { t ->
            data.users.flatMap { it.savedCards }.firstOrNull { it.token == t }?.number
                ?: data.users.flatMap { it.sodexoCards }.firstOrNull { it.token == t }?.number
        }
        return when {
            cat == "EMI" -> emiTarget(bankCode)
            savedNumber != null -> cardTarget(savedNumber)
            !cardNumber.isNullOrEmpty() -> cardTarget(cardNumber)
            cat in setOf("NB", "NETBANKING", "ENACH") -> PayTarget("NB", code = bankCode)
            cat in setOf("UPI", "UPI_INTENT", "INTENT", "TEZ") -> PayTarget("UPI", code = bankCode)
            cat in setOf("BNPL", "PAY_LATER") -> PayTarget("BNPL", code = bankCode)
            cat == "CLOSED_LOOP_WALLET" || bankCode == data.closedLoopWallet.code -> PayTarget("CLW", code = bankCode)
            cat == "SODEXO" -> PayTarget("SODEXO", code = bankCode)
            cat in setOf("WALLET", "CASH", "CASHCARD", "OLW", "OPEN_LOOP_WALLET") -> PayTarget("WALLET", code = bankCode)
            CardSchemes.typeOfCode(bankCode) != null -> PayTarget("CARD", code = bankCode, cardType = CardSchemes.typeOfCode(bankCode))
            data.bank(bankCode) != null -> PayTarget("NB", code = bankCode)
            data.wallet(bankCode) != null -> PayTarget("WALLET", code = bankCode)
            data.bnplProvider(bankCode) != null -> PayTarget("BNPL", code = bankCode)
            else -> PayTarget("OTHER", code = bankCode)
        }
    }

    private fun targetOf(option: PaymentOption): PayTarget {
        val code = Catalog.codeOf(option)
        return when {
            option is SodexoCardOption && option.paymentType == PaymentType.CLOSED_LOOP_WALLET -> PayTarget("CLW", code = code)
            option is SodexoCardOption -> PayTarget("SODEXO", code = data.sodexoCode)
            option is CardOption && !option.cardNumber.isNullOrEmpty() -> cardTarget(option.cardNumber)
            option is EMIOption -> emiTarget(code)
            option is UPIOption -> PayTarget("UPI", code = option.appName ?: code)
            else -> targetOf(option.paymentType?.name, null, code, null)
        }
    }

    // =====================================================================================
    // EMI and fees
    // =====================================================================================

    override fun calculateEmiApi(request: CalculateEmiRequest, listener: EmiCalculationListener) {
        val details = emiDetailsFor(request)
        post { listener.onEmiCalculated(details) }
    }

    override fun calculateEmiApi(
        category: String, cardBin: String?, bankCode: String?, cardToken: String?, userToken: String?,
        includeOffer: Boolean, request: CalculateEmiRequest, emiListener: EmiCalculationListener, binListener: OnCardBinInfoListener
    ) {
        val bin = (cardBin ?: cardToken?.let { t -> data.users.flatMap { it.savedCards }.firstOrNull { it.token == t }?.number })
            ?.filter { it.isDigit() }?.takeIf { it.length >= 6 }
        if (bin != null) {
            request.cardBin = bin
            val info = catalog.cardBinInfo(bin, amount())
            post { binListener.onCardBinInfo(info) }
        }
        if (includeOffer) request.autoApplyOffer = true
        val details = emiDetailsFor(request, bankCode)
        post { emiListener.onEmiCalculated(details) }
    }

    /** EMI of each asked tenure (tenure codes, bank codes, the card bin's bank, or all banks). */
    private fun emiDetailsFor(request: CalculateEmiRequest, extraCode: String? = null): ArrayList<EmiDetails> {
        val amount = request.amount ?: amount()
        val codes = (request.bankCodes.orEmpty() + listOfNotNull(extraCode)).distinct()
        val pairs = LinkedHashSet<Pair<EmiPlan, Tenure>>()
        if (request.allBanks) data.emiPlans.forEach { p -> p.tenures.forEach { pairs += p to it } }
        for (code in codes) {
            data.emiTenure(code)?.let { pairs += it } ?: data.emiPlan(code)?.let { p -> p.tenures.forEach { pairs += p to it } }
        }
        val bin = data.binOf(request.cardBin)
        if (request.isCardBin || (codes.isEmpty() && !request.allBanks)) {
            data.emiPlans.filter { bin != null && it.issuer == bin.issuer && it.group == bin.type }
                .forEach { p -> p.tenures.forEach { pairs += p to it } }
        }
        val offerKeys = request.offerKey.orEmpty()
        val offer = data.offers.firstOrNull { it.key in offerKeys }
            ?: if (request.includeOfferRequest || request.autoApplyOffer == true) selectedRule() else null
        return ArrayList(pairs.map { (plan, tenure) -> emiDetails(plan, tenure, amount, offer) })
    }

    private fun emiDetails(plan: EmiPlan, tenure: Tenure, amount: Double, offer: OfferRule?): EmiDetails {
        var principal = amount
        var offerDiscount: NceDiscount? = null
        val target = PayTarget("EMI", code = tenure.code, emiPlan = plan, tenure = tenure)
        if (offer != null && !offer.noCostEmi && payerPhones().plus("").any { OfferRules.refusal(offer, target, amount, it.ifEmpty { null }) == null }) {
            val d = OfferRules.discount(offer, amount)
            val cashback = OfferRules.isCashback(offer)
            offerDiscount = NceDiscount().apply {
                instant = if (cashback) 0.0 else d
                this.cashback = if (cashback) d else 0.0
                total = d
            }
            if (!cashback) principal -= d
        }
        var nce: NceDiscount? = null
        if (tenure.noCost && tenure.rate > 0.0) {
            // The upfront discount is the interest, so the EMIs add up to the amount itself.
            val revised = EmiMath.principalForTotal(principal, tenure.rate, tenure.months)
            val d = round2(principal - revised)
            nce = NceDiscount().apply { instant = d; cashback = 0.0; total = d }
            principal = revised
        }
        val emi = EmiMath.emi(principal, tenure.rate, tenure.months)
        return EmiDetails().apply {
            emiBankCode = tenure.code
            emiValue = round2(emi)
            emiAmount = round2(emi)
            emiInterestPaid = round2(emi * tenure.months - principal)
            totalPayableAmount = round2(emi * tenure.months)
            revisedPrincipal = round2(principal)
            if (plan.processingFee > 0) {
                additionalCost = plan.processingFee
                processingFee = plan.processingFee
                processingFeeMessage = "Processing fee of ₹${money(plan.processingFee)} + GST"
            }
            nceDiscount = nce
            this.offerDiscount = offerDiscount
        }
    }

    private fun feeCombination(paymentName: String?, bankCode: String?, amount: Double): FeeCombinations {
        val fee = fees.feeFor(FeeRules.modeOf(paymentName, bankCode, siTxn()), bankCode, amount)
        return FeeCombinations().apply {
            convenienceFeeCharges = if (fee == null) ArrayList() else arrayListOf(CFCharge().apply { baseFee = fee.base; taxAmount = fee.gst })
        }
    }

    /** A charge the merchant passed in the payment params ("CC:12,NB:10"; percentages in the other field) for a mode or bank code. */
    private fun merchantCharge(mode: String?, bankCode: String?, amount: Double): Double? {
        fun parse(text: String?) = text?.split(',')?.mapNotNull { part ->
            part.split(':').takeIf { it.size == 2 }?.let { it[0].trim().uppercase(Locale.ROOT) to it[1].trim().toDoubleOrNull() }
        }?.filter { it.second != null }?.associate { it.first to it.second!! }.orEmpty()
        val keys = listOfNotNull(bankCode?.uppercase(Locale.ROOT), mode)
        keys.firstNotNullOfOrNull { parse(payUPaymentParams.additionalCharges)[it] }?.let { return round2(it) }
        keys.firstNotNullOfOrNull { parse(payUPaymentParams.percentageAdditionalCharges)[it] }?.let { return round2(amount * it / 100.0) }
        return null
    }

    override fun fetchConvenienceFee(
        category: String, cardNumber: String, bankCode: String?, cardToken: String?, userToken: String?,
        isOfferApplicable: Boolean, paymentName: String, variableDynamics: ArrayList<VariableDynamics>,
        callback: (CFandAdditionalCharges, SelectedOfferInfo) -> Unit
    ) {
        val name = paymentName.ifEmpty { category }
        val target = targetOf(if (name == PaymentType.EMI.name) "EMI" else name.ifEmpty { category }, cardNumber.ifEmpty { null }, bankCode, cardToken)
        val offer = if (isOfferApplicable && selectedRule() != null) selectedOfferFor(target)
            else InternalConfig.selectedOfferInfo ?: SelectedOfferInfo()
        val codes = (listOfNotNull(bankCode) + variableDynamics.mapNotNull { it.value }).filter { it.isNotEmpty() }.distinct()
        val charges = CFandAdditionalCharges()
        val merchant = merchantCharge(FeeRules.modeOf(name, bankCode, siTxn()), bankCode, amount())
        if (merchant != null) {
            charges.additionalCharge = AdditionalCharge().apply { convenienceFee = money(merchant); gst = money(0.0) }
        } else {
            charges.feeCombinations = codes.associateWith { feeCombination(name, it, amount()) }
            if (siTxn()) charges.feeCombinationsSi = codes.associateWith { feeCombination(name, it, siAmount()) }
        }
        post { callback(charges, offer) }
    }

    // =====================================================================================
    // quick pay: saved options behind a one-time code
    // =====================================================================================

    override fun fetchGvQuickPay(params: Map<String, Any?>, refresh: Boolean, listener: (QuickOptionsModel?) -> Unit) {
        val token = (params["userToken"] as? String)?.takeIf { it.isNotEmpty() }
        val amount = (params["amount"] as? String)?.toDoubleOrNull() ?: amount()
        val tokenPhone = token?.let { userTokens[it] }
        val user = if (tokenPhone != null) data.userByPhone(tokenPhone) else data.userByCredential(payUPaymentParams.userCredential)
        val model = QuickOptionsModel().apply {
            quickOptionsList = user?.let { catalog.savedModes(it, amount, tokenPhone != null) }
            recommendedOptionsList = catalog.recommendedModes(amount)
            if (token != null && tokenPhone == null) errorResponse = ErrorResponse("The user token is not valid; verify the mobile number again", 401)
        }
        quickPayUser = user
        val generation = quickPayGeneration
        post { if (generation == quickPayGeneration) listener(model) }
    }

    override fun fetchQuickPay(command: GlobalVaultAPIsCommand, params: Map<String, Any?>, listener: OnGVQuickPayListener) {
        val phone = params["mobileNumber"] as? String
        val key = "gv:$phone"
        post {
            if (!isValidPhone(phone)) {
                listener.onError(ErrorResponse("Enter a valid 10-digit mobile number", 400))
                return@post
            }
            when (command) {
                GlobalVaultAPIsCommand.SEND_OTP -> listener.onSuccess(sendOtp(key, phone!!, null).uuid)
                GlobalVaultAPIsCommand.RESEND_OTP -> {
                    val pending = otps[key]
                    if (pending != null && pending.resends >= MAX_RESENDS) {
                        listener.onError(ErrorResponse("The one-time code was resent $MAX_RESENDS times; try again later", 103))
                    } else {
                        listener.onSuccess(sendOtp(key, phone!!, pending).uuid)
                    }
                }
                GlobalVaultAPIsCommand.VERIFY_OTP -> {
                    val error = checkOtp(key, params["otp"] as? String)
                    if (error != null) {
                        listener.onError(ErrorResponse(error.second, error.first))
                    } else {
                        val token = "gvt_" + UUID.randomUUID().toString().replace("-", "")
                        userTokens[token] = phone!!
                        listener.onSuccess(token)
                    }
                }
            }
        }
    }

    /** A fresh random 6-digit code for the purpose and phone, written to the log (the SMS stand-in). */
    private fun sendOtp(key: String, phone: String, previous: Otp?): Otp {
        val code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        val otp = Otp(code, previous?.uuid ?: UUID.randomUUID().toString(), System.currentTimeMillis(), (previous?.resends ?: -1) + 1)
        otps[key] = otp
        Log.i(TAG, "One-time code $code sent to $phone (${key.substringBefore(':')}, valid ${OTP_VALIDITY_MS / 60000} minutes)")
        return otp
    }

    /** Null when the code is right (and uses it up); else the error code (106 expired/none, 107 wrong) and message. */
    private fun checkOtp(key: String, code: String?): Pair<Int, String>? {
        val otp = otps[key]
        return when {
            otp == null -> 106 to "No one-time code is pending for this number; request a new one"
            System.currentTimeMillis() - otp.createdAt > OTP_VALIDITY_MS -> { otps.remove(key); 106 to "The one-time code has expired; request a new one" }
            otp.code != code -> {
                otp.wrongTries++
                if (otp.wrongTries >= MAX_WRONG_TRIES) otps.remove(key)
                107 to "The one-time code is not correct"
            }
            else -> { otps.remove(key); null }
        }
    }

    // =====================================================================================
    // wallets and balances
    // =====================================================================================

    /** The shopper whose saved options are open: the last quick-pay user, else the one of the payment params. */
    private fun currentUser(): User? = quickPayUser ?: data.userByCredential(payUPaymentParams.userCredential)

    private fun withSodexoBalances(modes: ArrayList<PaymentMode>, user: User): ArrayList<PaymentMode> {
        for (mode in modes.filter { it.type == PaymentType.SODEXO }) {
            val option = mode.optionDetail?.firstOrNull() as? SodexoCardOption ?: continue
            user.sodexoCards.firstOrNull { it.token == option.cardToken }?.let {
                option.balance = money(it.balance)
                option.fetchedStatus = 1
            }
        }
        return modes
    }

    override fun getBalanceFromSodexo(callback: (QuickOptionsModel?) -> Unit) {
        val user = currentUser()
        val model = QuickOptionsModel().apply {
            if (user == null) errorResponse = ErrorResponse("No shopper is signed in", 401)
            else quickOptionsList = withSodexoBalances(catalog.savedModes(user, amount(), quickPayUser != null), user)
        }
        post { callback(model) }
    }

    override fun getBalanceFromSodexo(listener: OnFetchPaymentOptionsListener) {
        val user = currentUser()
        val modes = user?.let { withSodexoBalances(catalog.savedModes(it, amount(), quickPayUser != null), it) }
        post {
            if (modes == null) listener.onError(ErrorResponse("No shopper is signed in", 401))
            else listener.onQuickOptionsFetched(modes, false)
        }
    }

    override fun getBalanceForClosedLoopWallet(walletIdentifier: String?, phone: String?, callback: (QuickOptionsModel?) -> Unit) {
        val clw = data.closedLoopWallet
        val balance = clw.balances[phone]
        val user = currentUser()
        val model = QuickOptionsModel()
        val modes = user?.let { withSodexoBalances(catalog.savedModes(it, amount(), quickPayUser != null), it) } ?: ArrayList()
        when {
            // The answer is always the saved options (the library reads only them); without the
            // merchant's wallet for this phone, they come without a wallet row.
            walletIdentifier != clw.identifier || balance == null -> {
                modes.removeAll { it.type == PaymentType.CLOSED_LOOP_WALLET }
                model.quickOptionsList = modes
            }
            else -> {
                val option = (modes.firstOrNull { it.type == PaymentType.CLOSED_LOOP_WALLET }?.optionDetail?.firstOrNull() as? SodexoCardOption)
                    ?: catalog.closedLoopOption().also { o ->
                        modes += PaymentMode().apply {
                            type = PaymentType.CLOSED_LOOP_WALLET
                            name = clw.name
                            optionDetail = arrayListOf(o)
                        }
                    }
                option.balance = money(balance)
                option.fetchedStatus = 1
                option.phoneNumber = phone
                model.quickOptionsList = modes
            }
        }
        post { callback(model) }
    }

    override fun fetchBalanceForOlw(option: OlwPaymentOption?, userToken: String, bankCode: String, callback: (OlwPaymentOption?) -> Unit) {
        val wallet = data.olw(bankCode) ?: data.olw(Catalog.codeOf(option))
        val phone = userTokens[userToken] ?: userToken
        val result = (option ?: OlwPaymentOption()).apply {
            if (wallet == null) {
                fetchedStatus = 0
                errorMessage = "No wallet $bankCode for this merchant"
            } else {
                val account = wallet.accounts.firstOrNull { it.phone == phone }
                fetchedStatus = 1
                customerRegistered = account != null
                errorMessage = null
                if (account != null) {
                    balance = money(account.balance)
                    setMPinSet(mpins.containsKey("${wallet.code}:$phone") || account.mpin != null)
                    phoneNumber = phone
                }
            }
        }
        post { callback(result) }
    }

    override fun sendOlwOtp(vasPmtCode: String, bankCode: String, mobileNumber: String, olwMpinOtpCallback: (Any?) -> Unit) {
        val response = OlwAPIResponse()
        val registered = data.olw(bankCode)?.accounts?.any { it.phone == mobileNumber } == true
        if (!registered) {
            response.responseCode = "E404"
            response.responseMessage = "$mobileNumber is not registered with this wallet"
        } else {
            val pending = otps["olw:$mobileNumber"]
            if (pending != null && pending.resends >= MAX_RESENDS) {
                response.responseCode = "15033"
                response.responseMessage = "One-time code limit reached; try again later"
            } else {
                sendOtp("olw:$mobileNumber", mobileNumber, pending)
                response.responseCode = "00"
                response.responseMessage = "One-time code sent to ******${mobileNumber.takeLast(4)}"
            }
        }
        post { olwMpinOtpCallback(response) }
    }

    override fun setMPin(
        otp: String, mpin: String, mobileNumber: String?, category: String, bankCode: String, action: String,
        callback: (SetMPinResponse?) -> Unit
    ) {
        val phone = mobileNumber ?: payUPaymentParams.phone
        val api = OlwAPIResponse()
        val account = data.olw(bankCode)?.accounts?.firstOrNull { it.phone == phone }
        when {
            account == null -> { api.responseCode = "E404"; api.responseMessage = "$phone is not registered with this wallet" }
            otp.length != 6 -> { api.responseCode = "15041"; api.responseMessage = "Enter the 6-digit one-time code" }
            !Regex("\\d{4}|\\d{6}").matches(mpin) -> { api.responseCode = "1077"; api.responseMessage = "Enter correct mpin" }
            else -> {
                val error = checkOtp("olw:$phone", otp)
                if (error?.first == 107) { api.responseCode = "1030"; api.responseMessage = "You have entered the wrong otp, Please enter a valid otp" }
                else if (error != null) { api.responseCode = "1018"; api.responseMessage = "OTP is expired please resend OTP" }
                else {
                    mpins["$bankCode:$phone"] = mpin
                    api.responseCode = "00"
                    api.responseMessage = "MPIN is set for $phone"
                    api.token = "olwt_" + UUID.randomUUID().toString().replace("-", "")
                }
            }
        }
        val response = SetMPinResponse().apply { olwAPIResponse = api }
        post { callback(response) }
    }

    override fun verifyMPin(mpin: String, mobileNumber: String?, category: String, bankCode: String, callback: (OlwAPIResponse?) -> Unit) {
        val phone = mobileNumber ?: payUPaymentParams.phone
        val key = "$bankCode:$phone"
        val account = data.olw(bankCode)?.accounts?.firstOrNull { it.phone == phone }
        val api = OlwAPIResponse()
        when {
            account == null -> { api.responseCode = "E404"; api.responseMessage = "$phone is not registered with this wallet" }
            (wrongMpins[key] ?: 0) >= MAX_WRONG_TRIES -> {
                api.responseCode = "15027"; api.responseMessage = "You have reached maximum number of retries please retry after 30 minute(s)"
            }
            mpin != (mpins[key] ?: account.mpin) -> {
                wrongMpins[key] = (wrongMpins[key] ?: 0) + 1
                api.responseCode = "15023"; api.responseMessage = "The MPIN is not correct"
            }
            else -> {
                wrongMpins.remove(key)
                api.responseCode = "00"
                api.responseMessage = "MPIN verified"
                api.token = "olwt_" + UUID.randomUUID().toString().replace("-", "")
            }
        }
        post { callback(api) }
    }

    // =====================================================================================
    // payment
    // =====================================================================================

    /** The state the server asks for before it takes this option, if any. */
    private fun stateFor(option: PaymentOption): PaymentState? {
        val code = Catalog.codeOf(option)
        return when {
            option is SodexoCardOption && option.paymentType == PaymentType.CLOSED_LOOP_WALLET -> {
                val balance = data.closedLoopWallet.balances[option.phoneNumber ?: payUPaymentParams.phone] ?: 0.0
                if (balance < amount()) PaymentState.ClosedLoopWalletLoadAndPay else null
            }
            option is SavedCardOption || option is SodexoCardOption -> null
            option is CardOption -> {
                val number = option.cardNumber ?: return null
                val info = option.cardBinInfo ?: catalog.cardBinInfo(number, amount())
                if (!info.isDomestic && data.internationalCards) PaymentState.MCP else null
            }
            option is EMIOption -> if (option.isBankOption && option.optionList != null) {
                data.emiPlan(code)?.nextState?.let { PaymentState.valueOf(it) }
            } else null
            option is UPIOption -> when (code) {
                "UPI" -> if (data.upi.phoneCollect) PaymentState.VpaAndMobileEligibility else PaymentState.VPAEligibility
                "TEZOMNI" -> PaymentState.MobileEligibility
                else -> null
            }
            option is BnplOption -> data.bnplProvider(code)?.nextState?.let { PaymentState.valueOf(it) }
            option is WalletOption -> data.wallet(code)?.nextState?.let { PaymentState.valueOf(it) }
            option.paymentType == PaymentType.NB ->
                if (siTxn()) PaymentState.BankDetails else data.bank(code)?.nextState?.let { PaymentState.valueOf(it) }
            else -> null
        }
    }

    /** Whether the option already carries what [state] asks for. */
    private fun satisfied(option: PaymentOption, state: PaymentState): Boolean = when (state) {
        PaymentState.MobileEligibility, PaymentState.LinkedWallet -> isValidPhone(option.phoneNumber)
        PaymentState.VPAEligibility, PaymentState.VpaAndMobileEligibility ->
            !option.vpa.isNullOrEmpty() || isValidPhone(option.phoneNumber)
        PaymentState.MCP -> (option as? CardOption)?.lookupId?.isNotEmpty() == true
        PaymentState.BankDetails -> (option as? NBOptions)?.beneficiaryDetails != null ||
            payUPaymentParams.payUSIParams?.beneficiaryDetail?.beneficiaryAccountNumber != null
        PaymentState.ClosedLoopWalletLoadAndPay -> !(option as? SodexoCardOption)?.loadAmount.isNullOrEmpty()
        else -> false
    }

    /** The state still needed: none when the caller comes back from that state's screen or the option carries its input. */
    private fun neededState(model: PaymentModel): PaymentState? {
        val option = model.paymentOption ?: return null
        val state = stateFor(option) ?: return null
        if (model.paymentFlowState?.paymentState == state || satisfied(option, state)) return null
        return state
    }

    override fun getPaymentState(paymentModel: PaymentModel): PaymentFlowState? =
        neededState(paymentModel)?.let { s -> PaymentFlowState().apply { paymentState = s } }

    override fun updatePaymentState(paymentModel: PaymentModel, toolbarInfo: PayuToolbar?) {
        val option = paymentModel.paymentOption
        if (option == null) {
            post { listener?.onError(ErrorResponse("No payment option was given", 400)) }
            return
        }
        val state = neededState(paymentModel)
        if (state == null) {
            pay(paymentModel)
            return
        }
        val next = PaymentModel().apply {
            paymentOption = option
            paymentFlowState = PaymentFlowState().apply { paymentState = state }
            paymentOptionList = when (state) {
                PaymentState.MCP -> catalog.mcpOptions(option as CardOption, amount())
                PaymentState.CardTenureEligibility, PaymentState.CardnumTenureEligibility, PaymentState.CardMobileTenureEligibility,
                PaymentState.CardnumMobileTenureEligibility, PaymentState.MobilePanTenureEligibility -> option.optionList
                else -> null
            }
        }
        post { listener?.loadNextState(next) }
    }

    override fun makePayment(paymentModel: PaymentModel, toolbar: PayuToolbar?) = updatePaymentState(paymentModel, toolbarInfo = toolbar)

    /** Why the server refuses this payment outright, or null. */
    private fun refusal(option: PaymentOption): String? {
        val code = Catalog.codeOf(option)
        return when {
            option.isBankDown || data.bank(code)?.down == true -> "${option.bankName} is down at the moment"
            option is CardOption && option !is SavedCardOption && !option.cardNumber.isNullOrEmpty() &&
                option !is SodexoCardOption -> catalog.cardBinInfo(option.cardNumber, amount()).message
            option is UPIOption && code == "UPI" && !option.vpa.isNullOrEmpty() -> vpaRefusal(option.vpa)
            option is OlwPaymentOption -> {
                val wallet = data.olw(code)
                val phone = option.phoneNumber ?: payUPaymentParams.phone
                val expected = mpins["$code:$phone"] ?: wallet?.accounts?.firstOrNull { it.phone == phone }?.mpin
                if (option.mPin != null && option.mPin != expected) "The MPIN is not correct" else null
            }
            option is SodexoCardOption && option.paymentType != PaymentType.CLOSED_LOOP_WALLET ->
                data.users.flatMap { it.sodexoCards }.firstOrNull { it.token == option.cardToken }
                    ?.takeIf { it.balance < amount() }?.let { "The meal card balance ₹${money(it.balance)} is less than ₹${money(amount())}" }
            option is SodexoCardOption && option.paymentType == PaymentType.CLOSED_LOOP_WALLET -> {
                val balance = (data.closedLoopWallet.balances[option.phoneNumber ?: payUPaymentParams.phone] ?: 0.0) +
                    (option.loadAmount?.toDoubleOrNull() ?: 0.0)
                if (balance < amount()) "The wallet balance ₹${money(balance)} is less than ₹${money(amount())}" else null
            }
            option is BnplOption || option is WalletOption || (option is EMIOption && option.emiType == com.payu.base.models.EmiType.CARD_LESS) ->
                if (option.phoneNumber != null) eligibilityOf(option)?.refusal(option.phoneNumber, amount()) else null
            else -> null
        }
    }

    /**
     * A payment request carries the merchant's hash of key|txnid|amount|email|phone (made with the
     * salt that only the merchant and the server hold): it is asked of the listener first, and a
     * payment without one is refused.
     */
    private fun pay(model: PaymentModel) {
        val p = payUPaymentParams
        val request = hashMapOf("hashName" to PAYMENT_HASH, "hashString" to "${p.key}|${p.transactionId}|${p.amount}|${p.email}|${p.phone}")
        // Only checks that the listener returns a non-empty payment_hash; the value is never
        // compared with the key|txnid|amount|email|phone string, unlike the real server, which
        // checks the hash against the merchant's salt and refuses a mismatch.
        listener?.generateHash(request, object : HashGenerationListener {
            override fun onHashGenerated(map: HashMap<String, String>) =
                pay(model, if (map[PAYMENT_HASH].isNullOrEmpty()) "$PAYMENT_HASH is missing or empty" else null)
        })
    }

    private fun pay(model: PaymentModel, hashRefusal: String?) {
        val option = model.paymentOption!!
        val refused = hashRefusal ?: refusal(option)
        val paid = refused == null && paymentCompleted(model)
        val response = paymentResponse(option, paid, refused)
        lastPayment = paid to response
        post { listener?.showProgressDialog(true) }
        post {
            listener?.showProgressDialog(false)
            if (paid) listener?.onPaymentSuccess(response) else listener?.onPaymentFailure(response)
        }
    }

    /**
     * In a free-trial mandate the payment takes the trial amount of its mode (the freeTrialAmounts
     * switch) instead of the order amount; the fee stays the one of the order, as shown.
     */
    private fun trialAmount(target: PayTarget): Double? {
        if (payUPaymentParams.payUSIParams?.isFreeTrial != true) return null
        val key = when (target.kind) { "NB" -> "enach"; "UPI" -> "upi"; "CARD" -> "card"; else -> return null }
        return data.switches.optJSONObject("freeTrialAmounts")?.optString(key)?.toDoubleOrNull()
    }

    /** The payment response, built from the request: {"payuResponse": JSON text, "merchantResponse": null}. */
    private fun paymentResponse(option: PaymentOption, paid: Boolean, refused: String?): HashMap<String, Any?> {
        val p = payUPaymentParams
        val amount = amount()
        val code = Catalog.codeOf(option)
        val target = targetOf(option)
        val trial = trialAmount(target)
        val offer = selectedRule()?.let { selectedOfferFor(target, it) }?.takeIf { it.isValid }
        // An EMI tenure's no-cost discount is taken off at payment like an offer's instant discount.
        val emiTenure = (option as? EMIOption)?.let { data.emiTenure(code) }
        val emi = emiTenure?.let { (plan, tenure) -> emiDetails(plan, tenure, amount, selectedRule()) }
        val instant = if (emi != null) (emi.nceDiscount?.instant ?: 0.0) + (emi.offerDiscount?.instant ?: 0.0)
            else offer?.totalInstantDiscount ?: 0.0
        val payable = round2(amount - instant)
        val mode = when (target.kind) {
            "CARD" -> target.cardType ?: "CC"
            "WALLET", "CLW", "SODEXO" -> "CASH"
            "OTHER" -> option.paymentType?.name ?: "OTHER"
            else -> target.kind
        }
        val feeMode = FeeRules.modeOf(if (target.kind == "CARD") target.cardType else option.paymentType?.name, code, siTxn())
        // The fee is on the order amount, before any discount, as the options and the fee answers give it.
        val fee = merchantCharge(feeMode, code, amount) ?: fees.feeFor(feeMode, code, amount)?.total ?: 0.0
        // The payment id is a random 12-digit number made here rather than one issued by the
        // server, so it points to no real transaction and can repeat across payments.
        val id = (100000000000L + (random.nextLong() and Long.MAX_VALUE) % 900000000000L).toString()
        val json = JSONObject().apply {
            put("id", id)
            put("mihpayid", id)
            put("txnid", p.transactionId)
            put("key", p.key)
            put("amount", money(trial ?: amount))
            put("discount", money(instant))
            put("additional_charges", money(fee))
            put("net_amount_debit", money((trial ?: payable) + fee))
            put("mode", mode)
            // A new meal card carries no bank code; the server knows it by its target.
            put("bankcode", code ?: target.code)
            put("status", if (paid) "success" else "failure")
            put("unmappedstatus", if (paid) "captured" else "failed")
            val message = refused ?: if (paid) "Transaction completed successfully"
            else "Payment not made: the local payment backend stand-in takes no money, so no amount was debited"
            put("field9", message)
            put("error_Message", message)
            put("email", p.email)
            put("phone", p.phone)
            put("addedon", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date()))
            put("payment_source", "LocalPaymentBackend")
            offer?.offerMap?.keys?.firstOrNull()?.let { put("offer_key", it) }
            offer?.totalCashbackDiscount?.let { put("cashback", money(it)) }
            when (option) {
                is CardOption -> {
                    option.cardNumber?.let { n -> put("cardnum", n.take(6) + "X".repeat((n.length - 10).coerceAtLeast(0)) + n.takeLast(4)) }
                    put("name_on_card", option.nameOnCard)
                    (option as? SavedCardOption)?.cardToken?.let { put("card_token", it) }
                    option.cardBinInfo?.issuingBank?.let { put("issuing_bank", it) }
                    option.convertedCurrency?.let { put("currency", it); put("converted_amount", option.convertedAmount) }
                }
                is UPIOption -> { option.vpa?.let { put("vpa", it) }; option.appName?.let { put("upi_app", it) } }
                is EMIOption -> if (emiTenure != null && emi != null) {
                    put("emi_tenure", emiTenure.second.months)
                    put("emi_amount", money(emi.emiAmount))
                    put("emi_interest", money(emi.emiInterestPaid))
                    put("emi_total", money(emi.totalPayableAmount))
                }
                else -> {}
            }
            option.phoneNumber?.let { put("payer_phone", it) }
            if (option.shouldSaveCard) put("save_option_requested", true)
        }
        return hashMapOf("payuResponse" to json.toString(), "merchantResponse" to null)
    }

    override fun verifyPayment(listener: PaymentVerificationListener) {
        // The verdict comes only from the in-memory lastPayment of this instance, unlike the real
        // backend, which asks the server for the transaction's status. After reset() or in a new
        // instance, the answer is always pending.
        val last = lastPayment
        post {
            when {
                last == null -> listener.onPaymentVerificationPending(ErrorResponse("No payment was made in this session", 404))
                last.first -> listener.onPaymentVerificationSuccess(last.second)
                else -> listener.onPaymentVerificationFailed(last.second)
            }
        }
    }

    // =====================================================================================
    // device and ads
    // =====================================================================================

    override fun fetchGaid(listener: OnFetchGaidListener) {
        val id = UUID.randomUUID().toString()
        post { listener.onFetchGaidResponse(id) }
    }

    override fun callDeviceInfoApi(payuEncodedId: String, token: String) {
        // This call, saveAdsImpression and updateAdsPayUId only write to the log; nothing is sent
        // or stored, unlike the real backend, which reports these to the server.
        Log.i(TAG, "device info: payment $payuEncodedId, advertising id $token")
    }

    override fun fetchAdsInformation(listener: OnFetchAdsInformationListener) {
        val ads = data.ads
        post {
            if (ads == null) listener.onError(ErrorResponse("No ads for this merchant", 404))
            else listener.onAdsDetailsReceived(AdsInformation().apply {
                imageUrl = ads.str("imageUrl")
                source = ads.str("source")
                requestId = "ADS" + UUID.randomUUID().toString().take(8).uppercase(Locale.ROOT)
            })
        }
    }

    override fun saveAdsImpression(requestId: String) {
        Log.i(TAG, "ads impression $requestId")
    }

    override fun updateAdsPayUId(details: AdsPayuIdDetailsModel) {
        Log.i(TAG, "ads payment id: $details")
    }

    // =====================================================================================

    private fun amount(): Double = payUPaymentParams.amount?.toDoubleOrNull() ?: 0.0

    /** The amount of the mandate's later debits. */
    private fun siAmount(): Double = payUPaymentParams.payUSIParams?.billingAmount?.toDoubleOrNull() ?: amount()

    private fun siTxn(): Boolean = payUPaymentParams.payUSIParams != null

    private fun post(block: () -> Unit) {
        main.post(block)
    }

    companion object {
        const val TAG = "LocalPaymentBackend"
        const val PAYMENT_HASH = "payment_hash"
        private const val OTP_VALIDITY_MS = 5 * 60 * 1000L
        private const val MAX_RESENDS = 3
        private const val MAX_WRONG_TRIES = 5
    }
}
