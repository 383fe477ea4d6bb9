/*
 * Drives a payment checkout screen. It asks the API layer from SdkUiInitializer for payment
 * options and keeps the results in LiveData fields. It turns the user's choices into fragment
 * requests (fragmentRequest) or bottom-sheet layouts (layoutId). It also implements the API
 * layer's callback interfaces, so option lists, EMI lists, card BIN info, hash requests and
 * transaction outcomes come back here and are passed on to the merchant listener from
 * SdkUiInitializer.getCheckoutProListener(). Five boolean flags record which bottom sheet is open,
 * and onNextClicked reads them to choose its action. fetchPaymentOptions is expected to run first,
 * because the NB, WALLET, UPI and default-option paths read otherOptions with !!.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.graphics.drawable.Drawable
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
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUBillingCycle
import com.payu.base.models.PayUSIParams
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.managers.NetworkStateManager
import com.payu.ui.model.models.ErrorDetails
import com.payu.ui.model.models.PaymentModeList
import com.payu.ui.model.models.PaymentOutcome
import com.payu.ui.model.models.TabItem
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.CardUtils
import com.payu.ui.model.utils.UiUtils
import com.payu.ui.view.fragments.AddCardFragment
import com.payu.ui.view.fragments.AddNetBankingDetailsFragment
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.view.fragments.PaymentOptionsFragment
import com.payu.ui.view.fragments.SavedCardsFragment
import com.payu.ui.view.fragments.WalletFragment

/**
 * Registers itself as the listener for option fetches, EMI details, card BIN info, hash generation
 * and transaction results, so the API layer calls back into this instance, and each callback
 * updates LiveData or forwards to the merchant listener.
 */
class PaymentViewModel(application: Application) : AndroidViewModel(application),
    OnFetchPaymentOptionsListener,
    PayUHashGenerationListener, BaseTransactionListener,OnEmiDetailsListener, OnCardBinInfoListener {

    /**
     * The Application context is used for string and drawable lookups, so no Activity reference is
     * held across configuration changes.
     */
    private val context = application
    /**
     * Saved or recent modes wrapped with the shouldAuthenticate flag, which is stored in
     * `available`; null when the fetched list is null or empty.
     */
    var quickOptions = MutableLiveData<PaymentModeList>()
    /**
     * The full list of payment modes from onMoreOptionsFetched; null when that list is null or
     * empty.
     */
    var otherOptions = MutableLiveData<java.util.ArrayList<PaymentMode>>()
    /**
     * Each value set by showFragment carries a fragment plus an optional tag that
     * handleFragmentBack later compares against.
     */
    var fragmentRequest = MutableLiveData<TabItem>()
    var progressVisible = MutableLiveData<Boolean>()
    var amountText = MutableLiveData<String>()
    var merchantNameText = MutableLiveData<String>()

    val merchantLogo = MutableLiveData<Drawable>()
    /**
     * The layout resource for the bottom sheet, always set together with one of the state flags
     * below.
     */
    val layoutId = MutableLiveData<Int>()
    val errorResponse = MutableLiveData<ErrorResponse>()
    /**
     * Set true on success, failure, cancel, a non-EMI error and cancelTransaction.
     */
    val transactionEnded = MutableLiveData<Boolean>()
    val emiRequested = MutableLiveData<Boolean>()
    val cardLoading = MutableLiveData<Boolean>()
    val toolbarVisible = MutableLiveData<Boolean>()
    val sheetVisible = MutableLiveData<Boolean>()
    val processing = MutableLiveData<Boolean>()
    /**
     * Set true only by handleFragmentBack when the user leaves a nested fragment.
     */
    val cancelPending = MutableLiveData<Boolean>()
    val errorMessage = MutableLiveData<ErrorDetails>()
    val savedCardOption = MutableLiveData<SavedCardOption>()
    val freeTrialVisible = MutableLiveData<Boolean>()
    val offerVisible = MutableLiveData<Boolean>()
    val offerLoading = MutableLiveData<Boolean>()
    val paymentOption = MutableLiveData<PaymentOption>()
    /**
     * Either 4 (no BIN info or AMEX) or 3, as chosen in updateCardScheme.
     */
    val cvvLength = MutableLiveData<Int>()
    val cvvValid = MutableLiveData<Boolean>()
    var cvvInfo = MutableLiveData<ToolTipModel>()
    var cvvHelpVisible = MutableLiveData<Boolean>()
    var cvvLoading = MutableLiveData<Boolean>()
    var offerDetailVisible = MutableLiveData<Boolean>()
    var offerDetailText = MutableLiveData<String>()
    /**
     * The last response from onPaymentSuccess or onPaymentFailure; handlePaymentStatus forwards it
     * when it is set and otherwise reports a cancel.
     */
    var transactionResponse: Any? = null

    /**
     * Set by openPaymentType and read by onNextClicked; cleared by resetPaymentState and by the
     * exit-confirmation branch of onBackPressed.
     */
    var selectedOption: PaymentOption? = null

    /**
     * Sheet flags: each set*State method turns on exactly one of these five and turns off the
     * rest, and resetPaymentState clears them all. The setter names do not match the flags:
     * setWalletState sets resultState, and setOrderDetailsState sets walletState.
     */
    var resultState: Boolean = false
    var walletState: Boolean = false
    var savedCardState: Boolean = false
    var exitState: Boolean = false
    var optionState: Boolean = false
    /**
     * True only between choosing EMI and either emiDetailsReceived or onError, and it decides
     * which branch onError takes.
     */
    var emiFlowActive: Boolean = false

    // Hash generation listeners keyed by hashName
    private var hashListeners = HashMap<String, HashGenerationListener>()
    
    /** Currently selected payment mode by the user */
    var selectedMode: PaymentMode? = null

    /** Summary of the standing instruction (SI) billing shown in the header */
    var summaryText = MutableLiveData<String>()
    /**
     * Set from onCardBinInfo; false when the BIN info is null.
     */
    var siSupported = MutableLiveData<Boolean>()
    val cardBorderRes = MutableLiveData<Int>()


    /**
     * Shows the options fragment under the tag "PaymentOptionFragment", which handleFragmentBack
     * checks for, then fills the header. buildSiSummary runs last because its no-free-trial text
     * reads amountText.value set just above.
     */
    fun loadPaymentHeaders() {
        showFragment(PaymentOptionsFragment(),"PaymentOptionFragment")
        amountText.value = context.getString(R.string.amount_with_rupee_symbol, SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount)
        // Only the first 20 characters of the merchant name are kept; for example, a 25-character
        // name shows its first 20.
        merchantNameText.value = context.getString(R.string.pay_merchant,SdkUiInitializer.getApiLayer()?.config?.merchantName?.take(20))
        SdkUiInitializer.getApiLayer()?.config?.let {
            merchantLogo.value = AppCompatResources.getDrawable(context, it.merchantLogo)
        }
        buildSiSummary()
    }

    /**
     * Does nothing without SI params. ONCE and ADHOC cycles count as one-time, so
     * buildSiBillingText leaves out the interval and cycle words for them.
     */
    fun buildSiSummary() {
        val payUPaymentParams = SdkUiInitializer.getApiLayer()?.payUPaymentParams
        val payUSIParams = payUPaymentParams?.payUSIParams
        payUSIParams?.let {
            val billingInterval = payUSIParams.billingInterval
            val isOneTimePayment =
                (payUSIParams.billingCycle == PayUBillingCycle.ONCE || payUSIParams.billingCycle == PayUBillingCycle.ADHOC)
            if(payUSIParams.isFreeTrial){
                summaryText.value =
                    "${getApplication<Application>().getString(R.string.payu_si_header_summary_start_with_free_trial)} ${buildSiBillingText(payUSIParams, billingInterval, isOneTimePayment)}"
            }else{
                summaryText.value =
                    "${String.format(getApplication<Application>().getString(R.string.payu_si_header_summary_start_without_free_trial), amountText.value)} ${buildSiBillingText(payUSIParams, billingInterval, isOneTimePayment)}"
            }
        }
    }

    /**
     * Clears emiFlowActive first so that a stale EMI flag cannot route a later error inline, then
     * dispatches on the mode type.
     */
    fun onPaymentModeSelected(paymentMode: PaymentMode) {
        emiFlowActive = false
        when (paymentMode.type) {
            PaymentType.CARD -> {
                // Saved cards are listed only when they exist and no authentication is needed
                if (quickOptions.value != null && !quickOptions.value!!.paymentModes.isNullOrEmpty() && !quickOptions.value?.available!!) {
                    // All quick modes are handed to the saved-cards list; this branch is taken
                    // only when `available` (shouldAuthenticate) is false.
                    showFragment(SavedCardsFragment.newInstance(quickOptions.value?.paymentModes!!, false), null)
                } else {
                    showFragment(AddCardFragment(), null)
                }
            }
            PaymentType.NB, PaymentType.WALLET -> {
                var offerOption: PaymentOption? = null
                // The loop does not stop at the first match, so if several modes share the type,
                // the first option of the last matching mode is used.
                for (mode in otherOptions.value!!) {
                    if (mode.type == paymentMode.type && !mode.optionDetail.isNullOrEmpty()) {
                        offerOption = mode.optionDetail?.get(0)
                    }
                }
                if (offerOption != null && paymentMode.isOfferAvailable) {
                    // selectedMode is stored so that offerListener.onError can fall back to
                    // openDefaultOptions for this mode.
                    selectedMode = paymentMode
                    SdkUiInitializer.getApiLayer()?.checkOfferDetails(offerOption, offerListener)
                } else {
                    openDefaultOptions(paymentMode)
                }
            }
            PaymentType.EMI -> {
                // Set before the request so that an error from emiDetails is shown inline by
                // onError instead of ending the transaction.
                emiFlowActive = true
                SdkUiInitializer.getApiLayer()?.emiDetails(this)
            }
            PaymentType.UPI -> {
                var upiOptions: ArrayList<PaymentOption>? = null
                // As with offers, the options of the last mode with a matching type win.
                for (mode in otherOptions.value!!) {
                    if (mode.type == paymentMode.type) {
                        upiOptions = mode.optionDetail
                    }
                }
                if (upiOptions != null && upiOptions.size > 0) {
                    // More than one option opens the list. A single UPI option opens the VPA
                    // wallet screen directly. A single non-UPI option opens the list only when it
                    // is UPI_INTENT with intent options present; otherwise nothing happens.
                    if (upiOptions.size != 1) {
                        openOptionList(upiOptions, paymentMode.type!!)
                    } else if (CardUtils.instance.containsPaymentType(
                            upiOptions,
                            PaymentType.UPI
                        )
                    ) {
                        val upiOption = upiOptions.find { it.paymentType == PaymentType.UPI }
                        upiOption?.let {
                            // The model carries the single UPI option with flow state VPA for
                            // WalletFragment.
                            val paymentFlowState = PaymentFlowState()
                            paymentFlowState.paymentState = PaymentState.VPA
                            val paymentModel = PaymentModel()
                            paymentModel.paymentOption = it
                            paymentModel.paymentFlowState = paymentFlowState
                            showFragment(
                                WalletFragment.newInstance(
                                    paymentModel
                                ),
                                "WalletFragment"
                            )
                        }
                    } else {
                        val intentOptions = CardUtils.instance.getUpiIntentOptions(upiOptions)
                        if (CardUtils.instance.containsPaymentType(upiOptions, PaymentType.UPI_INTENT) && intentOptions != null && intentOptions.size > 0) {
                            openOptionList(upiOptions, paymentMode.type!!)
                        }
                    }
                }
            }
            PaymentType.L1_OPTION -> {
                // Opens the mode's first option through openPaymentType, which for L1_OPTION sets
                // optionState and the bank sheet.
                openPaymentType(paymentMode.type, paymentMode.optionDetail?.get(0))
            }
            else -> {}
        }
    }

    /**
     * Opens the options of the last mode with the same type in otherOptions; no match or an empty
     * list opens nothing.
     */
    fun openDefaultOptions(paymentMode: PaymentMode){
        val paymentType = paymentMode.type!!
        var nbOptions: ArrayList<PaymentOption>? = null
        for (mode in otherOptions.value!!) {
            if (mode.type == paymentType) {
                nbOptions = mode.optionDetail
            }
        }
        nbOptions?.let { options ->
            if (options.size > 0) {
                openOptionList(options, paymentMode.type!!)
            }
        }
    }

    /**
     * The recent entry is the last quick mode of the same type, wrapped in a one-element list; it
     * stays null when there is none.
     */
    fun openOptionList(options: ArrayList<PaymentOption>, paymentType: PaymentType) {
        var nbRecentOption: ArrayList<PaymentMode>? = null
        quickOptions.value?.paymentModes?.let { recentNbOption ->
            if (recentNbOption.isNotEmpty()) {
                for (mode in recentNbOption) {
                    if (mode.type == paymentType) {
                        nbRecentOption = arrayListOf(mode)
                    }
                }
            }
        }
        showFragment(
            NetBankingFragment.newInstance(
                nbRecentOption,
                options,
                paymentType
            ), null
        )
    }

    /**
     * Acts only on L1_OPTION modes and ignores every other type.
     */
    fun openLevelOneOption(paymentMode: PaymentMode){
        if (paymentMode.type == PaymentType.L1_OPTION) {
            val option = paymentMode.optionDetail?.get(0)
            openPaymentType(paymentMode.type,option)
        }
    }

    /**
     * Needs both a type and an option; otherwise nothing changes. Types other than CARD, NB and
     * L1_OPTION only record selectedOption without opening a sheet.
     */
    fun openPaymentType(paymentType: PaymentType?, option: PaymentOption?){
        paymentType?.let { type ->
            option?.let { paymentOption ->
                selectedOption = paymentOption
                when(type){
                    PaymentType.CARD -> {
                        setSavedCardState()
                        layoutId.value = R.layout.bottom_sheet_saved_card
                    }
                    // Sets optionState inline, with no setter, so onNextClicked publishes
                    // selectedOption and applies its additional charge.
                    PaymentType.NB, PaymentType.L1_OPTION -> {
                        optionState = true
                        savedCardState = false
                        exitState = false
                        walletState = false
                        resultState = false
                        layoutId.value = R.layout.bottom_sheet_bank
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Reads the config flag with !!, so the API layer and its config must be set. When the flag is
     * false, the transaction is cancelled at once. When it is true, the confirmation sheet opens
     * only if it is not already open, so a second back press while it is shown does nothing.
     */
    fun onBackPressed() {
        val showExitConfirmation = SdkUiInitializer.getApiLayer()?.config?.showExitConfirmationOnCheckoutScreen
        if (!showExitConfirmation!!) {
            cancelTransaction()
        } else {
            if(!exitState){
                setExitState()
                selectedOption = null
                layoutId.value = R.layout.payu_cancel_payment_confirmation
            }
        }
    }

    /**
     * The saved-card sheet state makes onNextClicked publish the card and add its BIN additional
     * charge.
     */
    fun setSavedCardState(){
        resultState = false
        walletState = false
        savedCardState = true
        exitState = false
        optionState = false
    }

    /**
     * Turns on walletState, which makes onNextClicked set offerVisible.
     */
    fun setOrderDetailsState(){
        resultState = false
        walletState = true
        savedCardState = false
        exitState = false
        optionState = false
    }

    /**
     * Turns on resultState, which makes onNextClicked set offerLoading.
     */
    fun setWalletState(){
        resultState = true
        walletState = false
        savedCardState = false
        exitState = false
        optionState = false
    }

    /**
     * The exit-confirmation state makes onNextClicked set freeTrialVisible.
     */
    fun setExitState(){
        resultState = false
        walletState = false
        savedCardState = false
        exitState = true
        optionState = false
    }

    /**
     * Opens the order-details sheet in the walletState mode.
     */
    fun showOrderDetails(){
        sheetVisible.value = true
        setOrderDetailsState()
        layoutId.value = R.layout.order_details_bottom_sheet_layout
    }

    /**
     * Opens the offer-details sheet in the resultState mode.
     */
    fun showOfferDetails(){
        sheetVisible.value = true
        setWalletState()
        layoutId.value = R.layout.layout_offer_details
    }

    /**
     * An empty map posts an error and calls no listener. Each null or empty value posts an error,
     * but the loop keeps going and the listener is still called. The key used is the last one
     * iterated, and HashMap order is unspecified, so with several entries the chosen listener
     * depends on iteration order. The listener is removed after the call, so each stored listener
     * is used at most once.
     */
    override fun onHashGenerated(hashMap: java.util.HashMap<String, String>) {
        if (hashMap.isEmpty()) {
            showHashError("")
            return
        }
        var key = ""
        for ((hashName, value) in hashMap) {
            if (value.isNullOrEmpty()){
                showHashError(hashName)
            }
            key = hashName
        }
        // Get the listener for this specific hash and notify it
        SdkUiInitializer.setBaseHashGenerationListener(hashListeners[key])
        SdkUiInitializer.getBaseHashGenerationListener()?.onHashGenerated(hashMap)
        hashListeners.remove(key) // Clean up after use
    }

    override fun onPaymentSuccess(response: Any) {
        // Stored before handlePaymentStatus, which decides what to report by whether a response is
        // present.
        transactionResponse = response
        handlePaymentStatus(PaymentOutcome.SUCCESS)
    }

    override fun onPaymentFailure(response: Any) {
        transactionResponse = response
        handlePaymentStatus(PaymentOutcome.FAILED)
    }

    override fun onPaymentCancel() {
        handlePaymentStatus(PaymentOutcome.CANCELLED)
    }

    /**
     * Always marks the transaction ended. With a stored response, SUCCESS and FAILED are forwarded
     * with it, and CANCELLED forwards nothing. With no response yet, onPaymentCancel(true) is
     * reported; for example, a cancel before any success or failure takes that path.
     */
    fun handlePaymentStatus(paymentStatus: PaymentOutcome){
        transactionEnded.value = true
        transactionResponse?.let {
            when (paymentStatus) {
                PaymentOutcome.SUCCESS -> {
                    SdkUiInitializer.getCheckoutProListener()?.onPaymentSuccess(transactionResponse!!)
                }
                PaymentOutcome.FAILED -> {
                    SdkUiInitializer.getCheckoutProListener()?.onPaymentFailure(transactionResponse!!)
                }
                else -> {}
            }
        } ?: run {
            SdkUiInitializer.getCheckoutProListener()?.onPaymentCancel(true)
        }
    }

    /**
     * A back stack of one, or the options fragment, goes through onBackPressed. ResultFragment is
     * ignored. Any other fragment clears the snackbar, restores the base amount, stops the network
     * receiver and sets cancelPending.
     */
    fun handleFragmentBack(backStackEntryCount: Int, curFragName: String?) {
        if (backStackEntryCount == 1) {
            onBackPressed()
        } else {
            if(curFragName.equals("PaymentOptionFragment", ignoreCase = true)){
                onBackPressed()
            }else if(curFragName.equals("ResultFragment", ignoreCase = true)){
                //do nothing
            }else{
                // Dismisses the shared snackbar and also clears its stored message and icon in
                // UiUtils.
                if(UiUtils.snackbar?.isShown == true){
                    UiUtils.snackbar?.dismiss()
                    UiUtils.snackbar = null
                    UiUtils.snackbarMessage = null
                    UiUtils.snackbarIcon = null
                }
                resetAmount()
                cvvLoading.value = true
                sheetVisible.value = true
                // The receiver is nulled after unregistering, because unregistering a receiver
                // that is not registered throws IllegalArgumentException on Android.
                NetworkStateManager.receiver?.let {
                    context.unregisterReceiver(it)
                    NetworkStateManager.receiver = null
                }
                cancelPending.value = true
            }
        }
    }

    /**
     * A missing BIN info counts as no SI support.
     */
    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        // Whether the card supports standing instructions
        cardBinInfo?.let {
            siSupported.value = cardBinInfo.isSiSupported
        } ?: run { siSupported.value = false }
    }

    /**
     * The BIN lookup is requested only when SI params exist; otherwise siSupported keeps its last
     * value.
     */
    fun fetchCardBinInfo(cardBin: String) {
        val apiLayer = SdkUiInitializer.getApiLayer()
        apiLayer?.payUPaymentParams?.payUSIParams?.let {
            apiLayer.getCardBinInfo(cardBin,this)
        }
    }


    fun highlightCardBorder() {
        cardBorderRes.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
    }

    /**
     * Worked examples: MONTHLY with interval 3 gives the bullet "every 3 " and the cycle "months
     * "; MONTHLY with interval 1 gives an empty bullet and "every month ". A one-time payment
     * leaves both empty. When the payment is not one-time, billingInterval must be non-null
     * because of the !!.
     */
    fun buildSiBillingText(
        payUSIParams: PayUSIParams,
        billingInterval: Int?,
        isOnetimePayment: Boolean
    ): String {
        val billingIntervalBulletPoint =
            if (!isOnetimePayment && billingInterval!! > 1) {
                "every $billingInterval "
            } else {
                ""
            }

        val billCycleText =
            if (!isOnetimePayment && billingInterval!! <= 1) {
                val billingCycleText = when (payUSIParams.billingCycle) {
                    PayUBillingCycle.YEARLY -> "year"
                    PayUBillingCycle.MONTHLY -> "month"
                    PayUBillingCycle.DAILY -> "day"
                    PayUBillingCycle.WEEKLY -> "week"
                    else -> null
                }
                "every $billingCycleText "
            } else if (!isOnetimePayment && billingInterval!! > 1) {
                val billingCycleText = when (payUSIParams.billingCycle) {
                    PayUBillingCycle.YEARLY -> "year"
                    PayUBillingCycle.MONTHLY -> "month"
                    PayUBillingCycle.DAILY -> "day"
                    PayUBillingCycle.WEEKLY -> "week"
                    else -> null
                }
                "${billingCycleText}${if (billingInterval > 1) "s" else ""} "
            } else {
                ""
            }

        // The billing amount is formatted with the rupee resource, then joined with the bullet and
        // cycle text by the summary-end resource.
        return getApplication<Application>().getString(
            R.string.payu_si_header_summary_end,
            getApplication<Application>().getString(
                R.string.amount_with_rupee_symbol,
                payUSIParams.billingAmount
            ),
            billingIntervalBulletPoint,
            billCycleText
        )
    }

    /**
     * The message starts with the hash name, followed by the resource text, and is posted to
     * errorResponse.
     */
    fun showHashError(key: String?){
        val errorResponse = ErrorResponse()
        errorResponse.errorMessage = "$key ${context.getString(R.string.payu_hash_cannot_be_null_or_empty)}"
        this.errorResponse.value = errorResponse
    }

    /**
     * The flags are checked in a fixed order and only the first true one acts; with all flags
     * false, nothing happens.
     */
    fun onNextClicked(){
        if (savedCardState) {
            val cardOption = selectedOption as? SavedCardOption
            savedCardOption.value = cardOption
            // Uses the card's BIN additional charge; a null or zero charge restores the base
            // amount.
            updateAmount(cardOption?.cardBinInfo?.additionalCharge)
        }else if(exitState){
            freeTrialVisible.value = true
        }else if (optionState) {
            paymentOption.value = selectedOption
            updateAmount(selectedOption?.additionalCharge)
        }else if(walletState){
            offerVisible.value = true
        }else if(resultState){
            offerLoading.value = true
        }
    }

    /**
     * Passes false to onPaymentCancel, whereas handlePaymentStatus passes true when no response
     * was stored.
     */
    fun cancelTransaction(){
        if(UiUtils.snackbar?.isShown == true){
            UiUtils.snackbar?.dismiss()
            UiUtils.snackbar = null
            UiUtils.snackbarMessage = null
            UiUtils.snackbarIcon = null
        }
        SdkUiInitializer.getCheckoutProListener()?.onPaymentCancel(false)
        transactionEnded.value = true
    }

    fun onOfferApplied(){
        processing.value = true
    }

    /**
     * SMAE marks the CVV valid and leaves cvvLength unchanged. A null scheme or AMEX needs 4
     * digits; any other scheme needs 3.
     */
    fun updateCardScheme(cardOption: SavedCardOption?){
        //update cvv field based on card scheme
        if (cardOption?.cardBinInfo?.cardScheme == CardScheme.SMAE) {
            cvvValid.value = true
        } else {
            cvvLength.value = when (cardOption?.cardBinInfo?.cardScheme) {
                null, CardScheme.AMEX, CardScheme.SMAE -> 4
                else -> 3
            }
        }
    }

    /**
     * Only the exact length passes; for example, "123" against a length of 4 is invalid.
     */
    fun validateCvv(cvv: String, length: Int){
        cvvLoading.value = true
        cvvValid.value = (cvv.length == length)
    }

    /**
     * The amount is restored only for the saved-card and option states, the only ones where
     * onNextClicked may have added a charge.
     */
    fun resetPaymentState(){
        if (savedCardState || optionState) {
            resetAmount()
        }
        selectedOption = null
        resultState = false
        walletState = false
        savedCardState = false
        exitState = false
        optionState = false
    }

    /**
     * AMEX gets the CSC tooltip; any other scheme, including null, gets the CVV tooltip.
     */
    fun showCvvInfo(scheme: CardScheme?){
        cvvHelpVisible.value = true
        cvvInfo.value = if(scheme == CardScheme.AMEX)
            ToolTipModel(
                context.getString(R.string.payu_what_is_csc),
                context.getString(R.string.payu_the_card_security_code),
                R.drawable.payu_tt_amex_cvv
            )
        else
            ToolTipModel(
                context.getString(R.string.payu_what_is_cvv),
                context.getString(R.string.payu_the_card_verification_value),
                R.drawable.payu_tt_cvv
            )
    }

    fun hideCvvInfo(){
        cvvHelpVisible.value = false
        cvvLoading.value = true
    }

    override fun emiDetailsReceived(emiList: java.util.ArrayList<PaymentOption>) {
        // Cleared so that later errors take the merchant path; an empty list opens nothing.
        emiFlowActive = false
        openOptionsIfAny(
            emiList,
            PaymentType.EMI
        )
    }

    /**
     * Skips opening when the list is null or empty or the type is null.
     */
    fun openOptionsIfAny(options: ArrayList<PaymentOption>?, paymentType: PaymentType?) {
        if (options != null && options.size > 0 && paymentType != null) {
            openOptionList(options, paymentType)
        }
    }

    /**
     * Hides the offer line when the text is null or empty; otherwise shows and publishes it.
     */
    fun updateOfferDetail(cardOption: SavedCardOption){
        cardOption.offerDetail.let {
            if(it.isNullOrEmpty()){
                offerDetailVisible.value = false
            }else{
                offerDetailVisible.value = true
                offerDetailText.value = cardOption.offerDetail
            }
        }
    }

    /**
     * Holds the last non-zero additional charge as text, not the sum. It is reset to "0.0" by
     * resetAmount.
     */
    var totalAmount = "0.0"
    fun updateAmount(additionalCharges: Double?) {
        additionalCharges?.let {
            if (it != 0.0) {
                totalAmount = it.toString()
                // This local shadows the field. Example: a charge of 10.5 on an amount of "100"
                // shows the rupee text with "110.50", while the field holds "10.5".
                val totalAmount = SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.let { amount -> it + amount.toDouble() }
                amountText.value =
                    context.getString(
                        R.string.amount_with_rupee_symbol,
                        String.format("%.2f", totalAmount)
                    )
            } else {
                resetAmount()
            }
        } ?: run { resetAmount() }
    }

    /**
     * Shows the unmodified amount from the payment params and clears the stored charge.
     */
    fun resetAmount(){
        totalAmount = "0.0"
        amountText.value = context.getString(R.string.amount_with_rupee_symbol, SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount)
    }

    /**
     * A saved card takes its charge from the BIN info, and other options take it from the option
     * itself. The flow state is sent as null, and the charge is also passed to
     * UiUtils.buildToolbar.
     */
    fun makePayment(paymentOption: PaymentOption) {
        sheetVisible.value = true
        processing.value = true
        val additionalCharge = if (paymentOption is SavedCardOption) {
            paymentOption.cardBinInfo?.additionalCharge
        } else {
            paymentOption.additionalCharge
        }
        SdkUiInitializer.getApiLayer()?.makePayment(PaymentModel().apply {
            this.paymentOption = paymentOption
            this.paymentFlowState = null
        }, UiUtils.buildToolbar(context,additionalCharge))
    }

    /**
     * Clears any visible snackbar before posting the fragment request, so it does not carry over
     * to the next screen.
     */
    fun showFragment(fragment: Fragment, tag: String?) {
        if(UiUtils.snackbar?.isShown == true){
            UiUtils.snackbar?.dismiss()
            UiUtils.snackbar = null
            UiUtils.snackbarMessage = null
            UiUtils.snackbarIcon = null
        }
        fragmentRequest.value = TabItem().apply {
            this.fragment = fragment
            this.tag = tag
        }
    }

    /**
     * An empty list is treated the same as null.
     */
    override fun onMoreOptionsFetched(modes: java.util.ArrayList<PaymentMode>?) {
        modes?.takeUnless { it.isEmpty() }?.let {
            otherOptions.value = it
        } ?: run { otherOptions.value = null }
    }

    /**
     * shouldAuthenticate is stored as `available`, which onPaymentModeSelected reads to choose
     * between saved cards and adding a card.
     */
    override fun onQuickOptionsFetched(quickOptions: java.util.ArrayList<PaymentMode>?, shouldAuthenticate: Boolean) {
        quickOptions?.takeUnless { it.isEmpty() }?.let { modes ->
            val quickOption = PaymentModeList()
            quickOption.paymentModes = modes
            quickOption.available = shouldAuthenticate
            this@PaymentViewModel.quickOptions.value = quickOption
        } ?: run {
            this@PaymentViewModel.quickOptions.value = null
        }
    }

    override fun generateHash(
        hashGenerationParams: HashMap<String, String>,
        hashGenerationListener: HashGenerationListener
    ) {
        // Store listener by hashName
        val hashName = hashGenerationParams["hashName"]!!
        hashListeners[hashName] = hashGenerationListener
        // Forward request to merchant app
        SdkUiInitializer.getCheckoutProListener()?.generateHash(hashGenerationParams, this)
    }

    override fun loadNextState(paymentModel: PaymentModel) {
        // The NBFORM state opens the net-banking details form; every other state, including null,
        // opens the wallet screen.
        if (paymentModel.paymentFlowState?.paymentState == PaymentState.NBFORM) {
            showFragment(
                AddNetBankingDetailsFragment.newInstance(paymentModel),
                "NBDetailsFragment"
            )
        } else {
            showFragment(
                WalletFragment.newInstance(paymentModel),
                "WalletFragment"
            )
        }
    }

    override fun setWebViewProperties(webview: WebView?, webviewClient: Any?) {
        // Passed straight through to the merchant listener.
        SdkUiInitializer.getCheckoutProListener()?.setWebViewProperties(
            webview,
            webviewClient
        )
    }

    // Errors during the EMI flow are shown inline; others end the transaction and go to the merchant listener
    override fun onError(errorResponse: ErrorResponse) {
        // In the EMI flow, the flag is cleared, and an empty message shows nothing and does not
        // end the transaction.
        if (emiFlowActive) {
            emiFlowActive = false
            val apiMessage = errorResponse.errorMessage
            if (!apiMessage.isNullOrEmpty()) {
                errorMessage.value = ErrorDetails(apiMessage, R.drawable.payu_emi)
            }
        } else {
            transactionEnded.value = true
            SdkUiInitializer.getCheckoutProListener()?.onError(errorResponse)
        }
    }

    override fun showProgressDialog(isShowProgress: Boolean) {
        // Both this and offerListener drive the same progressVisible field.
        progressVisible.value = isShowProgress
    }

    /**
     * Fills the header before the request; results come back through onQuickOptionsFetched and
     * onMoreOptionsFetched.
     */
    fun fetchPaymentOptions() {
        loadPaymentHeaders()
        SdkUiInitializer.getApiLayer()?.fetchPaymentOptions(this)
    }

    /**
     * Handles replies to checkOfferDetails from onPaymentModeSelected: on success it opens the
     * returned mode's options if there are any, and on error it falls back to the default list for
     * selectedMode.
     */
    val offerListener= object : OnCheckOfferDetailsListener {
        override fun onOfferDetailsReceived(paymentMode: PaymentMode) {
            openOptionsIfAny(
                paymentMode.optionDetail,
                paymentMode.type
            )
        }

        override fun onError(errorResponse: ErrorResponse) {
            selectedMode?.let { openDefaultOptions(it) }
        }

        override fun showProgressDialog(isShowProgress: Boolean) {
            progressVisible.value = isShowProgress
        }

    }

}
