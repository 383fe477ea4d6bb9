/*
 * Holds the state of the checkout screen and turns callbacks from the SDK's API layer into
 * LiveData values that the UI observes. Payment options, EMI lists, card BIN info and hash
 * requests arrive through the listener interfaces. The model stores them, navigates by posting
 * FragmentRequest objects, and forwards results, errors, cancels and hash requests to
 * SdkUiInitializer.checkoutProListener. A group of Boolean flags records which bottom sheet is
 * open; showSavedCardSheet, handleBack and resetCheckoutState set these flags together so that at
 * most one sheet is marked active. The shown amount is rebuilt from payUPaymentParams.amount by
 * resetAmount and applyCharges, which also keep the charge strings.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnCheckOfferDetailsListener
import com.payu.base.listeners.OnEmiDetailsListener
import com.payu.base.listeners.OnFetchPaymentOptionsListener
import com.payu.base.models.BaseConfig
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUBillingCycle
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.managers.NetworkReceiverManager
import com.payu.ui.model.models.EmiError
import com.payu.ui.model.models.FragmentRequest
import com.payu.ui.model.models.PaymentOptionsState
import com.payu.ui.model.models.PaymentStatus
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.view.fragments.AddCardFragment
import com.payu.ui.view.fragments.NetBankingDetailsFragment
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.view.fragments.QuickOptionsFragment
import com.payu.ui.view.fragments.WalletFragment
import java.util.concurrent.TimeUnit

/**
 * Receives the payment-option, hash, transaction, EMI and card BIN callbacks. Each override either
 * updates the LiveData here or passes the call on to checkoutProListener.
 */
class CheckoutViewModel(application: Application) : AndroidViewModel(application),
    OnFetchPaymentOptionsListener,
    PayUHashGenerationListener, BaseTransactionListener, OnEmiDetailsListener,
    OnCardBinInfoListener {
    /**
     * Holds null when the quick options list is null or empty. Otherwise it holds the list
     * together with its authentication flag. showBankList reads this value to pick out saved
     * entries.
     */
    var quickOptionsLiveData = MutableLiveData<PaymentOptionsState?>()
        private set
    /**
     * An empty list is stored as null. showOptionsForType reads this value with !!, so it must
     * hold a list before that method is called.
     */
    var paymentModesLiveData = MutableLiveData<ArrayList<PaymentMode>?>()
        private set
    /**
     * Each value is a FragmentRequest built by navigateTo, carrying the fragment to show and an
     * optional tag.
     */
    var navigationLiveData = MutableLiveData<FragmentRequest>()
        private set
    var progressVisibleLiveData = MutableLiveData<Boolean>()
        private set
    var amountTextLiveData = MutableLiveData<String?>()
        private set
    var merchantNameLiveData = MutableLiveData<String?>()
        private set
    val merchantLogoLiveData = MutableLiveData<Drawable?>()

    /**
     * Holds the layout resource of the bottom sheet to show: the saved card sheet, the bank sheet
     * or the cancel confirmation.
     */
    val sheetLayoutLiveData = MutableLiveData<Int>()
    val errorLiveData = MutableLiveData<ErrorResponse?>()
    val loaderHideLiveData = MutableLiveData<Boolean>()
    val exitRequestLiveData = MutableLiveData<Boolean>()
    val paymentInProgressLiveData = MutableLiveData<Boolean>()
    val loadingVisibleLiveData = MutableLiveData<Boolean>()
    val backEnabledLiveData = MutableLiveData<Boolean>()
    val summaryVisibleLiveData = MutableLiveData<Boolean>()
    val receiverRegisteredLiveData = MutableLiveData<Boolean>()
    val emiErrorLiveData = MutableLiveData<EmiError?>()
    val savedCardLiveData = MutableLiveData<SavedCardOption?>()
    val offerVisibleLiveData = MutableLiveData<Boolean>()
    val cvvRequiredLiveData = MutableLiveData<Boolean>()
    val otpVisibleLiveData = MutableLiveData<Boolean>()
    val selectedOptionLiveData = MutableLiveData<PaymentOption?>()
    val toolbarTitleLiveData = MutableLiveData<Int>()
    val cancelEnabledLiveData = MutableLiveData<Boolean>()
    /**
     * Set by showSavedCardSheet and cleared by handleBack and resetCheckoutState.
     */
    var selectedOption: PaymentOption? = null
        private set
    /**
     * Keyed by the "hashName" entry of each hash request. onHashGenerated looks up an entry here
     * and removes it once it has answered.
     */
    val hashGenerationListenerMap = HashMap<String, HashGenerationListener>()
    /**
     * Set only by onPaymentSuccess and onPaymentFailure. handlePaymentStatus treats a null value
     * as a cancelled payment.
     */
    var paymentResponse: Any? = null
        private set
    /**
     * While this is true, resetCheckoutState leaves the shown amount as it is.
     */
    var paymentFinished = false

    /**
     * When this is true, the next onError is shown as an EMI error instead of being passed to the
     * merchant listener. Both onError and emiDetailsReceived clear it.
     */
    var emiErrorShown = false
    var savedCardSheetShown = false
    var bankSheetShown = false
    var savedCardSheetActive = false
    var bankSheetActive = false
    var cancelDialogVisible = false

    var emiLiveData = MutableLiveData<ToolTipModel?>()
    var emiDataVisibleLiveData = MutableLiveData<Boolean?>()
    var fragmentBackVisibleLiveData = MutableLiveData<Boolean?>()
        private set
    var networkErrorLiveData = MutableLiveData<Boolean>()
        private set
    var toastMessageLiveData = MutableLiveData<String>()
        private set
    var summaryLiveData = MutableLiveData<String>()
    var siSupportedLiveData = MutableLiveData<Boolean>()
    val countLiveData = MutableLiveData<Int>()
    /**
     * When this is non-null, onMoreOptionsFetched reports the time elapsed since this moment as
     * the page load time.
     */
    var startTimeMillis: Long? = null

    /**
     * These hold doubles as strings, and "0.0" means no charge. applyCharges fills them;
     * resetAmount clears all of them except gstPercentage.
     */
    var additionalCharges = "0.0"
    var amountWithoutCharges = "0.0"
    var gstCharge = "0.0"
    var gstPercentage = "0.0"

    /**
     * Used as the fallback in offerDetailsListener.onError. Nothing is shown when it is null.
     */
    var currentPaymentMode: PaymentMode? = null
    val appContext: Application = application

    private var currentAmountLiveData = MutableLiveData<String?>()

    // Shows the options of an offer; on error falls back to the options of the current payment mode.
    val offerDetailsListener: OnCheckOfferDetailsListener = object : OnCheckOfferDetailsListener {
        override fun onOfferDetailsReceived(paymentMode: PaymentMode) {
            showOptionsIfAny(paymentMode.optionDetail, paymentMode.type)
        }

        override fun onError(errorResponse: ErrorResponse) {
            CheckoutEventTracker.trackError(appContext, errorResponse.errorMessage)
            currentPaymentMode?.let { showOptionsForType(it) }
        }

        override fun showProgressDialog(showDialog: Boolean) {
            progressVisibleLiveData.setValue(showDialog)
        }
    }

    /**
     * When no BIN info arrives, the card is treated as not supporting standing instructions.
     */
    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        if (cardBinInfo == null) {
            siSupportedLiveData.value = false
        } else {
            siSupportedLiveData.value = cardBinInfo.isSiSupported
        }
    }

    override fun onMoreOptionsFetched(paymentModes: ArrayList<PaymentMode>?) {

        // Example: a start of 10,000 ms and a current time of 12,700 ms give 2,700 ms. toSeconds
        // truncates this to 2, so the event reads "2 seconds".
        startTimeMillis?.let {
            // Errors while tracking are caught, so the payment modes below are still published.
            try {
                val properties = CheckoutEventTracker.buildBaseEvent()
                val checkoutTimeMillis = System.currentTimeMillis() - it
                val checkoutLoadTimeInSec =
                    TimeUnit.MILLISECONDS.toSeconds(checkoutTimeMillis)
                properties.put("checkout_page_load_time", "$checkoutLoadTimeInSec seconds")
                properties.put("event_value", "Checkout Screen Loaded")
                CheckoutEventTracker.sendEvent(appContext, properties)

            } catch (e: Exception) {
                e.printStackTrace()
            }


        }
        // An empty list is turned into null, so observers only have to check for one empty case.
        if (paymentModes == null || paymentModes.size == 0) {
            paymentModesLiveData.setValue(null)
        } else {
            paymentModesLiveData.setValue(paymentModes)
        }
    }

    /**
     * A visible snackbar is dismissed first, and the shared helper references to it are cleared,
     * so it does not stay on the next screen.
     */
    fun navigateTo(fragment: Fragment, tag: String?) {
        PayuUiHelper.snackbar?.let {
            if (it.isShown) {
                PayuUiHelper.snackbar?.dismiss()
                PayuUiHelper.snackbar = null
                PayuUiHelper.messageView = null
                PayuUiHelper.iconView = null
            }
        }
        val request = FragmentRequest()
        request.fragment = fragment
        request.tag = tag
        navigationLiveData.setValue(request)
    }

    override fun onQuickOptionsFetched(
        paymentModes: ArrayList<PaymentMode>?,
        shouldAuthenticate: Boolean
    ) {
        // A null or empty list posts null. Otherwise the list and shouldAuthenticate are posted
        // together in one state object.
        if ((paymentModes == null) || (paymentModes.size == 0)) {
            quickOptionsLiveData.setValue(null)
        } else {
            val state = PaymentOptionsState()
            state.paymentOptions = paymentModes
            state.shouldAuthenticate = shouldAuthenticate
            quickOptionsLiveData.setValue(state)
        }
    }

    override fun onPaymentSuccess(response: Any) {
        paymentResponse = response
        handlePaymentStatus(PaymentStatus.SUCCESS)
    }

    override fun onPaymentFailure(response: Any) {
        paymentResponse = response
        handlePaymentStatus(PaymentStatus.FAILED)
    }

    override fun onPaymentCancel() {
        handlePaymentStatus(PaymentStatus.CANCELLED)
    }

    /**
     * The map must contain "hashName", or the !! throws. This model passes itself as the listener,
     * so the generated hash comes back through onHashGenerated, which finds this listener by key.
     */
    override fun generateHash(
        map: HashMap<String, String>,
        hashGenerationListener: HashGenerationListener
    ) {
        hashGenerationListenerMap[map["hashName"]!!] = hashGenerationListener
        SdkUiInitializer.checkoutProListener?.generateHash(map, this)
    }

    // Builds the end of the standing instruction summary: amount, interval and billing cycle.
    fun buildSubscriptionSummary(
        siDetails: PayUSIParams,
        billingInterval: Int?,
        isAdhocOrOnce: Boolean
    ): String {
        // Example: billingInterval 3 with MONTHLY gives intervalText "every 3 " and
        // billingFrequency "months ". billingInterval 1 gives "" and "every month ". ONCE or ADHOC
        // leaves both empty. billingInterval must be non-null unless isAdhocOrOnce is true.
        var amountWithCurrency = appContext.getString(
            R.string.amount_with_rupee_symbol,
            siDetails.billingAmount
        )
        val intervalText =
            if (!isAdhocOrOnce && billingInterval!! > 1) "every $billingInterval " else ""
        var billingFrequency = ""
        val cycle: String? = when (siDetails.billingCycle) {
            PayUBillingCycle.YEARLY -> {
                "year"
            }
            PayUBillingCycle.MONTHLY -> {
                "month"
            }
            PayUBillingCycle.DAILY -> {
                "day"
            }
            PayUBillingCycle.WEEKLY -> {
                "week"
            }
            else -> null
        }
        // When the interval is above 1, "every N" is already in intervalText, so only the plural
        // cycle word is added here.
        if (!isAdhocOrOnce) billingFrequency =
            if (billingInterval!! > 1) cycle + "s " else "every $cycle "
        return appContext.getString(
            R.string.payu_si_header_summary_end,
            amountWithCurrency,
            intervalText,
            billingFrequency
        )
    }

    /**
     * Picks the next fragment from the flow's paymentState. When the flow state or its
     * paymentState is null, nothing happens.
     */
    override fun loadNextState(paymentModel: PaymentModel) {
        val fragment: Fragment
        val paymentFlowState = paymentModel.paymentFlowState
        val paymentState = paymentFlowState?.paymentState
        if (paymentState != null) {
            when (paymentState) {
                PaymentState.CARD -> {
                    // CARD only moves on when paymentOptionList has items. paymentOption is cast
                    // to CardOption to read the BIN's additional charge.
                    if (paymentModel.paymentOptionList != null
                        && !paymentModel.paymentOptionList.isNullOrEmpty()
                    ) {
                        // Holds the flow's PaymentState, which is passed on under "paymentState".
                        val cardOption =
                            paymentModel.paymentFlowState!!.paymentState!!
                        val additionalCharge =
                            (paymentModel.paymentOption as CardOption).cardBinInfo?.additionalCharge
                        val allBanks =
                            paymentModel.paymentOptionList!!
                        val fragmentBank = NetBankingFragment()
                        val args = Bundle()
                        args.putParcelableArrayList("allBanksList", allBanks)
                        args.putSerializable("paymentType", PaymentType.CARD)
                        args.putSerializable("paymentState", cardOption)
                        args.putSerializable("additionalCharge", additionalCharge)
                        fragmentBank.arguments = args
                        navigateTo(fragmentBank, null)

                    }
                }
                // EMI, BNPL and NEW_CARD all open AddCardFragment. The option list goes under
                // "emiList" and the state tells the fragment which of these flows it is in.
                PaymentState.EMI,
                PaymentState.BNPL,
                PaymentState.NEW_CARD -> {
                    if (paymentModel.paymentOptionList != null
                        && !paymentModel.paymentOptionList.isNullOrEmpty()
                    ) {
                        val optionEmi = paymentModel.paymentOptionList!!
                        val addCardFragment = AddCardFragment()
                        val emiBundle = Bundle()
                        emiBundle.putParcelableArrayList("emiList", optionEmi)
                        emiBundle.putSerializable("paymentState", paymentState)
                        addCardFragment.arguments = emiBundle
                        navigateTo(addCardFragment, null)
                    }
                }
                // NET_BANKING passes the whole PaymentModel to the details screen, tagged
                // "NBDetailsFragment".
                PaymentState.NET_BANKING -> {
                    fragment = NetBankingDetailsFragment()
                    val nbDetails = Bundle()
                    nbDetails.putParcelable("paymentModel", paymentModel)
                    fragment.arguments = nbDetails
                    navigateTo(fragment, "NBDetailsFragment")
                }
                else -> {
                    // Any other state opens WalletFragment with the whole PaymentModel.
                    fragment = WalletFragment()
                    val bundleWallet = Bundle()
                    bundleWallet.putParcelable("paymentModel", paymentModel)
                    fragment.arguments = bundleWallet
                    navigateTo(fragment, "WalletFragment")
                }
            }
        }
    }

    override fun setWebViewProperties(webView: WebView?, bank: Any?) {
        SdkUiInitializer.checkoutProListener?.setWebViewProperties(
            webView,
            bank
        )
    }

    /**
     * Only CARD quick options react here. Their first option detail opens the saved card sheet,
     * and other types are ignored.
     */
    fun onQuickOptionSelected(paymentMode: PaymentMode) {
        val paymentType = paymentMode.type
        if (paymentType != null) {
            if (paymentType == PaymentType.CARD) {
                CheckoutEventTracker.trackCtaClick(
                    appContext,
                    "Saved Card",
                    "Quick Options",
                    paymentMode.isOfferAvailable
                )
                showSavedCardSheet(paymentMode.type, paymentMode.optionDetail?.get(0))
            }
        }
    }

    /**
     * Does nothing when the type or the option is null. selectedOption is set before the type is
     * checked, so a type other than CARD or UPI_INTENT still changes it but opens no sheet.
     */
    fun showSavedCardSheet(
        paymentType: PaymentType?,
        savedCardOption: PaymentOption?
    ) {
        if (paymentType != null) {
            if (savedCardOption != null) {
                selectedOption = savedCardOption
                when (paymentType) {
                    PaymentType.CARD -> {
                        savedCardSheetActive = true
                        cancelDialogVisible = false
                        bankSheetActive = false
                        bankSheetShown = false
                        savedCardSheetShown = false
                        sheetLayoutLiveData.setValue(R.layout.bottom_sheet_saved_card)
                    }
                    PaymentType.UPI_INTENT -> {
                        bankSheetActive = true
                        savedCardSheetActive = false
                        cancelDialogVisible = false
                        bankSheetShown = false
                        savedCardSheetShown = false
                        sheetLayoutLiveData.setValue(R.layout.bottom_sheet_bank)
                    }
                    else -> {}
                }
            }
        }
    }

    fun handleBack() {
        val config: BaseConfig? = SdkUiInitializer.apiLayer?.config
        // When the config exists and its exit confirmation is off, back cancels at once. A null
        // config shows the confirmation instead.
        if ((config != null) && !config.showExitConfirmationOnCheckoutScreen) {
            cancelCheckout()
        } else {
            // Repeated back presses while the confirmation is showing do nothing. Opening it
            // clears the other sheet flags and the selected option.
            if (!cancelDialogVisible) {
                savedCardSheetActive = false
                cancelDialogVisible = true
                bankSheetActive = false
                bankSheetShown = false
                savedCardSheetShown = false
                selectedOption = null
                sheetLayoutLiveData.setValue(R.layout.payu_cancel_payment_confirmation)

            }
        }
    }

    /**
     * An empty map reports an error and stops. Otherwise every null or empty value is reported,
     * but the map is still passed on. The listener is the one stored under the last key seen in
     * the loop, and it is removed afterwards. Example: {"payment_hash": ""} posts an error for
     * "payment_hash" and still sends the map to that key's listener.
     */
    override fun onHashGenerated(map: HashMap<String, String?>) {
        when {
            map.size < 1 -> {
                reportMissingHash("")
                return
            }
            else -> {
                var hashKey = ""
                for ((key, value) in map.entries) {
                    hashKey = key
                    if (value != null) {
                        if (value.isEmpty()) {
                            reportMissingHash(key)
                        }
                    } else {
                        reportMissingHash(key)
                    }
                }
                SdkUiInitializer.baseHashGenerationListener = hashGenerationListenerMap[hashKey]
                SdkUiInitializer.baseHashGenerationListener?.onHashGenerated(map)
                hashGenerationListenerMap.remove(hashKey)
            }
        }
    }

    /**
     * The hash name is put before the localized message, and the result is posted for the UI to
     * show.
     */
    fun reportMissingHash(hashName: String) {
        val errorResponse = ErrorResponse()
        errorResponse.errorMessage =
            hashName + " " + appContext.getString(R.string.payu_hash_cannot_be_null_or_empty)
        errorLiveData.setValue(errorResponse)
    }

    /**
     * The loader is hidden first. The branch depends on paymentResponse: when it is null, any
     * status is reported as a cancel with true. When it is set, SUCCESS and FAILED are tracked and
     * forwarded with it, and other statuses send nothing.
     */
    fun handlePaymentStatus(paymentStatus: PaymentStatus) {
        loaderHideLiveData.setValue(true)
        paymentResponse?.apply {
            when (paymentStatus) {
                PaymentStatus.SUCCESS -> {
                    CheckoutEventTracker.trackPaymentEvent(
                        appContext,
                        "Payment Successful",
                        paymentResponse
                    )
                    SdkUiInitializer.checkoutProListener?.onPaymentSuccess(paymentResponse as Any)
                }
                PaymentStatus.FAILED -> {
                    CheckoutEventTracker.trackPaymentEvent(
                        appContext,
                        "Payment Failed",
                        paymentResponse
                    )
                    SdkUiInitializer.checkoutProListener?.onPaymentFailure(paymentResponse as Any)
                }
                else -> {}
            }
        } ?: run {
            CheckoutEventTracker.trackPaymentEvent(appContext, "Payment Canceled", null)
            SdkUiInitializer.checkoutProListener?.onPaymentCancel(true)
        }
    }

    /**
     * A back stack of one entry, or the quick options screen on top (tagged
     * "PaymentOptionFragment" by loadCheckoutData), is handled like a back press. Returning to any
     * other screen except ResultFragment clears the snackbar, restores the base amount and back
     * controls, and unregisters and clears the shared network receiver before posting true to
     * receiverRegisteredLiveData.
     */
    fun handleBackStackChange(fragmentBackStackEntryCount: Int, topFragmentName: String?) {
        when {
            (fragmentBackStackEntryCount - 1) == 0 -> {
                handleBack()
            }
            topFragmentName.equals("PaymentOptionFragment", ignoreCase = true) -> {
                handleBack()
            }
            else -> {
                if (!topFragmentName.equals("ResultFragment", ignoreCase = true)) {
                    PayuUiHelper.snackbar?.let {
                        if (it.isShown) {
                            PayuUiHelper.snackbar?.dismiss()
                            PayuUiHelper.snackbar = null
                            PayuUiHelper.messageView = null
                            PayuUiHelper.iconView = null
                        }
                    }
                    resetAmount()
                    fragmentBackVisibleLiveData.setValue(true)
                    backEnabledLiveData.setValue(true)
                    NetworkReceiverManager.receiver?.let {
                        appContext.unregisterReceiver(it)
                        NetworkReceiverManager.receiver = null
                    }
                    receiverRegisteredLiveData.setValue(true)
                }
            }
        }
    }

    /**
     * The extra charge comes from the BIN info for saved cards and from the option itself
     * otherwise. The flow state is null, so the payment goes straight out. When apiLayer is null,
     * only the two LiveData flags change.
     */
    fun makeDirectPayment(paymentOption: PaymentOption) {
        backEnabledLiveData.setValue(true)
        summaryVisibleLiveData.setValue(true)
        var discountCharges: Double? = null
        if (paymentOption is SavedCardOption) {
            val cardBinInfo = paymentOption.cardBinInfo
            discountCharges =
                cardBinInfo?.additionalCharge
        } else {
            discountCharges =
                paymentOption.additionalCharge
        }

        SdkUiInitializer.apiLayer?.let { apiLayer ->
            val paymentModel = PaymentModel()
            paymentModel.paymentOption = paymentOption
            paymentModel.paymentFlowState = null
            apiLayer.makePayment(
                paymentModel,
                PayuUiHelper.buildToolbar(
                    appContext,
                    discountCharges
                )
            )
        }
    }

    /**
     * Reports the cancel with false, while handlePaymentStatus passes true when there is no
     * response.
     */
    fun cancelCheckout() {
        PayuUiHelper.snackbar?.let {
            if (it.isShown) {
                PayuUiHelper.snackbar?.dismiss()
                PayuUiHelper.snackbar = null
                PayuUiHelper.messageView = null
                PayuUiHelper.iconView = null
            }
        }
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(false)
        loaderHideLiveData.setValue(true)
    }


    override fun showProgressDialog(showDialog: Boolean) {
        progressVisibleLiveData.setValue(showDialog)
    }

    fun resetCheckoutState() {
        // The flags are read before they are cleared below. The amount is reset only when a sheet
        // was open and the payment has not finished.
        if ((savedCardSheetActive || bankSheetActive) && !paymentFinished) {
            resetAmount()
        }
        selectedOption = null
        savedCardSheetActive = false
        cancelDialogVisible = false
        bankSheetActive = false
        bankSheetShown = false
        savedCardSheetShown = false
    }

    /**
     * When the EMI flag is set, the error is shown as an EMI error and the flag is cleared. An
     * empty message clears the flag but posts nothing.
     */
    override fun onError(errorResponse: ErrorResponse) {
        CheckoutEventTracker.trackError(appContext, errorResponse.errorMessage)
        if (emiErrorShown) {
            emiErrorShown = false
            if (!errorResponse.errorMessage.isNullOrEmpty()) {
                emiErrorLiveData.setValue(
                    EmiError(errorResponse.errorMessage!!, R.drawable.payu_emi)
                )
            }
        } else {
            loaderHideLiveData.setValue(true)
            SdkUiInitializer.checkoutProListener?.onError(errorResponse)
        }
    }

    /**
     * Opens the quick options screen and fills the header. An amount that cannot be parsed reaches
     * formatAmount as null, and the merchant name is cut to 25 characters.
     */
    fun loadCheckoutData() {
        navigateTo(QuickOptionsFragment(), "PaymentOptionFragment")
        amountTextLiveData.value = PaymentUtils.formatAmount(
            SdkUiInitializer.apiLayer
                ?.payUPaymentParams
                ?.amount
                ?.toDoubleOrNull(),
            appContext
        )
        merchantNameLiveData.value = appContext.getString(
            R.string.pay_merchant,
            SdkUiInitializer.apiLayer?.config?.merchantName?.take(25)
        )
        SdkUiInitializer.apiLayer?.config?.merchantLogo?.let { drawableId ->
            merchantLogoLiveData.value =
                AppCompatResources.getDrawable(appContext, drawableId)
        }
        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        // The subscription summary is built only when standing instruction parameters exist.
        // Without a free trial, the formatted amount set just above is put into the opening text,
        // so that assignment must come first.
        if (siParams != null) {
            val billingInterval = (siParams.billingInterval)
            val isAdhocOrOnce =
                PayUBillingCycle.ONCE == siParams.billingCycle || PayUBillingCycle.ADHOC == siParams.billingCycle
            summaryLiveData.value = if (siParams.isFreeTrial) {
                appContext.getString(R.string.payu_si_header_summary_start_with_free_trial) + " " + buildSubscriptionSummary(
                    siParams,
                    billingInterval,
                    isAdhocOrOnce
                )
            } else {
                appContext.getString(R.string.payu_si_header_summary_start_without_free_trial)
                    .format(amountTextLiveData.value) + " " + buildSubscriptionSummary(
                    siParams,
                    billingInterval,
                    isAdhocOrOnce
                )
            }
        }
    }

    /**
     * Puts the shown amount back to the base payment amount. gstPercentage keeps its last value.
     */
    fun resetAmount() {
        additionalCharges = "0.0"
        amountWithoutCharges = "0.0"
        gstCharge = "0.0"

        amountTextLiveData.value = PaymentUtils.formatAmount(
            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull(),
            appContext
        )
    }

    /**
     * When several modes share the type, the last one wins. No match or an empty list leaves the
     * screen unchanged.
     */
    fun showOptionsForType(paymentMode: PaymentMode) {
        val availableModes = paymentModesLiveData.value!!
        val optionType = paymentMode.type!!
        var detailList: ArrayList<PaymentOption>? = null
        for (availableMode in availableModes) {
            if (availableMode.type == optionType) {
                detailList = availableMode.optionDetail
            }
        }
        detailList?.takeIf { it.isNotEmpty() }?.let { options ->
            showBankList(options, paymentMode.type!!)
        }
    }

    fun showBankList(list: ArrayList<PaymentOption>, paymentType: PaymentType) {
        // Only the last quick option of the given type is passed on as the saved list.
        var paymentModes: ArrayList<PaymentMode>? = null
        val quickOptions = quickOptionsLiveData.value?.paymentOptions
        if (!quickOptions.isNullOrEmpty()) {
            for (mode in quickOptions) {
                if (mode.type == paymentType) {
                    paymentModes = arrayListOf(mode)
                }
            }
        }
        // savedBanksList is null when no quick option has this type. The full list is always
        // passed.
        val fragment: Fragment = NetBankingFragment()
        val bundle = Bundle()
        bundle.putParcelableArrayList("savedBanksList", paymentModes)
        bundle.putParcelableArrayList("allBanksList", list)
        bundle.putSerializable("paymentType", paymentType)
        fragment.arguments = bundle
        navigateTo(fragment, null)
    }

    /**
     * A single entry is opened up and its own optionList is shown. Several entries are shown as
     * they are, and an empty list shows nothing.
     */
    override fun emiDetailsReceived(emiList: ArrayList<PaymentOption>) {
        emiErrorShown = false
        if (emiList.isNotEmpty()) {
            if (emiList.size == 1) {
                showOptionsIfAny(emiList[0].optionList, PaymentType.EMI)
            } else {
                showOptionsIfAny(emiList, PaymentType.EMI)
            }
        }
    }

    fun showOptionsIfAny(options: ArrayList<PaymentOption>?, paymentType: PaymentType?) {
        // Shows the bank list only for a non-empty list with a known type.
        if (options != null && options.size > 0 && paymentType != null) {
            showBankList(options, paymentType)
        }
    }

    // Splits the charge into its base and GST parts and adds it to the shown amount.
    fun applyCharges(charge: Double?, gst: Double?) {
        // A null or zero charge just restores the base amount.
        if ((charge == null || charge == 0.0)) {
            resetAmount()
        } else {
            additionalCharges = charge.toString()
            gstPercentage = gst.toString()
            var baseAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()
            // gst must be non-null here. Example: charge 118 with gst 18 gives 118 / 1.18 ≈ 100
            // without charges and a GST part of about 18. With an amount of 500, the shown total
            // becomes 618.
            amountWithoutCharges = (charge / (1 + gst!! / 100)).toString()
            gstCharge = (charge - amountWithoutCharges.toDouble()).toString()
            baseAmount =
                if (baseAmount != null) baseAmount + additionalCharges.toDouble() else null
            amountTextLiveData.value =
                PaymentUtils.formatAmount(baseAmount, appContext)

        }
    }
}
