/*
 * Runs the checkout screen of a payment UI. It listens for SDK callbacks, turns them into LiveData
 * values that fragments observe, and asks for screen changes by posting fragment requests and
 * bottom-sheet layout ids. Option lists arrive through onQuickOptionsFetched and
 * onMoreOptionsFetched and are kept in quickOptions and paymentModes. Later taps handled by
 * selectPaymentMode, handleQuickOption and openPaymentOption read those lists to pick the next
 * fragment, sheet or direct SDK call. Hash requests go to the merchant listener and are matched
 * back by hash name, and results are held in pendingResponse before being forwarded. Most updates
 * use LiveData.setValue, so these calls must run on the main thread.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnEmiDetailsListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnFetchOffersDetailsListener
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.listeners.V2BaseTransactionListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.DrawableType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUBillingCycle
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.models.FragmentInfo
import com.payu.ui.model.models.MessageIconModel
import com.payu.ui.model.models.PaymentModesState
import com.payu.ui.model.models.PaymentStatus
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.managers.ConnectivityReceiverHolder
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.view.fragments.AddCardFragment
import com.payu.ui.view.fragments.AddNetBankingDetailsFragment
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.view.fragments.PaymentOptionsFragment
import com.payu.ui.view.fragments.SavedCardsFragment
import com.payu.ui.view.fragments.WalletFragment
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * ViewModel responsible for:
 *  - Handling SDK callbacks
 *  - Managing UI state engine
 *  - Preparing data for LiveData observers
 *  - Navigation between payment flows
 */
class PaymentViewModel(application: Application) :
    AndroidViewModel(application),
    OnFetchPaymentOptionsListener,
    PayUHashGenerationListener,
    BaseTransactionListener,
    OnEmiDetailsListener,
    OnCardBinInfoListener,
    V2BaseTransactionListener,
    OnFetchOffersDetailsListener,
    OnFetchImageListener {

    /**
     * Holds the quick-option modes plus an expanded flag copied from shouldAuthenticate.
     * selectPaymentMode and showBanks read it. Null means the last fetch returned no quick
     * options.
     */
    var quickOptions = MutableLiveData<PaymentModesState>()
    /**
     * Set only when at least one quick mode has type SODEXO; otherwise it keeps whatever value it
     * had before.
     */
    var sodexoModes = MutableLiveData<ArrayList<PaymentMode>>()
    var moreOptions = MutableLiveData<ArrayList<PaymentMode>>()
    /**
     * Each value is one navigation request that carries a fragment and an optional tag. Only
     * navigateTo writes it, after clearing any visible snackbar.
     */
    var fragmentRequest = MutableLiveData<FragmentInfo>()
    var progressVisible = MutableLiveData<Boolean>()
    var amountLabel = MutableLiveData<String>()
    var merchantName = MutableLiveData<String>()
    val merchantLogo = MutableLiveData<ImageDetails>()
    /**
     * Layout id of the bottom sheet to show. It is always written together with the sheet flags
     * below, so the flags record which sheet the id stands for.
     */
    val layoutId = MutableLiveData<Int>()
    val errorResponse = MutableLiveData<ErrorResponse>()
    val paymentFinished = MutableLiveData<Boolean>()
    val paymentInProgress = MutableLiveData<Boolean>()
    val loaderVisible = MutableLiveData<Boolean>()
    val retryVisible = MutableLiveData<Boolean>()
    val offerLoading = MutableLiveData<Boolean>()
    val amountUpdated = MutableLiveData<Boolean>()
    val paymentCancelled = MutableLiveData<Boolean>()
    val errorBanner = MutableLiveData<MessageIconModel>()
    val selectedSavedCard = MutableLiveData<SavedCardOption>()
    val selectedSodexoCard = MutableLiveData<SodexoCardOption>()
    val cardEligible = MutableLiveData<Boolean>()
    val upiEnabled = MutableLiveData<Boolean>()
    val netBankingEnabled = MutableLiveData<Boolean>()
    val selectedOption = MutableLiveData<PaymentOption>()
    val bottomSheetId = MutableLiveData<Int>()
    val offerEnabled = MutableLiveData<Boolean>()
    var offerDetails = MutableLiveData<ToolTipModel>()
    var sodexoBalanceRequested = MutableLiveData<Boolean>()
    var backNavigated = MutableLiveData<Boolean>()
    var retryEnabled = MutableLiveData<Boolean>()
    var subtitle = MutableLiveData<String>()
    val loadingOffers = MutableLiveData<Boolean>()

    /**
     * Amounts are stored as strings of Doubles. updateAmount fills all four. resetAmount sets
     * amount, baseAmount and chargeAmount back to "0.0" but leaves chargePercent alone.
     */
    var amount = "0.0"
    var baseAmount = "0.0"
    var chargeAmount = "0.0"
    var chargePercent = "0.0"
    /**
     * Last success or failure payload from the SDK. notifyPaymentStatus forwards it, and while it
     * is null any status is reported to the merchant as a cancel.
     */
    var pendingResponse: Any? = null
    /**
     * Option whose bottom sheet is open. openPaymentOption sets it; resetState and
     * showCancelConfirmation clear it.
     */
    var currentOption: PaymentOption? = null
    /**
     * Sheet flags. openPaymentOption, showSavedCardSheet, updateOfferSheet, showOfferDetails and
     * showCancelConfirmation each set one of these true and the others false, so after any of them
     * at most one sheet is marked open.
     */
    var offerDetailsShown = false
    var upiShown = false
    var savedCardSheetShown = false
    var cancelDialogShown = false
    var bankSheetShown = false
    var offerSheetShown = false
    /**
     * True only between an EMI request in selectPaymentMode and its answer. While it is set,
     * onError shows an EMI banner instead of ending the payment.
     */
    var emiRequested = false
    /**
     * Read only by resetState. When true, closing a card or bank sheet keeps the stored amounts
     * instead of resetting them.
     */
    var isCancelConfirmed = false
    var stepIndex = -1
    private val application = application
    /**
     * Listeners waiting for a hash, keyed by the "hashName" value of their request.
     * onHashGenerated removes an entry once it has been answered.
     */
    var pendingHashListeners = HashMap<String, HashGenerationListener>()
    var summaryText = MutableLiveData<String>()
    var siSupported = MutableLiveData<Boolean>()
    val bottomNavId = MutableLiveData<Int>()

    val screenName = MutableLiveData<String>()
    var timestamp = MutableLiveData<Long>()
    /**
     * Full list from onMoreOptionsFetched. Its size decides whether a single option opens a sheet
     * or goes straight to the SDK. handleFragmentBack also uses it to decide when back should
     * offer to cancel.
     */
    var paymentModes: ArrayList<PaymentMode>? = null
    val amountEditable = MutableLiveData<Boolean>()

    val cancelEvent = MutableLiveData<Event<Boolean>>()
    val exitAllowed = MutableLiveData<Boolean>()

    var toastEvent = MutableLiveData<Event<String>>()
    val transactionId = MutableLiveData<String>()

    val offersFetched = MutableLiveData<Boolean>()
    /**
     * Set true at the end of loadCheckoutState, after the amount label, merchant name, logo and
     * any summary text are in place.
     */
    var ready = MutableLiveData<Boolean>()

    /**
     * amountToZero takes priority: it shows a zero label and leaves the stored strings unchanged.
     * Otherwise a non-null, non-zero amount is treated as a total that includes a percent
     * surcharge given by chargeAmount. A null or 0.0 amount falls back to resetAmount(false).
     */
    fun updateAmount(amount: Double? = null, chargeAmount: Double? = null, amountToZero: Boolean = false) {
        if (amountToZero) {
            amountLabel.value = PaymentUtils.formatAmountWithSymbol(0.0, application)
            return
        }

        if (amount != 0.0 && amount != null) {
            this.amount = amount.toString()
            this.chargePercent = chargeAmount.toString()

            val originalAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()
            // The base is the total divided by one plus the percent, and the charge is the
            // difference. Example: amount 102.0 with chargeAmount 2.0 gives baseAmount 100.0 and
            // chargeAmount about 2.0.
            val baseValue = chargeAmount?.let { amount / (1 + it / 100) }
            this.baseAmount = baseValue.toString()
            this.chargeAmount = (amount - this.baseAmount.toDouble()).toString()

            // The label shows the amount from the payment params plus the amount passed in. With
            // params amount 500 and amount 102.0, it formats 602.0. A missing params amount passes
            // null to the formatter.
            val finalAmount = originalAmount?.plus(this.amount.toDouble())

            amountLabel.value = PaymentUtils.formatAmountWithSymbol(finalAmount, application)
        } else {
            resetAmount(false)
        }
    }

    /**
     * Builds the end of the SI header from the billing amount and cycle. For merchant-hosted plans
     * both interval pieces stay empty, so only the amount is filled in. For other plans,
     * billingInterval must be non-null or the !! below throws.
     */
    fun buildBillingSummary(siParams:PayUSIParams,billingInterval:Int?,isMerchantHosted:Boolean):String {
        val amount = application.getString(R.string.amount_with_rupee_symbol, siParams.getBillingAmount())
        var tempText = ""
        var tempInterval = ""
        if (!isMerchantHosted) {
            // An interval above 1 puts the count in tempText and uses a plural unit: interval 3
            // with MONTHLY gives "every 3 " and "months ". An interval of 1 or less leaves
            // tempText empty and puts "every" on the unit, as in "every month ".
            if (billingInterval!! > 1) {
                tempText = "every $billingInterval "
            }
            if (billingInterval <= 1) {
                tempInterval = "every " + when (siParams.billingCycle) {
                    PayUBillingCycle.YEARLY -> "year"
                    PayUBillingCycle.MONTHLY -> "month"
                    PayUBillingCycle.DAILY -> "day"
                    PayUBillingCycle.WEEKLY -> "week"
                    else -> null
                } + " "
            } else {
                tempInterval = when (siParams.billingCycle) {
                    PayUBillingCycle.YEARLY -> "year"
                    PayUBillingCycle.MONTHLY -> "month"
                    PayUBillingCycle.DAILY -> "day"
                    PayUBillingCycle.WEEKLY -> "week"
                    else -> null
                } + if (billingInterval <= 1) " " else "s "
            }
        }
        // The resource is filled with the formatted amount, then the count text, then the unit
        // text, in that order.
        return application.getString(R.string.payu_si_header_summary_end, amount, tempText, tempInterval)
    }

    /**
     * The message is the key, a space, then the localized empty-hash text. An empty key leaves the
     * message starting with that space.
     */
    fun showHashError(key: String?) {
        val error = ErrorResponse()
        error.setErrorMessage(key + StringBuilder(" ").append(application.getString(R.string.payu_hash_cannot_be_null_or_empty)).toString())
        errorResponse.value = error
    }

    fun resetAmount(isMerchantHosted: Boolean) {
        this.amount = "0.0"
        this.baseAmount = "0.0"
        this.chargeAmount = "0.0"
        if (isMerchantHosted) {
            amountLabel.value = PaymentUtils.formatAmountWithSymbol(0.0, application)
        } else {
            val initialAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            amountLabel.value = PaymentUtils.formatAmountWithSymbol(initialAmount, application)
        }
    }

    /**
     * Each empty value raises an error naming its key, but the listener is still called. The
     * listener is found by the last key seen while iterating, so the map should carry one hash
     * whose key equals the hashName sent to generateHash. Example: a response whose only key is
     * "x" goes to the listener stored under "x". If nothing is stored under that key, nothing is
     * forwarded. An empty map only reports an error with an empty key.
     */
    override fun onHashGenerated(hashMap: HashMap<String, String>) {
        if (!hashMap.isEmpty()) {
            var key = ""
            for ((hash, value) in hashMap) {
                if (value == null || value.isEmpty()) {
                    showHashError(hash)
                }
                key = hash
            }
            // The listener is published on SdkUiInitializer before it is called and then removed
            // from the pending map, so a second answer for the same name finds no listener.
            SdkUiInitializer.baseHashGenerationListener = pendingHashListeners[key]
            SdkUiInitializer.baseHashGenerationListener?.onHashGenerated(hashMap)
            pendingHashListeners.remove(key)
        } else {
            showHashError("")
        }
    }

    /**
     * The request must contain "hashName"; without it the !! throws. This ViewModel, not the
     * caller's listener, is handed to the merchant so that onHashGenerated can route the answer.
     * If checkoutProListener is null, the request goes nowhere and the stored listener stays
     * pending.
     */
    override fun generateHash(stringStringHashMap: HashMap<String, String>, hashGenerationListener: HashGenerationListener) {
        this.pendingHashListeners[stringStringHashMap["hashName"]!!] = hashGenerationListener
        val checkoutProListener = SdkUiInitializer.checkoutProListener
        checkoutProListener?.generateHash(stringStringHashMap, this)
    }

    /**
     * Same relay, but a request without a hashName is still forwarded; in that case the caller's
     * listener is not stored.
     */
    override fun generateV2Hash(stringStringHashMap: HashMap<String, String>, hashGenerationListener: HashGenerationListener) {
        if (stringStringHashMap.containsKey("hashName") && stringStringHashMap["hashName"] != null) {
            this.pendingHashListeners[stringStringHashMap["hashName"]!!] = hashGenerationListener
        }
        val checkoutProListener = SdkUiInitializer.checkoutProListener
        checkoutProListener?.generateHash(stringStringHashMap, this)
    }

    /**
     * Always marks the payment finished first. With a stored response, ordinal 0 is forwarded as
     * success, 1 as failure, and any other status forwards nothing. Without a stored response the
     * merchant gets onPaymentCancel(true) whatever the status. onPaymentCancel depends on this
     * because it calls here without storing a response.
     */
    fun notifyPaymentStatus(status: PaymentStatus) {
        this.paymentFinished.value = true

        if (this.pendingResponse != null) {
            when (status.ordinal) {
                0 -> {
                    val checkoutProListener = SdkUiInitializer.checkoutProListener
                    checkoutProListener?.onPaymentSuccess(pendingResponse!!)
                }

                1 -> {
                    val checkoutProListener = SdkUiInitializer.checkoutProListener
                    checkoutProListener?.onPaymentFailure(pendingResponse!!)
                }

                else -> {}
            }
        } else {
            val checkoutProListener = SdkUiInitializer.checkoutProListener
            checkoutProListener?.onPaymentCancel(true)
        }
    }

    fun handleFragmentBack(backEntryCount: Int, topFragmentName: String?) {
        // && binds before ||. Back offers to cancel when one back-stack entry remains, or when
        // there is exactly one payment mode and two entries remain. In the second case
        // onMoreOptionsFetched has already opened that mode's screen over the options list.
        // Example: count 2 with one mode gives true; count 2 with three modes gives false.
        val index = backEntryCount - 1 == 0 || (this.paymentModes != null && this.paymentModes!!.size == 1) && backEntryCount - 1 == 1
        if (index) {
            showCancelConfirmation()
        } else if ("PaymentOptionFragment".equals(topFragmentName, ignoreCase = true)) {
            showCancelConfirmation()
        } else if (!"ResultFragment".equals(topFragmentName, ignoreCase = true)) {
            if (SnackbarHelper.snackbar != null && SnackbarHelper.snackbar!!.isShown) {
                SnackbarHelper.snackbar?.dismiss()
                SnackbarHelper.snackbar = null
                SnackbarHelper.snackbarMessage = null
                SnackbarHelper.snackbarIcon = null
            }
            resetAmount(false)

            backNavigated.value = true
            offerLoading.value = true
            val context: Context? = application
            val receiver = ConnectivityReceiverHolder.receiver
            if (receiver != null) {
                // The holder is set to null after unregistering so a later back press does not
                // unregister the same receiver again, which Android rejects with an exception.
                context?.unregisterReceiver(receiver)
                ConnectivityReceiverHolder.receiver = null
            }
            paymentCancelled.value = true
        }
    }

    /**
     * Starts by building the checkout screen, so this callback also brings up the first screen. A
     * non-empty list is stored with expanded = shouldAuthenticate. A null or empty list stores
     * null, which readers treat as having no quick options.
     */
    override fun onQuickOptionsFetched(quickOptions: ArrayList<PaymentMode>?, shouldAuthenticate: Boolean) {
        this.loadCheckoutState()
        if (quickOptions != null && quickOptions.size != 0) {
            this.quickOptions.value = PaymentModesState().apply {
                paymentModes = quickOptions
                this.expanded = shouldAuthenticate
            }
            val sodexoList = ArrayList<PaymentMode>()
            for (paymentMode in quickOptions) {
                if (paymentMode.type == PaymentType.SODEXO) {
                    sodexoList.add(paymentMode)
                }
            }
            if (sodexoList.isNotEmpty()) {
                sodexoModes.value = sodexoList
            }
        } else {
            this.quickOptions.value = null
        }
    }

    override fun loadNextState(paymentModel: PaymentModel) {
        // Without a flow state or payment state this does nothing.
        val paymentState = paymentModel.paymentFlowState?.paymentState ?: return
        var fragment: Fragment
        when (paymentState) {
            PaymentState.MCP -> {
                // The MCP state requires paymentOption to be a CardOption, or the cast throws. The
                // option list opens in NetBankingFragment as CARD type with the card's additional
                // charge. An empty list means no navigation.
                val paymentOptionList = paymentModel.paymentOptionList
                if (!paymentOptionList.isNullOrEmpty()) {
                    val cardOption = paymentModel.paymentOption as CardOption
                    val type = PaymentType.CARD
                    fragment = NetBankingFragment()
                    fragment.arguments = Bundle().apply {
                        putParcelableArrayList("allBanksList", paymentModel.paymentOptionList!!)
                        putSerializable("paymentType", type)
                        putSerializable("paymentState", paymentState)
                        putSerializable("additionalCharge", cardOption.cardBinInfo?.additionalCharge)
                    }
                    navigateTo(fragment, null)
                }
            }
            // The four tenure-eligibility states open the card form with the EMI list. The
            // analytics event below is sent even when the list is empty and nothing opens, and
            // bankName and paymentType must be non-null.
            PaymentState.CardTenureEligibility, PaymentState.CardnumTenureEligibility, PaymentState.CardMobileTenureEligibility, PaymentState.CardnumMobileTenureEligibility -> {
                val paymentOptionList = paymentModel.paymentOptionList
                if (!paymentOptionList.isNullOrEmpty()) {
                    fragment = AddCardFragment()
                    fragment.arguments = Bundle().apply {
                        putParcelableArrayList("emiList", paymentModel.paymentOptionList!!)
                        putSerializable("paymentState", paymentState)
                        putSerializable("initiated_from", "EMI")
                    }
                    navigateTo(fragment, null)
                }
                val bank = paymentModel.paymentOption?.bankName!!
                val cta = paymentModel.paymentOption?.paymentType!!
                val key = HashMap<String, Any>()
                // Time since the last CTA is kept in whole seconds as a string, and the
                // milliseconds field is that value times 1000. Example: 2,750 ms gives "2" and
                // 2000. lastEventTime is reset afterwards, so the next event counts from this
                // click.
                key["Time"] = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.lastEventTime).toString()
                key["Time milliseconds"] = Integer.parseInt(key["Time"] as String) * 1000
                key["CTA name"] = bank
                key["CTA page"] = "L3 $cta"
                key["CTA type"] = "Action"
                AnalyticsTracker.track(application, "L3 Proceed clicked", key)
                CtaTracker.lastEventTime = System.currentTimeMillis()
            }
            PaymentState.BankDetails -> {
                // Bank-details entry always navigates, tagged "NBDetailsFragment", and sends the
                // same L3 event as the tenure states.
                fragment = AddNetBankingDetailsFragment()
                fragment.arguments = Bundle().apply {
                    putParcelable("paymentModel", paymentModel)
                }
                navigateTo(fragment, "NBDetailsFragment")
                val bank = paymentModel.paymentOption?.bankName!!
                val cta = paymentModel.paymentOption?.paymentType!!
                val key = HashMap<String, Any>()
                key["Time"] = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.lastEventTime).toString()
                key["Time milliseconds"] = Integer.parseInt(key["Time"] as String) * 1000
                key["CTA name"] = bank
                key["CTA page"] = "L3 $cta"
                key["CTA type"] = "Action"
                AnalyticsTracker.track(application, "L3 Proceed clicked", key)
                CtaTracker.lastEventTime = System.currentTimeMillis()
            }
            else -> {
                // Any other state, including VPAEligibility set by the UPI path, opens
                // WalletFragment with the whole model.
                fragment = WalletFragment()
                fragment.arguments = Bundle().apply {
                    putParcelable("paymentModel", paymentModel)
                }
                navigateTo(fragment, "WalletFragment")
            }
        }
    }

    /**
     * Clearing emiRequested first means later errors go back to ending the payment. A single entry
     * is treated as a group and its own optionList is shown. An empty list shows nothing.
     */
    override fun emiDetailsReceived(emiOptions: ArrayList<PaymentOption>) {
        emiRequested = false

        if (emiOptions.isNotEmpty()) {
            if (emiOptions.size == 1) {
                this.showOptionsForType(emiOptions[0].optionList, PaymentType.EMI)
            } else {
                this.showOptionsForType(emiOptions, PaymentType.EMI)
            }
        }
    }

    /**
     * The list is stored even when null or empty. A non-empty list needs SdkUiInitializer.apiLayer
     * to be non-null, or the !! throws.
     */
    override fun onMoreOptionsFetched(paymentModes: ArrayList<PaymentMode>?) {
        this.paymentModes = paymentModes
        if (paymentModes == null || paymentModes.isEmpty()) {
            moreOptions.value = null
        } else {
            val enforcedState = SdkUiInitializer.apiLayer!!.enforcedState
            // With a single mode, an enforced state plus exactly one option skips the lists and
            // opens the enforced state's screen with that option. Otherwise it acts as if the user
            // tapped that mode. Two or more modes fill moreOptions.
            if (paymentModes.size == 1) {
                if (enforcedState != null && paymentModes[0].optionDetail!!.size == 1) {
                    val paymentModel = PaymentModel()
                    val paymentFlowState = PaymentFlowState()
                    paymentFlowState.setPaymentState(enforcedState)
                    paymentModel.setPaymentFlowState(paymentFlowState)
                    paymentModel.setPaymentOption(this.paymentModes!![0].optionDetail!![0])
                    this.loadNextState(paymentModel)
                } else {
                    selectPaymentMode(paymentModes[0])
                }
            } else {
                moreOptions.value = paymentModes
            }
        }
    }

    /**
     * During an EMI request, an error only shows a banner, and only if it has a message; the flag
     * is cleared either way. Any other error ends the payment and is passed to the merchant.
     */
    override fun onError(errorResponse: ErrorResponse) {
        if (emiRequested) {
            emiRequested = false
            if (!(errorResponse.errorMessage).isNullOrEmpty()) {
                errorBanner.value = MessageIconModel(errorResponse.errorMessage!!, R.drawable.payu_emi)
            }
        } else {
            paymentFinished.value = true
            val checkoutProListener = SdkUiInitializer.checkoutProListener
            checkoutProListener?.onError(errorResponse)
        }
    }

    override fun showProgressDialog(show: Boolean) {
        progressVisible.value = show
    }

    /**
     * The response is stored before notifyPaymentStatus so it is forwarded as success rather than
     * as a cancel. The transaction id is read afterwards.
     */
    override fun onPaymentSuccess(response: Any) {
        pendingResponse = response
        notifyPaymentStatus(PaymentStatus.SUCCESS)
        handleResponseId(response)
    }

    /**
     * Same order as success, so the stored payload reaches the merchant's failure callback.
     */
    override fun onPaymentFailure(response: Any) {
        pendingResponse = response
        notifyPaymentStatus(PaymentStatus.FAILED)
        handleResponseId(response)
    }

    override fun onPaymentCancel() {
        notifyPaymentStatus(PaymentStatus.CANCELLED)
    }

    /**
     * Acts only when ads are enabled and the response is a HashMap. Its "payuResponse" entry must
     * then be a JSON string, or the cast or parse throws. A present "id" is published to
     * transactionId.
     */
    fun handleResponseId(response: Any?) {
        if (InternalConfig.isAdsEnabled() && response is HashMap<*, *>) {
            val responseStr = response["payuResponse"]
            val json = JSONObject(responseStr as String)
            if (json.has("id") && json.getString("id") != null) {
                transactionId.value = json.getString("id")
            }
        }
    }

    fun loadCheckoutState() {
        // The options fragment is requested first, tagged "PaymentOptionFragment", which
        // handleFragmentBack treats as the screen where back offers to cancel.
        this.navigateTo(PaymentOptionsFragment(), "PaymentOptionFragment")
        val payUPaymentParams = SdkUiInitializer.apiLayer?.payUPaymentParams
        this.amountLabel.value = PaymentUtils.formatAmountWithSymbol(payUPaymentParams?.amount?.toDoubleOrNull(), application)
        // The merchant name is cut to its first 25 characters; a 30-character name shows only the
        // first 25.
        this.merchantName.value = application.getString(R.string.pay_merchant, SdkUiInitializer.apiLayer?.config?.merchantName?.take(25))
        val apiLayer = SdkUiInitializer.apiLayer
        val config = apiLayer?.config
        if (apiLayer != null && config != null) {
            val merchantImageId = config.merchantLogo
            // The configured logo id must resolve to a drawable, or the !! throws.
            this.merchantLogo.value = ImageDetails(DrawableType.PictureDrawable, AppCompatResources.getDrawable(application, merchantImageId)!!)
        }

        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        val customNotes = SdkUiInitializer.apiLayer?.config?.customNoteDetails
        // updateCustomNotes runs once before the branches. Its result decides whether
        // PaymentUtils.customNote replaces the generated SI summary.
        val isSiWithCustomNotes = PaymentUtils.updateCustomNotes(customNotes)

        if (siParams != null) {
            val billingInterval = siParams.billingInterval
            // ONCE and ADHOC cycles count as merchant-hosted, so their summary carries no interval
            // text.
            val isMerchantHosted = siParams.billingCycle == PayUBillingCycle.ONCE || siParams.billingCycle == PayUBillingCycle.ADHOC

            if (!isSiWithCustomNotes) {
                val template = if (siParams.isFreeTrial) {
                    application.getString(R.string.payu_si_header_summary_start_with_free_trial)
                } else {
                    // Uses the amountLabel set above, so the header amount and the summary agree.
                    String.format(application.getString(R.string.payu_si_header_summary_start_without_free_trial), amountLabel.value)
                }
                summaryText.value = "$template ${buildBillingSummary(siParams, billingInterval, isMerchantHosted)}"
            } else {
                summaryText.value = PaymentUtils.customNote
            }

        } else if (isSiWithCustomNotes) {
            summaryText.value = PaymentUtils.customNote
        }

        ready.value = true
    }

    /**
     * Null or empty options, or a null type, show nothing.
     */
    fun showOptionsForType(options: ArrayList<PaymentOption>?, type: PaymentType?) {
        if (options != null && options.size > 0 && type != null) {
            showBanks(options, type)
        }
    }

    // Records an "L1 CTA Clicked" analytics event and restarts the click timer
    private fun trackL1CtaClicked(ctaName: String, sectionName: String, offerAvailable: Boolean) {
        val map = HashMap<String, Any>()
        map["Time"] = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.lastEventTime).toString()
        map["Time milliseconds"] = Integer.parseInt(map["Time"] as String) * 1000
        map["CTA type"] = "Action"
        map["CTA page"] = "Checkout L1"
        map["CTA name"] = ctaName
        // The offer flag is the tapped mode's own isOfferAvailable, passed through unchanged.
        map["Offer tag shown"] = offerAvailable
        map["Section name"] = sectionName
        AnalyticsTracker.track(application, "L1 CTA Clicked", map)
        CtaTracker.lastEventTime = System.currentTimeMillis()
    }

    fun selectPaymentMode(paymentMode: PaymentMode) {
        // Cleared on every tap so that only the EMI branch below leaves it set.
        emiRequested = false
        when (paymentMode.type) {
            PaymentType.CARD -> {
                trackL1CtaClicked("Cards", "More Options", paymentMode.isOfferAvailable)
                val state = quickOptions.value
                // The saved-cards list opens only when quick options exist, are collapsed and
                // include something other than Sodexo; the full quick list, Sodexo entries
                // included, is passed. Example: [SODEXO, CARD] opens saved cards, while [SODEXO]
                // falls through to the add-card form.
                if (state != null && !state.paymentModes.isNullOrEmpty() && !state.expanded) {
                    val originalSize = state.paymentModes!!.size
                    val sodexoCount = state.paymentModes!!.filter { it.type == PaymentType.SODEXO }.size
                    val hasNonSodexo = originalSize != sodexoCount
                    if (hasNonSodexo) {
                        val savedCards = quickOptions.value!!.paymentModes!!
                        val fragment = SavedCardsFragment()
                        fragment.arguments = Bundle().apply {
                            putParcelableArrayList("PayUSavedCards", savedCards)
                            putBoolean("should_hide_add_card", false)
                        }
                        navigateTo(fragment, null)
                        return
                    }
                }
                navigateTo(AddCardFragment(), null)
            }
            PaymentType.NB, PaymentType.WALLET -> {
                val paymentModeStr = if (paymentMode.type == PaymentType.NB) "NETBANKING" else "Wallet"
                trackL1CtaClicked(paymentModeStr, "More Options", paymentMode.isOfferAvailable)
                val paymentType = paymentMode.type!!
                var option: PaymentOption? = null
                // Requires paymentModes. option ends as the first entry of the last matching mode
                // with details. It only serves as a presence check before showModeOptions, which
                // also picks the last matching mode.
                for (mode in paymentModes!!) {
                    if (mode.type == paymentType && !mode.optionDetail.isNullOrEmpty()) {
                         option =  mode.optionDetail?.get(0)
                    }
                }
                if (option != null) {
                    this.showModeOptions(paymentMode)
                }
            }
            PaymentType.EMI -> {
                trackL1CtaClicked("EMI", "More Options", paymentMode.isOfferAvailable)
                // The flag is set before the request so that a failure reaching onError shows the
                // EMI banner; a success arrives in emiDetailsReceived.
                emiRequested = true
                SdkUiInitializer.apiLayer?.emiDetails(this)
            }
            PaymentType.UPI -> {
                trackL1CtaClicked("UPI", "More Options", paymentMode.isOfferAvailable)
                val options = PaymentUtils.getOptionDetailsForType(paymentModes!!, paymentMode.type!!)
                if (!options.isNullOrEmpty() && options.size > 0) {
                    // A single plain UPI option opens the VPA entry screen in VPAEligibility. A
                    // single non-UPI option shows the list only when UPI intent apps are found.
                    // Several options always show the list.
                    if (options.size == 1) {
                        val paymentType = PaymentType.UPI
                        if (PaymentUtils.hasPaymentType(options,paymentType)) {
                            val option = PaymentUtils.getUpiOption(options)
                            if (option != null) {
                                val paymentFlowState = PaymentFlowState()
                                paymentFlowState.setPaymentState(PaymentState.VPAEligibility)
                                val paymentModel = PaymentUtils.createPaymentModel(option,paymentFlowState)
                                val walletFragment = WalletFragment()
                                walletFragment.arguments = Bundle().apply {
                                    putParcelable("paymentModel", paymentModel)
                                }
                                navigateTo(walletFragment, "WalletFragment")
                            }
                        }else{
                            val upiOptionsList = PaymentUtils.getUpiIntentOptionList(options)
                            if(PaymentUtils.hasPaymentType(options,PaymentType.UPI_INTENT) && upiOptionsList!= null && upiOptionsList.size >0) {
                                this.showBanks(options,paymentMode.type!!)
                            }

                        }
                    } else {
                        this.showBanks(options, paymentMode.type!!)
                    }
                }
            }
            PaymentType.L1_OPTION -> {
                trackL1CtaClicked(paymentMode.name!!, "More Options", paymentMode.isOfferAvailable)
                val options = if (paymentMode.optionDetail.isNullOrEmpty()) null else paymentMode.optionDetail
                if (!options.isNullOrEmpty()) {
                    // A Sodexo L1 tap opens the saved Sodexo cards only when the collapsed quick
                    // list starts with SODEXO, and passes only the Sodexo entries. Otherwise it
                    // opens the add-card form. Both are tagged "Sodexo" and pass initiated_from.
                    if (paymentMode.name.equals("Sodexo", ignoreCase = true)) {
                        val state = quickOptions.value
                        if (state != null && !state.paymentModes.isNullOrEmpty() && !state.expanded && state.paymentModes!![0].type == PaymentType.SODEXO) {
                            val sodexoCards = ArrayList(quickOptions.value!!.paymentModes!!.filter {
                                it.type == PaymentType.SODEXO
                            })
                            val fragment = SavedCardsFragment()
                            fragment.arguments = Bundle().apply {
                                putParcelableArrayList("PayUSavedCards", sodexoCards)
                                putBoolean("should_hide_add_card", false)
                                putString("initiated_from", "Sodexo")
                            }
                            navigateTo(fragment, "Sodexo")
                            return
                        } else {
                            val fragment = AddCardFragment()
                            fragment.arguments = Bundle().apply {
                                putSerializable("initiated_from", "Sodexo")
                            }
                            navigateTo(fragment, "Sodexo")
                        }
                    }else if (!this.paymentModes.isNullOrEmpty() && this.paymentModes!!.size > 1) {
                        val firstOption = options[0]
                        openPaymentOption(paymentMode.type, firstOption)
                    } else {
                        val apiLayer = SdkUiInitializer.apiLayer ?: return
                        val option: PaymentOption = options[0]
                        val paymentModel: PaymentFlowState? = null
                        val paymentFlowState = PaymentModel()
                        paymentFlowState.apply {
                            setPaymentOption(option)
                            setPaymentFlowState(paymentModel)
                        }
                        apiLayer.updatePaymentState(paymentFlowState, SnackbarHelper.buildToolbar(application, paymentMode.optionDetail?.get(0)?.additionalCharge, null))
                    }
                 }
            }
            PaymentType.NEFTRTGS -> {
                // optionDetail must be non-null. Several options always show the list. A single
                // option opens the bank sheet when there are several modes, and otherwise goes
                // straight to the SDK.
                val paymentOptions = paymentMode.optionDetail!!
                if(!this.paymentModes.isNullOrEmpty() && this.paymentModes!!.size>1)
                    {
                        if (paymentOptions.size > 1) {
                            this.showModeOptions(paymentMode)
                        } else {
                            this.openPaymentOption(paymentMode.type,paymentOptions[0])
                        }
                    }
                else {
                    if (paymentOptions.size > 1) {
                        this.showModeOptions(paymentMode)
                    } else {
                        val apiLayer = SdkUiInitializer.apiLayer ?: return
                        val option: PaymentOption = paymentOptions[0]
                        val flowState: PaymentFlowState? = null
                        val paymentModel = PaymentModel()
                        paymentModel.setPaymentOption(option)
                        paymentModel.setPaymentFlowState(flowState)
                        apiLayer.updatePaymentState(paymentModel, SnackbarHelper.buildToolbar(application, paymentMode.optionDetail?.get(0)?.additionalCharge, null))
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * The list comes from the last entry in paymentModes with the same type, not from the tapped
     * mode's own optionDetail. No match or an empty list shows nothing.
     */
    fun showModeOptions(paymentMode: PaymentMode) {
        val paymentType = paymentMode.type!!
        val paymentOptions = this.paymentModes!!.lastOrNull {
            it.type == paymentType
        }?.optionDetail
        if (paymentOptions != null && paymentOptions.size > 0) {
            this.showBanks(paymentOptions, paymentMode.type!!)
        }
    }

    /**
     * Any visible snackbar is dismissed and the helper's stored message and icon are cleared, so
     * they do not reappear on the next screen.
     */
    fun navigateTo(fragment: Fragment, tag: String?) {
        if (SnackbarHelper.snackbar != null && SnackbarHelper.snackbar!!.isShown) {
            SnackbarHelper.snackbar?.dismiss()
            SnackbarHelper.snackbar = null
            SnackbarHelper.snackbarMessage = null
            SnackbarHelper.snackbarIcon = null
        }
        fragmentRequest.value = FragmentInfo().apply {
            this.fragment = fragment
            this.tag = tag
        }
    }

    fun showBanks(bankOptions: ArrayList<PaymentOption>, paymentType: PaymentType) {
        // NB under SI parameters zeroes the amount label before the bank list opens.
        val isSiWithCustomNotes = paymentType == PaymentType.NB && SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
        if (isSiWithCustomNotes) {
            updateAmount(amountToZero = true)
        }

        val quickOptionsStates = quickOptions.value
        val quickModes = quickOptionsStates?.paymentModes
        var savedBanksList: ArrayList<PaymentMode>? = null
        // Quick modes of the same type become the saved list. Example: quick [CARD, NB, NB] with
        // type NB gives two saved entries. With no match, the argument stays null.
        if (quickModes != null && !quickModes.isEmpty()) {
            for (mode in quickModes) {
                if (mode.type == paymentType) {
                    if (savedBanksList == null) {
                        savedBanksList = ArrayList()
                    }
                    savedBanksList.add(mode)
                }
            }
        }
        val fragment = NetBankingFragment()
        fragment.arguments = Bundle().apply {
            putParcelableArrayList("savedBanksList", savedBanksList)
            putParcelableArrayList("allBanksList", bankOptions)
            putSerializable("paymentType", paymentType)
        }
        navigateTo(fragment, null)
    }

    /**
     * Card quick options open the saved-card sheet for their first option.
     */
    fun handleQuickOption(paymentMode: PaymentMode) {
        when (paymentMode.type) {
            PaymentType.CARD -> {
                trackL1CtaClicked("Saved Card", "Quick Options", paymentMode.isOfferAvailable)
                this.openPaymentOption(paymentMode.type, paymentMode.optionDetail?.get(0))
            }
            PaymentType.SODEXO -> {
                // The first option must be a SodexoCardOption, or the cast throws. Status 0 first
                // fetches the balance with this ViewModel as listener, status 1 opens the card
                // sheet, and any other status does nothing.
                val option = paymentMode.optionDetail?.get(0) as SodexoCardOption
                when (option.fetchedStatus) {
                    0 -> SdkUiInitializer.apiLayer?.getBalanceFromSodexo(this)
                    1 -> this.openPaymentOption(paymentMode.type, option)
                }
            }
            else -> {}
        }
    }

        /**
         * A null type or option is ignored. currentOption is set even for types that have no sheet
         * here.
         */
        fun openPaymentOption(paymentType: PaymentType?, paymentOption: PaymentOption?) {
            if (paymentType == null || paymentOption == null) return
            this.currentOption = paymentOption
            when (paymentType) {
                PaymentType.CARD -> {
                    this.showSavedCardSheet()
                    this.layoutId.value = R.layout.bottom_sheet_saved_card
                }

                PaymentType.L1_OPTION, PaymentType.NEFTRTGS -> {
                    this.bankSheetShown = true
                    this.savedCardSheetShown = false
                    this.cancelDialogShown = false
                    this.upiShown = false
                    this.offerDetailsShown = false
                    this.offerSheetShown = false
                    this.layoutId.value = R.layout.bottom_sheet_bank
                }

                PaymentType.SODEXO -> {
                    this.showSavedCardSheet()
                    this.layoutId.value = R.layout.bottom_sheet_sodexo_card
                }

                else -> {}
            }
        }

        /**
         * Acts only when false is passed; passing true changes nothing.
         */
        fun updateOfferSheet(isShown: Boolean) {
            if (!isShown) {
                this.offerSheetShown = true
                this.bankSheetShown = false
                this.savedCardSheetShown = false
                this.cancelDialogShown = false
                this.upiShown = false
                this.offerDetailsShown = false
                this.layoutId.value = R.layout.layout_offer_details
            }
        }

        /**
         * Sets only the flags; callers choose the layout id, which differs for card and Sodexo
         * sheets.
         */
        fun showSavedCardSheet() {
            this.savedCardSheetShown = true
            this.cancelDialogShown = false
            this.bankSheetShown = false
            this.upiShown = false
            this.offerDetailsShown = false
            this.offerSheetShown = false
        }

        /**
         * The loading and amount flags are raised before the SDK call. Saved card and Sodexo
         * options take their charge from BIN info; others use their own additionalCharge. Without
         * an apiLayer nothing is sent, but the flags stay raised.
         */
        fun startPayment(paymentOption: PaymentOption) {
            offerLoading.value = true
            amountUpdated.value = true

            val additionalCharge = if (paymentOption !is SavedCardOption && paymentOption !is SodexoCardOption) {
                paymentOption.additionalCharge
            } else {
                paymentOption.cardBinInfo?.additionalCharge
            }
            SdkUiInitializer.apiLayer?.let {
                val paymentModel: PaymentFlowState? = null
                val paymentFlowState = PaymentModel()
                paymentFlowState.apply {
                    setPaymentOption(paymentOption)
                    setPaymentFlowState(paymentModel)
                }
                it.updatePaymentState(paymentFlowState, SnackbarHelper.buildToolbar(application, additionalCharge, null))
            }
        }

        /**
         * With a config whose exit confirmation is off, the payment is cancelled at once. A null
         * config takes the dialog path. The dialog is not re-posted while it is already marked
         * shown, and opening it clears currentOption.
         */
        fun showCancelConfirmation() {
            val config = SdkUiInitializer.apiLayer?.config
            if (config != null && !config.showExitConfirmationOnCheckoutScreen) {
                this.cancelPayment()
            } else if (!this.cancelDialogShown) {
                this.savedCardSheetShown = false
                this.cancelDialogShown = true
                this.bankSheetShown = false
                this.offerDetailsShown = false
                this.upiShown = false
                this.offerSheetShown = false
                this.currentOption = null
                this.layoutId.value = R.layout.payu_cancel_payment_confirmation
            }
        }

        /**
         * Tells the merchant onPaymentCancel(false), whereas notifyPaymentStatus passes true, then
         * marks the payment finished and logs a "Back button" event. Unlike trackL1CtaClicked, it
         * does not reset CtaTracker.lastEventTime.
         */
        fun cancelPayment() {
            if (SnackbarHelper.snackbar != null && SnackbarHelper.snackbar!!.isShown) {
                SnackbarHelper.snackbar?.dismiss()
                SnackbarHelper.snackbar = null
                SnackbarHelper.snackbarMessage = null
                SnackbarHelper.snackbarIcon = null
            }

            val checkoutProListener = SdkUiInitializer.checkoutProListener
            checkoutProListener?.onPaymentCancel(false)
            paymentFinished.value = true
            val app = application
            val name = "Checkout Back Button"
            val section = "L1 Checkout Screen"
            val ctaType = "Action"
            val map = HashMap<String, Any>()
            map["Time"] = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.lastEventTime).toString()
            map["Time milliseconds"] = Integer.parseInt(map["Time"] as String) * 1000
            map["CTA name"] = name
            map["CTA page"] = section
            map["CTA type"] = ctaType
            map["Section name"] = "Left Sidebar"
            map["SDK closed"] = "Yes"

            AnalyticsTracker.track(app, "Back button", map)
        }

        fun resetState() {
            // The amount is restored only when a card or bank sheet was open and cancellation was
            // not confirmed. The other flags are then cleared, offerSheetShown excepted.
            if ((this.savedCardSheetShown || this.bankSheetShown) && !this.isCancelConfirmed) {
                this.resetAmount(false)
            }
            this.currentOption = null
            this.savedCardSheetShown = false
            this.cancelDialogShown = false
            this.bankSheetShown = false
            this.upiShown = false
            this.offerDetailsShown = false
        }

        /**
         * Uses the same layout as updateOfferSheet but marks offerDetailsShown instead of
         * offerSheetShown, and also raises offerLoading.
         */
        fun showOfferDetails() {
            this.offerLoading.value = true
            this.bankSheetShown = false
            this.cancelDialogShown = false
            this.upiShown = false
            this.offerSheetShown = false
            this.savedCardSheetShown = false
            this.offerDetailsShown = true
            this.layoutId.value = R.layout.layout_offer_details
        }


        /**
         * A null BIN info is reported as SI not supported.
         */
        override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
            if (cardBinInfo == null) {
                this.siSupported.value = false
            } else {
                this.siSupported.value = cardBinInfo.isSiSupported
            }

        }

        /**
         * One flag drives three observers: amount changes, amount editing and exit permission.
         */
        fun setAmountEditable(
            allow: Boolean) {
            this.amountUpdated.value = allow
            this.amountEditable.value = allow
            this.exitAllowed.value = allow
        }

        override fun onFetchOffersDetailsResponse() {
            this.offersFetched.value = true
        }

        fun setScreenName(screenName: String) {
            this.screenName.value = screenName
        }

        /**
         * Passed straight to the merchant listener; nothing happens if none is set.
         */
        override fun setWebViewProperties(webView: WebView?, bank: Any?) {
            val checkoutProListener = SdkUiInitializer.checkoutProListener
            checkoutProListener?.setWebViewProperties(webView, bank)
        }

        /**
         * postValue lets this callback arrive from a background thread; observers get the logo on
         * the main thread.
         */
        override fun onImageGenerated(result: ImageDetails) {
            merchantLogo.postValue(result)
        }

        /**
         * Replays the fetched option lists for a retry and then shows a payment-failed toast. The
         * quick-options call already requests the options fragment, so it is requested twice.
         * handleFragmentBack matches the lowercase tag because it compares ignoring case.
         */
        override fun loadRetryPaymentOption(
            quickOptionsListForRetry: ArrayList<PaymentMode>?,
            moreOptionListForRetry: ArrayList<PaymentMode>?
        ) {
            onQuickOptionsFetched(quickOptionsListForRetry, false)
            onMoreOptionsFetched(moreOptionListForRetry)
            this.navigateTo(PaymentOptionsFragment(), "paymentOptionFragment")
            val paymentFailedError = application.getString(R.string.payu_payment_failed_error)
            toastEvent.value = Event(paymentFailedError)
    }

}
