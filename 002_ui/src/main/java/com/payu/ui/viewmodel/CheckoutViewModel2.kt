/*
 * Runs the checkout screen's state. It takes the fetched payment modes, sends a tapped mode or
 * quick option to the next fragment or bottom sheet, and recomputes the payable amount whenever a
 * fee, tax or offer applies. At the end it passes the result to
 * SdkUiInitializer.checkoutProListener. A screen change posts a FragmentModel through
 * showFragment. A sheet is opened by setting one flag with updateAmountsFlags and then posting a
 * layout id, and showOptionSheet later reads those flags to publish the sheet's data. Selection,
 * fee and offer state is shared with InternalConfig, OfferFilterManager and CFManager, so
 * selectedPaymentOption must be set before the fee and amount methods run, because they read it
 * rather than take it as an argument.
 */
package com.payu.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.HashGenerationListener
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnEmiDetailsListener
import com.payu.base.listeners.OnFetchGaidListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.PaymentVerificationListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.DrawableType
import com.payu.base.models.EMIOption
import com.payu.base.models.ErrorResponse
import com.payu.base.models.FeeCombinations
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.GlobalVaultAPIsCommand
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PayUBillingCycle
import com.payu.base.models.PayUVerifyOtpData
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SelectedOfferInfo
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.VariableDynamics
import com.payu.nfc.PayUNFC
import com.payu.otpparser.OtpParser
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.listeners.PayUHashGenerationListener
import com.payu.ui.model.managers.CFManager
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.managers.EnachDialogHandler
import com.payu.ui.model.managers.HashManager
import com.payu.ui.model.managers.OfferFilterListener
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.models.PaymentStatus
import com.payu.ui.model.models.SnackBarModel
import com.payu.ui.model.models.TilesData
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.fragments.BankListFragment
import com.payu.ui.view.fragments.AddNetBankingDetailsFragment
import com.payu.ui.view.fragments.AddCardFragment
import com.payu.ui.view.fragments.EmiTenureFragment
import com.payu.ui.view.fragments.PaymentOptionFragment
import com.payu.ui.view.fragments.SavedCardsFragment
import com.payu.ui.view.fragments.WalletFragment
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Stack
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the listener interfaces that this class hands to the api layer as `this` (EMI
 * details, verification, payment options, advertising id) and OfferFilterListener. Most network
 * replies therefore land in the overrides below and are turned into LiveData values. Many of those
 * values are set with setValue, which LiveData allows only on the main thread.
 */
class CheckoutViewModel2(application: Application) : PayUWalletViewModel(application),
    BaseTransactionListener,
    OnEmiDetailsListener,
    OnCardBinInfoListener,
    OnFetchImageListener,
    PaymentVerificationListener,
    OnFetchGaidListener,
    OfferFilterListener {
    @JvmField
    val logTag: String = CheckoutViewModel2::class.java.simpleName
    /**
     * Cancelled by each payment callback and by onError outside the EMI case.
     */
    var timer: CountDownTimer? = null

    /**
     * Fee breakdown as text, written by updateAmounts: finalAmount is fee plus tax, baseAmount is
     * the fee without tax, gstAmount is the tax and gstText is the tax percentage.
     * updateAmountLabels resets the first three to "0.0" but leaves gstText as it was.
     */
    var finalAmount = "0.0"
    var baseAmount = "0.0"
    var gstAmount = "0.0"
    var gstText = "0.0"

    val paymentModes = MutableLiveData<ArrayList<PaymentMode>?>()

    val savedCardsLiveData = MutableLiveData<ArrayList<PaymentMode>>()
    val filteredModesLiveData = MutableLiveData<ArrayList<PaymentMode>?>()

    val amountLiveData = MutableLiveData<String?>()
    val merchantNameLiveData = MutableLiveData<String?>()
    val merchantLogoLiveData = MutableLiveData<ImageDetails?>()
    val bottomSheetLayoutLiveData = MutableLiveData<Pair<Int, BottomSheetManager?>>()
    val paymentOptionsUpdatedLiveData = MutableLiveData<Any?>()
    val bankBottomSheetLiveData = MutableLiveData<Pair<Int, String>>()
    val savedOptionClickLiveData = MutableLiveData<Boolean>()
    val cardDetailsLiveData = MutableLiveData<Any?>()
    val walletDetailsLiveData = MutableLiveData<Any?>()
    val savedCardOptionLiveData = MutableLiveData<SavedCardOption?>()
    val sodexoCardOptionLiveData = MutableLiveData<SodexoCardOption?>()
    val showCancelConfirmationLiveData = MutableLiveData<Boolean>()
    val showOrderDetails = MutableLiveData<Boolean>()
    val showOffers = MutableLiveData<Boolean>()
    val selectedPaymentOptionLiveData = MutableLiveData<PaymentOption?>()
    val emiDetailsLiveData = MutableLiveData<Any?>()
    val bnplDetailsLiveData = MutableLiveData<Any?>()
    val nbDetailsLiveData = MutableLiveData<Any?>()
    val sodexoDetailsLiveData = MutableLiveData<Any?>()
    val toolbarLiveData = MutableLiveData<Any?>()
    val payButtonStateLiveData = MutableLiveData<Boolean>()
    val payButtonTextLiveData = MutableLiveData<Any?>()

    var paymentResponse: Any? = null

    /**
     * Except for isEmiPending, these flags are all rewritten by each updateAmountsFlags call, so
     * only the flags passed as true stay set. showOptionSheet checks them in a fixed order, with
     * card first and the vault OTP last.
     */
    var isUpiOption = false
    var isBnplOption = false
    var isCardOption = false
    var isCancelConfirmationOption = false
    var isNetBankingOption = false
    var isGlobalVaultLoginOption = false
    /**
     * True from an EMI tap until the EMI details arrive or an error comes back. While it is true,
     * onError shows a snackbar and keeps checkout open instead of ending the payment.
     */
    var isEmiPending = false
    var isGlobalVaultLogoutOption = false

    val applicationContext: Application = application
    var paymentParamsBundle: Bundle? = null

    val customNoteLiveData = MutableLiveData<String?>()
    val siSupportedLiveData = MutableLiveData<Boolean>()
    val cardValidityLiveData = MutableLiveData<Any?>()
    val globalVaultStateLiveData = MutableLiveData<String?>()
    val vpaValidityLiveData = MutableLiveData<Any?>()
    val allPaymentModesLiveData = MutableLiveData<ArrayList<PaymentMode>?>()
    /**
     * The full list of fetched modes. onPaymentModeSelected and showPaymentModesFor read it with
     * !!, so it must be set before any net banking, wallet, BNPL or list tap.
     * onQuickPayModesFetched publishes recommendations only while it holds modes.
     */
    var paymentModeList: ArrayList<PaymentMode>? = null
    val showChangeOfferLiveData = MutableLiveData<Boolean>()
    val showOfferViewLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<Event<String>>()
    val adsPaymentIdLiveData = MutableLiveData<String?>()
    val fetchedOfferDetails = MutableLiveData<FetchOfferDetails?>()
    val checkoutLoadedLiveData = MutableLiveData<Boolean>()
    val showGlobalVaultLoginLiveData = MutableLiveData<Boolean>()
    val showGlobalVaultLogoutLiveData = MutableLiveData<Boolean>()
    val userLoggedOutLiveData = MutableLiveData<Boolean>()
    val otpTimerLiveData = MutableLiveData<Int>()
    val otpScreenVisibleLiveData = MutableLiveData<Boolean>()
    val otpErrorLiveData = MutableLiveData<String?>()
    val noSavedOptionsLiveData = MutableLiveData<Boolean>()
    val gvLoginLiveData = MutableLiveData<Boolean>()
    @JvmField
    val resendOtpTimerLiveData = MutableLiveData<Int>()
    val gvLogoutLiveData = MutableLiveData<Boolean>()
    val otpMessageLiveData = MutableLiveData<String?>()
    val otpSuccessLiveData = MutableLiveData<Boolean>()
    val globalVaultSheetOpenedLiveData = MutableLiveData<Boolean>()
    val quickPayEnabledLiveData = MutableLiveData<Boolean>()
    val loaderLiveData = MutableLiveData<Boolean>()
    val emiTenureLiveData = MutableLiveData<Any?>()
    val offerBannerLiveData = MutableLiveData<String?>()

    var uuid: String = ""
    var otpSessionId: String = ""

    /**
     * resendCount allows three OTP resends and is reset to 0 by applyOffer. verifyAttemptCount
     * counts down from 3, and verifyOtp sends nothing once it reaches 0.
     */
    var resendCount = 0
    var verifyAttemptCount = 3
    var otpTimer: CountDownTimer? = null
    /**
     * Starts as the phone from the payment params. applyOffer replaces it with the offer's number
     * before sending an OTP, and showOptionSheet masks it for the OTP prompt.
     */
    var userPhone: String? = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone
    val recommendedModesLiveData = MutableLiveData<ArrayList<PaymentMode>?>(null)
    var otpParser: OtpParser? = null
    val parsedOtpLiveData = MutableLiveData<Editable?>()
    val isUserLoggedInLiveData = MutableLiveData<Boolean>()
    /**
     * resetOfferConsent assigns initialSavedModes to savedModes. After that both names refer to
     * the same list object, so changing one list changes the other.
     */
    var initialSavedModes = ArrayList<PaymentMode>()
    val closedLoopWalletLoadLiveData = MutableLiveData<Pair<Event<Boolean>, SodexoCardOption?>>()
    val showRemoveOfferLiveData = MutableLiveData<Boolean>()
    val selectedOptionLiveData = MutableLiveData<PaymentOption?>()
    var isSkuDetailsOption = false
    val showSkuDetailsLiveData = MutableLiveData<Boolean>()
    /**
     * A val that is refilled in place. recommendedModesLiveData may hold this same object, so a
     * later clear and addAll also changes the list that observers already received.
     */
    val quickPayModes = ArrayList<PaymentMode>()
    var savedModes = ArrayList<PaymentMode>()
    val offerChangedEvent = MutableLiveData<Event<Boolean>>()
    var currentOfferDetails: FetchOfferDetails? = null
    var isOfferReset = false
    val couponValidationLiveData = MutableLiveData<Any?>()
    val couponListLiveData = MutableLiveData<Any?>()
    val userAccountTilesList = ArrayList<TilesData>()
    /**
     * Null until initCheckout loads the stored consent. fetchPersonalisedOffers treats null (first
     * decision), false and true as separate cases.
     */
    var userConsentGiven: Boolean? = null
    val userTokenLiveData = MutableLiveData<Any?>()
    val offerConsentLiveData = MutableLiveData<Event<Boolean>>()
    val verifyOtpEvent = MutableLiveData<Event<PayUVerifyOtpData>>()
    val couponErrorEvent = MutableLiveData<Event<Pair<Boolean, String>>>()
    val couponAppliedLiveData = MutableLiveData<Boolean>()
    var isGlobalVaultOtp = false
    var selectedOfferInfo: OfferInfo? = null
    var feeCombinations: FeeCombinations? = null

    /**
     * State that only the checkout activity posts and observes (sheets, tooltips, CVV input).
     */
    val snackBarLiveData = MutableLiveData<SnackBarModel?>()
    val screenNameLiveData = MutableLiveData<String?>()
    val isPhoneNumberValid = MutableLiveData<Boolean>()
    val errorData = MutableLiveData<ErrorResponse>()
    val errorText = MutableLiveData<String?>()
    val sheetVisibility = MutableLiveData<Pair<Int, Boolean>>()
    val tooltipData = MutableLiveData<ToolTipModel?>()
    val tooltipVisible = MutableLiveData<Boolean>()
    val dismissTooltip = MutableLiveData<Boolean>()
    val showOfferText = MutableLiveData<Boolean>()
    val cvvInputLength = MutableLiveData<Int>()
    val cvvBackgroundRes = MutableLiveData<Int>()
    val appbarExpanded = MutableLiveData<Boolean>()
    val cardsVisible = MutableLiveData<Boolean>()
    val gvLoading = MutableLiveData<Boolean>()
    val loaderVisible = MutableLiveData<Boolean>()
    val hideBackButton = MutableLiveData<Boolean>()
    val resetFlag = MutableLiveData<Boolean>()
    val isDynamicFragmentShown = MutableLiveData<Boolean>()
    val refreshEmiOptions = MutableLiveData<Boolean>()
    @JvmField
    val sessionTimeoutText = MutableLiveData<String?>()
    val loadStartTimeLiveData = MutableLiveData<Long?>()
    /** The summary line of L1: the merchant's custom note, set in initCheckout. */
    val siSummaryTitleLiveData get() = customNoteLiveData
    val gvDismissLiveData = MutableLiveData<Boolean>()
    val paymentFailureMessage = MutableLiveData<Pair<Event<Boolean>, String?>>()
    var isNewPaymentOption = true
    var hasQuickOptions = false
    var merchantId: String? = null
    val offerFetchedEvent = MutableLiveData<Event<Boolean>>()
    /** Set by the vault's quick-pay answer (GvQuickPayCallback); true closes the open sheet. */
    val quickPayLoading get() = gvLoading
    val isPreAuthTransaction = MutableLiveData<Boolean>()

    companion object {
        @JvmField
        var instanceCount = 0

        // Builds the selected offer info from the offer the user picked
        @JvmStatic
        fun applySelectedOffer() {
            // Does nothing when the payer has not picked an offer.
            val offerInfo = InternalConfig.userSelectedOfferInfo
            if (offerInfo != null) {
                ArrayList<OfferInfo>().add(offerInfo)
                // Holds a single entry keyed by the offer key as text. A null key becomes the text
                // "null" through toString.
                val offers = HashMap<String, OfferInfo>()
                offers[InternalConfig.userSelectedOfferInfo?.offerKey.toString()] = offerInfo
                var cashbackDiscount: Double? = null
                var instantDiscount: Double? = null
                // Any type other than CASHBACK or REWARD counts as instant, and its discount goes
                // in the instant slot. Cashback and reward discounts go in the cashback slot, and
                // the other slot stays null.
                if (offerInfo.offerType != "CASHBACK" && offerInfo.offerType != "REWARD") {
                    instantDiscount = offerInfo.discountDetailsOfOffers?.discount
                } else {
                    cashbackDiscount = offerInfo.discountDetailsOfOffers?.discount
                }
                // Null when the params amount is missing or is not a number.
                val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                val discountedAmount = offerInfo.discountDetailsOfOffers?.discountedAmount
                val selectedOfferInfo = SelectedOfferInfo(
                    amount,
                    cashbackDiscount,
                    instantDiscount,
                    discountedAmount,
                    offerInfo.isSkuOffer,
                    false,
                    offerInfo.isNoCostEmi,
                    false,
                    true,
                    offers,
                    null
                )
                // Stored in the shared config. computeDiscountedAmount, updateAmountLabels,
                // updateAmountsForOption and refreshSavedOptions all read it from there.
                InternalConfig.selectedOfferInfo = selectedOfferInfo
            }
        }
    }

    /**
     * Returns the given list itself when no offer has been picked. Otherwise it returns whatever
     * the filter manager keeps for the picked offer.
     */
    fun filterSavedModesForOffer(list: ArrayList<PaymentMode>): ArrayList<PaymentMode> {
        var result = list
        if (InternalConfig.userSelectedOfferInfo != null) {
            result = OfferFilterManager.filterSavedPaymentMode(result)
        }
        return result
    }

    fun onQuickPayModesFetched(list: ArrayList<PaymentMode>?) {
        // A null list leaves the quick-pay modes empty rather than unchanged.
        quickPayModes.clear()
        if (list != null) {
            quickPayModes.addAll(list)
        }
        // Recommendations are posted only after the full mode list exists. With a valid applied
        // offer they are narrowed to modes the offer covers, and otherwise the whole quick-pay
        // list is posted.
        if (!paymentModeList.isNullOrEmpty()) {
            recommendedModesLiveData.value =
                if (InternalConfig.selectedOfferInfo != null && InternalConfig.selectedOfferInfo?.isValid == true) {
                    OfferFilterManager.filterRecommendedMode(quickPayModes)
                } else {
                    quickPayModes
                }
        }
    }

    fun onSavedOptionsFetched(list: ArrayList<*>?) {
        // The empty-saved-options flag is only updated when a vault token is stored. It becomes
        // true for a null or empty list.
        if (!Utils.getGlobalVaultStoredUserToken(applicationContext).first.isNullOrEmpty()) {
            noSavedOptionsLiveData.value = list == null || list.isEmpty()
        }
        isUserLoggedInLiveData.value =
            !Utils.getGlobalVaultStoredUserToken(applicationContext).first.isNullOrEmpty()
        // Re-posts the current option with its error text cleared, so the option view drops any
        // earlier error.
        val option = selectedPaymentOption
        option?.error = ""
        selectedOptionLiveData.value = option
    }

    fun fetchQuickPayOptions() {
        // Quick pay is requested only outside SI transactions and only with enableREOptions on. A
        // missing amount or phone is simply left out of the params. Otherwise, if personalised
        // offers exist, an empty recommendation list is posted instead of a fetch.
        if (!Utils.isSiTxn() && SdkUiInitializer.apiLayer?.config?.enableREOptions == true) {
            val params = HashMap<String, String>()
            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.let { params["amount"] = it }
            SdkUiInitializer.apiLayer?.payUPaymentParams?.phone?.let { params["mobileNumber"] = it }
            SdkUiInitializer.apiLayer?.fetchGvQuickPay(params, listener = GvQuickPayCallback(this))
        } else if (InternalConfig.isUserPersonalizedOffersAvailable) {
            recommendedModesLiveData.value = ArrayList()
        }
    }

    /**
     * True only for a non-empty list in which every mode is SODEXO or CLOSED_LOOP_WALLET. For
     * example, [SODEXO] gives true, [SODEXO, CARD] gives false and an empty list gives false.
     */
    fun hasOnlyClosedLoopModes(list: ArrayList<PaymentMode>): Boolean {
        val otherModes = ArrayList<PaymentMode>()
        for (mode in list) {
            if (mode.type != PaymentType.SODEXO && mode.type != PaymentType.CLOSED_LOOP_WALLET) {
                otherModes.add(mode)
            }
        }
        return otherModes.isEmpty() && !list.isEmpty()
    }

    /**
     * Splits a count of seconds into zero-padded minutes and seconds. For example, 125 gives
     * "02:05" and 3600 gives "60:00", because hours are not split out.
     */
    fun formatTime(seconds: Long): String {
        val minutes = seconds / 60
        val remainder = seconds % 60
        return String.format("%02d:%02d", minutes, remainder)
    }

    fun getUserAccountTiles(): ArrayList<TilesData> {
        val accountInfoList = InternalConfig.userAccountInfoList
        // Builds the tiles only while the cache is empty. After the first non-empty build, the
        // same cached list is returned and later changes to userAccountInfoList are not picked up.
        if (userAccountTilesList.isEmpty() && accountInfoList != null) {
            for (info in accountInfoList) {
                val tileName = info.bankName
                // An account without a beneficiary number gets a null second line instead of a
                // masked number.
                val linkedAccount = info.accountDetails?.beneficiaryAccountNumber?.let { fullAccount ->
                    Utils.getMaskedAccountNoForTpv(
                        R.string.payu_account_string, applicationContext,
                        fullAccount
                    )
                }

                val imageLink = info.imageUrl

                userAccountTilesList.add(
                    TilesData(
                        tileName,
                        linkedAccount,
                        imageLink
                    )
                )
            }
        }

        return userAccountTilesList
    }

    override fun onPaymentSuccess(response: Any) {
        // The timer stops before the result is handled. The offer filter data is reset only after
        // handlePaymentStatus returns, and by then that method may have shown the eNACH feedback
        // sheet instead of delivering the result.
        timer?.cancel()
        handlePaymentStatus(PaymentStatus.SUCCESS, response)
        OfferFilterManager.resetOfferFilterData()
    }

    override fun onPaymentFailure(response: Any) {
        timer?.cancel()
        handlePaymentStatus(PaymentStatus.FAILED, response)
        OfferFilterManager.resetOfferFilterData()
    }

    override fun onPaymentCancel() {
        // Goes straight to notifyPaymentStatus and skips the eNACH feedback. Cancel(true) reaches
        // the listener only when no payment response has been stored.
        timer?.cancel()
        notifyPaymentStatus(PaymentStatus.CANCELLED)
        OfferFilterManager.resetOfferFilterData()
    }

    /** The api layer's hash request goes to the merchant through HashManager, whose timeout ends the payment through onError. */
    override fun generateHash(map: HashMap<String, String>, hashGenerationListener: HashGenerationListener) {
        HashManager(object : PayUHashGenerationListener {
            override fun onHashGenerated(map: HashMap<String, String>) = hashGenerationListener.onHashGenerated(map)
        }, this).requestHash(map)
    }

    override fun onPaymentVerificationFailed(response: Any?) {
        // A null verification response is dropped without reaching any listener.
        response?.let {
            onPaymentFailure(response)
        }
    }

    override fun onPaymentVerificationSuccess(response: Any?) {
        response?.let {
            onPaymentSuccess(response)
        }
    }

    override fun onPaymentVerificationPending(errorResponse: ErrorResponse) {
        // Each pending reply while retryCount is above 0 shows the unknown-status message and uses
        // up one retry. At 0 the error is reported as a failure. For example, with retryCount 2
        // the first two pending replies show the message and the third ends the payment.
        val apiLayer = SdkUiInitializer.apiLayer ?: return
        val retryCount = apiLayer.retryCount

        if (retryCount > 0) {
            val message = applicationContext.getString(R.string.payu_unknown_status_error_message)
            errorLiveData.value = Event(message)
            SdkUiInitializer.apiLayer?.retryCount = retryCount - 1
        } else {
            // Wraps the error in the same shape as a payment response: payuResponse holds a JSON
            // object with error_code and Error_Message, and merchantResponse is null.
            // callDeviceInfo later expects payuResponse to be a String, so this map yields no
            // payment id there.
            val responseMap = HashMap<String, Any?>()
            val errorJson = JSONObject()
            errorJson.put("error_code", errorResponse.errorCode.toString())
            errorJson.put("Error_Message", errorResponse.errorMessage)
            responseMap["payuResponse"] = errorJson
            responseMap["merchantResponse"] = null
            onPaymentFailure(responseMap)
        }
    }

    override fun onError(errorResponse: ErrorResponse) {
        // An error during the EMI details fetch only clears the pending flag and shows a snackbar,
        // using the server message or a generic one. Any other error stops the timer, posts
        // offerInfoLiveData, logs the error callback and forwards the error to
        // checkoutProListener.
        if (isEmiPending) {
            isEmiPending = false
            val emiErrorMessage = errorResponse.errorMessage ?: applicationContext.getString(
                R.string.payu_please_try_another_payment
            )
            snackBarLiveData.value = SnackBarModel(emiErrorMessage, R.drawable.payu_emi)
        } else {
            timer?.cancel()
            offerInfoLiveData.postValue(true)
            AnalyticsUtils.logCPCallbackEventKibana(applicationContext.applicationContext, CPCallbackType.Error)
            SdkUiInitializer.checkoutProListener?.onError(errorResponse)
        }
    }

    override fun showProgressDialog(show: Boolean) {
        // Uses postValue, which LiveData accepts from any thread.
        progressDialogVisible.postValue(show)
    }

    override fun showLoaderScreen(show: Boolean) {
        loaderLiveData.postValue(show)
    }

    override fun setWebViewProperties(webView: WebView?, webSettings: Any?) {
        SdkUiInitializer.checkoutProListener?.setWebViewProperties(webView, webSettings)
    }

    override fun loadRetryPaymentOption() {
        // Clears the offer flow stack and drops the applied offer before the retry options are
        // fetched. showChangeOfferView(false) nulls the selected, user-selected and EMI offers, so
        // the retry list is not narrowed by the old offer.
        OfferFilterManager.resetOfferPaymentTypeFlowStack()
        showChangeOfferView(false)
        SdkUiInitializer.apiLayer?.fetchRetryOptions(
            PaymentOptionsLambda(this),
            RetryOptionsFailureListener(this)
        )
    }

    override fun emiDetailsReceived(emiList: ArrayList<PaymentOption>) {
        // Clears the pending flag first, so a later onError is not treated as an EMI error. An
        // empty list stops here.
        isEmiPending = false
        if (emiList.isEmpty()) {
            return
        } else if (emiList.size == 1) {
            val emiOptions = emiList[0].optionList
            if (emiOptions != null && emiOptions.size > 0) {
                handlePaymentModesList(emiOptions, PaymentType.EMI)
            }
        } else {
            val bankCodeKey = "bankCode"

            // With several providers, each tenure's bankCode marks its provider, card and tenure
            // as no-cost EMI when the code is in noCostEmi, and marks the provider and card as
            // having an offer when it is in offerBankListEmi. The !! calls and casts require every
            // provider and card to carry an option list of EMIOption objects, and every tenure's
            // otherParams to be a HashMap.
            for (emi in emiList) {
                val emiCards = emi.optionList!!
                for (emiCard in emiCards) {
                    val emiTenures = emiCard.optionList!!
                    for (emiTenure in emiTenures) {
                        val otherData = emiTenure.otherParams as HashMap<String, String>
                        val bankCode = otherData[bankCodeKey]
                        if (InternalConfig.noCostEmi?.contains(bankCode) == true) {
                            (emi as EMIOption).isNoCostEmi = true
                            (emiCard as EMIOption).isNoCostEmi = true
                            (emiTenure as EMIOption).isNoCostEmi = true
                        }
                        if (InternalConfig.offerBankListEmi?.contains(bankCode) == true) {
                            (emi as EMIOption).isOfferAvailable = true
                            (emiCard as EMIOption).isOfferAvailable = true
                        }
                    }
                }
            }

            if (emiList.size > 0) {
                handlePaymentModesList(emiList, PaymentType.EMI)
            }
        }
    }

    fun handlePaymentModesList(list: ArrayList<PaymentOption>, paymentType: PaymentType) {
        // The offers for this type are computed first, so the filter on the next lines sees the
        // current offer list.
        OfferFilterManager.handleOfferListForSelectedPaymentMode(list, paymentType, this)

        // eNACH shows the plain amount. updateAmounts with no fee and no offer falls through to
        // updateAmountLabels(isEnach = true).
        if (Utils.isEnachPayment(paymentType)) {
            updateAmounts(cfFromRes = null, taxValPer = null, isB2b = true)
        }

        val filteredOptions = OfferFilterManager.filterPaymentOption(paymentType, list)
        // When the applied offer covers no option of this type, every mode is flagged
        // offer-invalid and the full list is republished. The offer list then returns to its
        // previous level and a not-applicable message is shown. No screen opens in this case.
        if (filteredOptions.isNullOrEmpty()) {
            paymentModeList?.let { modes ->
                for (mode in modes) {
                    mode.isOfferValid = false
                }
            }
            allPaymentModesLiveData.value = paymentModeList
            OfferFilterManager.updateOfferListOnBackPress(this)
            offerMessage.value =
                Pair(Event(true), applicationContext.getString(R.string.payu_offer_not_applicable_on_this))
        } else {
            // Otherwise a bank list opens with this type's saved options and the full unfiltered
            // list, not the filtered one.
            val savedOptions = Utils.getSavedOptionsList(paymentModes.value, paymentType)
            val bankListFragment = BankListFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList("savedBanksList", savedOptions)
            bundle.putParcelableArrayList("allBanksList", list)
            bundle.putSerializable("paymentType", paymentType)
            bundle.putBoolean("showLoginView", true)
            bankListFragment.arguments = bundle
            showFragment(bankListFragment, null, null)
        }
    }

    fun showFragment(fragment: Fragment, tag: String?, type: PaymentType?) {
        // A non-null type also recomputes the offer list for that type before the screen changes.
        // Each screen change dismisses the snackbar and posts the fragment and tag together on
        // dataCleared, using setValue, so callers must be on the main thread.
        if (type != null) {
            OfferFilterManager.handleOfferListForSelectedPaymentMode(paymentType = type, listener = this)
        }
        ViewUtils.dismissSnackBar()
        val fragmentModel = FragmentModel()
        fragmentModel.fragment = fragment
        fragmentModel.tag = tag
        dataCleared.value = fragmentModel
    }

    override fun loadNextState(fragment: Fragment?) {
        // A ready-made fragment is shown under the DynamicFragment tag, and a null fragment is
        // ignored.
        if (fragment != null) {
            showFragment(fragment, "DynamicFragment", null)
        }
    }

    override fun loadNextState(paymentModel: PaymentModel) {
        // A model without a flow state returns at once. Each state is mapped to one screen or post
        // below.
        val currentState: PaymentState = paymentModel.paymentFlowState?.paymentState ?: return
        when (currentState) {
            PaymentState.BankDetails -> {
                val newFragment = AddNetBankingDetailsFragment()
                val bundle = Bundle()
                bundle.putParcelable("paymentModel", paymentModel)
                newFragment.arguments = bundle
                showFragment(newFragment, "NBDetailsFragment", null)
                // The !! calls require the option to carry a bank name and a payment type, or
                // logging throws after the screen has already been posted.
                AnalyticsUtils.logL3CTAClickEvent(
                    applicationContext,
                    paymentModel.paymentOption?.bankName!!,
                    paymentModel.paymentOption?.paymentType!!
                )
            }

            PaymentState.MCP -> {
                // Reuses the bank list for this state and passes the card's BIN additional charge.
                // The option must be a CardOption or the cast throws, and a null option list opens
                // nothing.
                val allOptions = paymentModel.paymentOptionList
                if (allOptions != null) {
                    val state = paymentModel.paymentFlowState?.paymentState!!
                    val additionalCharge = (paymentModel.paymentOption as CardOption).cardBinInfo?.additionalCharge
                    val type = PaymentType.CARD
                    val mcpFragment = BankListFragment()
                    val mcpBundle = Bundle()
                    mcpBundle.putParcelableArrayList("allBanksList", allOptions)
                    mcpBundle.putSerializable("paymentType", type)
                    mcpBundle.putSerializable("paymentState", state)
                    mcpBundle.putSerializable("additionalCharge", additionalCharge)
                    mcpBundle.putBoolean("showLoginView", false)
                    mcpFragment.arguments = mcpBundle
                    showFragment(mcpFragment, null, null)
                }
            }

            PaymentState.CardTenureEligibility,
            PaymentState.CardnumMobileTenureEligibility,
            PaymentState.CardnumTenureEligibility,
            PaymentState.CardMobileTenureEligibility,
            PaymentState.MobilePanTenureEligibility -> {
                val optionsList = paymentModel.paymentOptionList
                if (optionsList != null) {
                    // The screen is built in a later main-looper message. This lets the branch be
                    // entered off the main thread, because showFragment sets LiveData with
                    // setValue. The tenure offers are computed just before the screen is posted.
                    Handler(Looper.getMainLooper()).post {
                        val tenureState = paymentModel.paymentFlowState?.paymentState
                        val emiTenureFragment = EmiTenureFragment()
                        val bundle = Bundle()
                        bundle.putParcelableArrayList("emiList", optionsList)
                        bundle.putSerializable("paymentState", tenureState)
                        emiTenureFragment.arguments = bundle
                        OfferFilterManager.handleOfferListForEMITenures(optionsList, this)
                        showFragment(emiTenureFragment, null, null)
                        AnalyticsUtils.logL3CTAClickEvent(
                            applicationContext,
                            paymentModel.paymentOption?.bankName!!,
                            paymentModel.paymentOption?.paymentType!!
                        )
                    }
                }
            }

            PaymentState.ClosedLoopWalletLoadAndPay -> {
                // Only posts the option with a one-shot event, and the observer decides what
                // opens. An option that is not a SodexoCardOption is posted as null.
                val closedLoopOption = paymentModel.paymentOption as? SodexoCardOption
                closedLoopWalletLoadLiveData.value = Pair(Event(true), closedLoopOption)
            }

            PaymentState.OLW -> {
                // Hands an OLW state back to the api layer with the given option, or an empty
                // PaymentOption when there is none, plus a toolbar built with no additional
                // charge.
                val apiLayer = SdkUiInitializer.apiLayer
                if (apiLayer != null) {
                    val option = paymentModel.paymentOption ?: PaymentOption()
                    val state = PaymentFlowState()
                    state.paymentState = PaymentState.OLW
                    apiLayer.updatePaymentState(
                        Utils.getPaymentModel(option, state),
                        ViewUtils.getToolbar(applicationContext, null)
                    )
                }
            }

            else -> {
                // Every state not listed above, including the UPI eligibility states built in
                // onPaymentModeSelected, opens the wallet screen with the model.
                val newFragment = WalletFragment()
                val bundle = Bundle()
                bundle.putParcelable("paymentModel", paymentModel)
                newFragment.arguments = bundle
                showFragment(newFragment, "WalletFragment", null)
            }
        }
    }

    override fun onCardBinInfo(cardBinInfo: CardBinInfo?) {
        // SI support: without SI params any card counts as supported. With SI params, missing BIN
        // info means not supported; otherwise the card's isSiSupported decides.
        val hasSiParams: Boolean = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
        if (cardBinInfo == null) {
            siSupportedLiveData.value = !hasSiParams
        } else {
            siSupportedLiveData.value = cardBinInfo.isSiSupported || !hasSiParams
        }
        if (cardBinInfo != null) {
            // This has to run before the new info is assigned to selectedPaymentOption. Afterwards
            // selectedPaymentOption.cardBinInfo would be this same object, and the bin number would be
            // copied from itself instead of from the previous info.
            cardBinInfo.binNumber = selectedPaymentOption?.cardBinInfo?.binNumber
        }

        // The BIN info and its bank code are stored on the selected option, where the fee methods
        // read them.
        selectedPaymentOption?.cardBinInfo = cardBinInfo
        selectedPaymentOption?.bankCode = cardBinInfo?.bankCode

        // A non-zero additional charge in the BIN info sets the amount using that charge with its
        // flat and percentage GST. Otherwise the option's fee combinations are used if present.
        // With neither, the amount label stays as it was.
        if (cardBinInfo != null && cardBinInfo.additionalCharge != null && cardBinInfo.additionalCharge != 0.0) {
            val transactionAmount = computeDiscountedAmount()
            val offerApplied = (InternalConfig.selectedOfferInfo != null)
            updateAmounts(
                amount = transactionAmount, cfFromRes = cardBinInfo.additionalCharge,
                taxValFlat = cardBinInfo.gstFlatValue, taxValPer = cardBinInfo.gstPercentageValue,
                isOfferApplied = offerApplied
            )
        } else {
            val feeCombinationsOfOption =
                if (selectedPaymentOption?.feeCombinations != null) selectedPaymentOption?.feeCombinations else null
            if (feeCombinationsOfOption != null) {
                // The pair is the convenience fee and its tax. updateAmounts uses them only when
                // both are non-null.
                val pair = CFManager.getCFandTaxAmountFromFeeComb(feeCombinationsOfOption)
                val transactionAmount = computeDiscountedAmount()
                val offerApplied = (InternalConfig.selectedOfferInfo != null)
                updateAmounts(
                    amount = transactionAmount,
                    convenienceFee = pair?.first,
                    convenienceFeeTax = pair?.second,
                    isOfferApplied = offerApplied
                )
            }
        }
    }

    private fun computeDiscountedAmount(): Double? {
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount ?: return null
        val instantDiscount = InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
        return amount.toDouble() - instantDiscount
    }

    fun updateAmounts(
        amount: Double? = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull(),
        cfFromRes: Double? = null, taxValFlat: Double? = null, taxValPer: Double? = null,
        isB2b: Boolean = false, convenienceFee: Double? = null, convenienceFeeTax: Double? = null,
        isOfferApplied: Boolean = false, isTransactionFailed: Boolean = false
    ) {
        var transactionAmount = amount
        // For cards the option's paymentMode replaces the type name, so the free-trial lookup
        // below is per card mode rather than per type.
        var paymentTypeName: String? = if (isB2b) "enach" else selectedPaymentOption?.paymentType?.name
        val lowerTypeName = paymentTypeName?.lowercase(Locale.ROOT)
        if (lowerTypeName == PaymentType.CARD.name.lowercase(Locale.getDefault())) {
            paymentTypeName = selectedPaymentOption?.paymentMode
        }
        // In an SI free trial the amount comes from getAmountForPaymentMode, and the amount
        // argument is ignored.
        if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null &&
            SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isFreeTrial == true
        ) {
            transactionAmount = getAmountForPaymentMode(paymentTypeName)
        }
        // There are three outcomes. With no offer and no fee, the plain labels are shown. With a
        // fee, the fee breakdown is built and the total is the amount plus fee plus tax. With an
        // offer but no usable fee, the discounted labels are shown.
        if (!isOfferApplied && (cfFromRes == null || cfFromRes == 0.0) && (convenienceFee == null || convenienceFee == 0.0)) {
            updateAmountLabels(isB2b)
        } else if (convenienceFee != null && convenienceFeeTax != null || cfFromRes != null && cfFromRes != 0.0) {
            finalAmount = cfFromRes.toString()
            // Splits the response fee, which includes tax. For example, 118 with 18 percent and no
            // flat tax gives a base of 118 / 1.18 = 100.0 and a tax of 18.0. With a flat tax of 18
            // the base is 118 - 18 = 100.0. With no percentage the whole 118.0 is the base and the
            // tax is the flat value or "0.0".
            baseAmount = if (taxValPer != null && taxValPer != 0.0) {
                val amountWithoutTax: Double? = if (taxValFlat != null && taxValFlat != 0.0) {
                    cfFromRes?.minus(taxValFlat)
                } else {
                    (cfFromRes ?: 0.0) / (taxValPer / 100 + 1)
                }
                amountWithoutTax?.toString() ?: "0.0"
            } else {
                finalAmount
            }
            // A fee fetched as fee combinations carries no GST percent: the option's own one is it.
            gstText = (taxValPer ?: selectedPaymentOption?.gstPercentageValue)?.toString() ?: "0.0"
            gstAmount = if (taxValPer != null && taxValPer != 0.0) {
                cfFromRes?.let { it - baseAmount.toDouble() }.toString()
            } else {
                taxValFlat?.toString() ?: "0.0"
            }
            // For a response fee, the split above becomes the fee and tax. For fee combinations,
            // the pair's values are used. finalAmount is then fee plus tax; for example, fee 10
            // and tax 1.8 give 11.8, and with amount 500 the label reads 511.8.
            var feeValue = convenienceFee?.toString() ?: "0.0"
            var feeTaxValue = convenienceFeeTax?.toString() ?: "0.0"
            if (cfFromRes != null && cfFromRes != 0.0) {
                feeValue = baseAmount
            }
            if (cfFromRes != null && cfFromRes != 0.0) {
                feeTaxValue = gstAmount
            }
            baseAmount = feeValue
            gstAmount = feeTaxValue
            val fee = feeValue.toDoubleOrNull()
            finalAmount = if (fee != null) {
                (fee + (gstAmount.toDoubleOrNull() ?: 0.0)).toString()
            } else {
                cfFromRes.toString()
            }
            val totalAmount = transactionAmount?.let { finalAmount.toDouble() + it }
            // After a failed transaction, only the transaction amount is shown, while the fee
            // fields keep their new values.
            if (isTransactionFailed) {
                amountLiveData.value = Utils.getFormattedAmount(transactionAmount, applicationContext)
            } else {
                amountLiveData.value = Utils.getFormattedAmount(totalAmount, applicationContext)
            }
        } else {
            // Reached with an offer but no usable fee. With isFull the label shows the params
            // amount minus the instant discount.
            updateAmountLabels(isFull = isOfferApplied)
        }
    }

    fun updateAmountLabels(isEnach: Boolean = false, isFull: Boolean = false) {
        // Clears the fee breakdown and the stored fee combinations before choosing which amount to
        // show.
        finalAmount = "0.0"
        baseAmount = "0.0"
        gstAmount = "0.0"
        feeCombinations = null
        var paymentTypeName: String? = if (isEnach) "enach" else selectedPaymentOption?.paymentType?.name
        val lowerTypeName = paymentTypeName?.lowercase(Locale.ROOT)
        if (lowerTypeName == PaymentType.CARD.name.lowercase(Locale.getDefault())) {
            paymentTypeName = selectedPaymentOption?.paymentMode
        }
        var amount: Double? =
            if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null &&
                SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isFreeTrial == true
            ) {
                getAmountForPaymentMode(paymentTypeName)
            } else {
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            }
        if (isEnach) {
            amountLiveData.value = Utils.getFormattedAmount(amount, applicationContext)
        } else if (isFull) {
            val fullAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
            val discountedAmount = if (fullAmount != null) {
                fullAmount.toDouble() - (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
            } else {
                null
            }
            amountLiveData.value = Utils.getFormattedAmount(discountedAmount, applicationContext)
        } else {
            // A free-trial lookup that returns null falls back to the params amount.
            if (amount == null) {
                amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            }
            amountLiveData.value = Utils.getFormattedAmount(amount, applicationContext)
        }
    }

    fun updateAmountsForOption(paymentOption: PaymentOption?) {
        // Reads the type from selectedPaymentOption, not from the argument, so callers pass the
        // selected option. Both branches below start from the amount minus the instant discount.
        val isEnach = isEnachPayment()
        val additionalChargePassedByMerchant = Utils.isAdditionalChargePassedByMerchant()
        val paymentTypeName: String? =
            if (isEnach) "enach" else selectedPaymentOption?.paymentType?.name?.lowercase(Locale.getDefault())
        val amount: Double? =
            if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null &&
                SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isFreeTrial == true
            ) {
                getAmountForPaymentMode(paymentTypeName)
            } else {
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            }
        val discountedAmount = amount?.let {
            it - (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
        }
        // Fee combinations are used unless the merchant passed the additional charge. Otherwise a
        // non-zero additional charge with a non-zero flat GST is used. With neither, the amount is
        // not updated.
        if (paymentOption?.feeCombinations != null && !additionalChargePassedByMerchant) {
            val pair = CFManager.getCFandTaxAmountFromFeeComb(paymentOption.feeCombinations)
            val offerApplied = InternalConfig.selectedOfferInfo != null
            updateAmounts(
                amount = discountedAmount, isB2b = isEnach,
                convenienceFee = pair?.first, convenienceFeeTax = pair?.second,
                isOfferApplied = offerApplied
            )
        } else if (paymentOption?.additionalCharge != null && paymentOption.additionalCharge != 0.0 &&
            paymentOption.gstValue != null && paymentOption.gstValue != 0.0
        ) {
            val offerApplied = InternalConfig.selectedOfferInfo != null
            updateAmounts(
                amount = discountedAmount, cfFromRes = paymentOption.additionalCharge,
                taxValFlat = paymentOption.gstValue ?: 0.0, taxValPer = paymentOption.gstPercentageValue,
                isB2b = isEnach, isOfferApplied = offerApplied
            )
        }
    }

    fun updateAmountsFlags(
        isNetBanking: Boolean = false, isCard: Boolean = false, isCancelConfirmation: Boolean = false,
        isBnpl: Boolean = false, isUpi: Boolean = false, isSkuDetails: Boolean = false,
        isGlobalVaultLogin: Boolean = false, isGlobalVaultLogout: Boolean = false,
        isOtpVerification: Boolean = false
    ) {
        // Each flag not passed is reset to false, so a call with one named flag leaves only that
        // sheet flagged. isEmiPending is left alone.
        isNetBankingOption = isNetBanking
        isCardOption = isCard
        isCancelConfirmationOption = isCancelConfirmation
        isBnplOption = isBnpl
        isUpiOption = isUpi
        isGlobalVaultLoginOption = isGlobalVaultLogin
        isGlobalVaultLogoutOption = isGlobalVaultLogout
        isSkuDetailsOption = isSkuDetails
        isGlobalVaultOtp = isOtpVerification
    }

    // Publishes the state for the bottom sheet that was opened last
    fun showOptionSheet() {
        if (isCardOption) {
            val option = selectedPaymentOption
            // A Sodexo card's fee and GST percentage come from its BIN info. Any other option is
            // treated as a saved card, and a non-SavedCardOption is posted as null.
            if (option is SodexoCardOption) {
                sodexoCardOptionLiveData.value = option
                updateAmounts(
                    cfFromRes = option.cardBinInfo?.additionalCharge,
                    taxValPer = option.cardBinInfo?.gstPercentageValue
                )
            } else {
                val savedCardOption = option as? SavedCardOption
                savedCardOptionLiveData.value = savedCardOption
                updateAmounts(
                    cfFromRes = savedCardOption?.cardBinInfo?.additionalCharge,
                    taxValPer = savedCardOption?.cardBinInfo?.gstPercentageValue
                )
            }
            // After 300 ms, on the calling thread's looper, the fee is fetched only if the option
            // selected at that moment exists and is not of type CARD. A saved card's fee comes
            // from its BIN info above.
            Handler().postDelayed({
                if (selectedPaymentOption != null && selectedPaymentOption?.paymentType != PaymentType.CARD) {
                    fetchConvenienceFeeForSelectedOption()
                }
            }, 300L)
        } else if (isCancelConfirmationOption) {
            showCancelConfirmationLiveData.value = true
        } else if (isNetBankingOption) {
            selectedPaymentOptionLiveData.value = selectedPaymentOption
            InternalConfig.paymentOptionSelected = true
            // The amount is the offer's total discounted amount when set, otherwise the params
            // amount or 0.0. With a zero charge and no offer the plain label is shown. With a zero
            // charge and an offer, the discounted label is shown.
            var amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
            val totalDiscountedAmount = InternalConfig.selectedOfferInfo?.totalDiscountedAmount
            if (totalDiscountedAmount != null) {
                amount = totalDiscountedAmount
            }
            val additionalCharge = selectedPaymentOption?.additionalCharge ?: 0.0
            val gstPercentageValue = selectedPaymentOption?.gstPercentageValue
            val gstValue = selectedPaymentOption?.gstValue ?: 0.0
            val offerSelected = Utils.isOfferSelected()
            updateAmounts(
                amount = amount, cfFromRes = additionalCharge, taxValFlat = gstValue,
                taxValPer = gstPercentageValue, isOfferApplied = offerSelected
            )
        } else if (isBnplOption) {
            showOrderDetails.value = true
        } else if (isUpiOption) {
            showOffers.value = true
        } else if (isSkuDetailsOption) {
            showSkuDetailsLiveData.value = true
        } else if (isGlobalVaultLoginOption) {
            showGlobalVaultLoginLiveData.value = true
        } else if (isGlobalVaultLogoutOption) {
            showGlobalVaultLogoutLiveData.value = true
        } else if (isGlobalVaultOtp) {
            // Emits a one-shot event with the raw phone, the masked phone and the prompt text.
            // With no phone, the masked number is null.
            val phone = userPhone
            val maskedNumber = if (phone != null) Utils.getMaskedMobileNumber(applicationContext, phone) else null
            verifyOtpEvent.value = Event(
                PayUVerifyOtpData(
                    userPhone,
                    maskedNumber,
                    applicationContext.getString(R.string.payu_enter_otp_mask_number, maskedNumber),
                    GlobalVaultOtpCallback(this)
                )
            )
        }
    }

    fun applyOffer(offerInfo: OfferInfo?) {
        // A null offer posts an invalid-coupon error and stops before caching.
        if (offerInfo == null) {
            couponErrorEvent.value =
                Event(Pair(true, applicationContext.getString(R.string.this_coupon_is_invalid)))
            return
        }

        // Offers bound to a phone number need an OTP check unless the number is the current one
        val needsVerification: Boolean
        if (offerInfo.userDetail?.phoneNo != null) {
            // getVaultUserToken() is compared with the offer's phone number. A different number
            // first resets consent, which logs the stored vault user out.
            val mobileNumber = getVaultUserToken()
            if (mobileNumber == null) {
                needsVerification = true
            } else if (mobileNumber != offerInfo.userDetail?.phoneNo) {
                resetOfferConsent()
                needsVerification = true
            } else {
                needsVerification = false
            }
        } else {
            needsVerification = false
        }
        if (needsVerification) {
            val phoneNo = offerInfo.userDetail?.phoneNo
            // The OTP request defers applying the offer to GlobalVaultOtpHandler. The selected
            // offer is cleared, the resend count is reset and userPhone becomes the offer's
            // number, so the OTP sheet and any resends use that number.
            if (phoneNo != null) {
                val otpSentCallback = GlobalVaultOtpHandler(this, offerInfo)
                selectedOfferInfo = null
                resendCount = 0
                userPhone = phoneNo
                val params = HashMap<String, String>()
                params["mobileNumber"] = phoneNo
                SdkUiInitializer.apiLayer?.fetchQuickPay(
                    GlobalVaultAPIsCommand.SEND_OTP, params, SendOtpCallback(this, otpSentCallback)
                )
            }
        } else {
            // The offer is applied in this order: store the pick, build SelectedOfferInfo from it,
            // show the offer view, then filter saved options against the new offer.
            InternalConfig.userSelectedOfferInfo = offerInfo
            applySelectedOffer()
            showChangeOfferView(true, false)
            refreshSavedOptions()
            couponAppliedLiveData.value = true
        }
        // Each accepted offer is cached by its key, or by an empty key when the key is null,
        // whether or not it still waits for the OTP.
        OfferFilterManager.addCouponToCache(offerInfo.offerKey ?: "", offerInfo)
    }

    fun resetOfferConsent() {
        // Logs the vault user out locally: consent flag off, the token preferences file cleared,
        // login state false and saved modes set back to the initial list. Personalised offers are
        // then re-requested with consent false.
        InternalConfig.userConsentAvailableForPersonalisedOffers = false
        Utils.clearSharedPref(applicationContext, "userTokenPrefFile")
        userLoggedOutLiveData.value = true
        isUserLoggedInLiveData.value = false
        savedModes = initialSavedModes
        quickPayEnabledLiveData.value = InternalConfig.isQuickPayEnabled
        fetchPersonalisedOffers(false)
        InternalConfig.appliedCouponOfferKey = null
        // An applied offer that is tied to a user or is a REWARD offer is dropped, and the saved
        // options are filtered again without it.
        if (InternalConfig.userSelectedOfferInfo?.userDetail != null ||
            InternalConfig.userSelectedOfferInfo?.offerType == "REWARD"
        ) {
            InternalConfig.userSelectedOfferInfo = null
            showChangeOfferView(false)
            refreshSavedOptions()
        }
    }

    fun resetPaymentState() {
        // Only card and net-banking sheets clear the selection and redraw the labels. The
        // discounted amount is shown when the offer has a cashback total.
        if (isCardOption || isNetBankingOption) {
            selectedPaymentOption = null
            selectedOptionLiveData.value = null
            cardType = null
            updateAmountLabels(isFull = InternalConfig.selectedOfferInfo?.totalCashbackDiscount != null)
        }
        // The vault login, vault logout and SKU flags are not cleared here.
        isCardOption = false
        isCancelConfirmationOption = false
        isNetBankingOption = false
        isBnplOption = false
        isUpiOption = false
        isGlobalVaultOtp = false
    }

    fun onPaymentModesFetched(list: ArrayList<PaymentMode>?) {
        // A null or empty list posts null to filteredModesLiveData. The verification and
        // paymentStatus steps below still run.
        if (list.isNullOrEmpty()) {
            filteredModesLiveData.value = null
        } else {
            allPaymentModesLiveData.value = list
            isOfferReset = false
            val enforcedState = SdkUiInitializer.apiLayer?.enforcedState
            // A single mode in a pre-auth SI transaction opens directly, even on retry.
            if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isPreAuthTxn == true && list.size == 1) {
                onPaymentModeSelected(list.first())
            } else if (list.size == 1 && !InternalConfig.isRetryTxn) {
                // Outside a retry, a single mode with exactly one option jumps to the api layer's
                // enforced state when one is set. Otherwise the mode opens as if tapped.
                if (enforcedState != null && list.first().optionDetail?.size == 1) {
                    val model = PaymentModel()
                    val state = PaymentFlowState()
                    state.paymentState = enforcedState
                    model.paymentFlowState = state
                    model.paymentOption = list.first().optionDetail?.first()
                    loadNextState(model)
                } else {
                    onPaymentModeSelected(list.first())
                }
            } else {
                filteredModesLiveData.value = list
            }
        }
        // A restored params bundle makes the payment be verified once the options are in. The
        // result arrives in the verification overrides above.
        if (paymentParamsBundle != null) {
            SdkUiInitializer.apiLayer?.verifyPayment(this)
        }
        // True when the user account info list holds at least one entry.
        paymentStatus.value = !InternalConfig.userAccountInfoList.isNullOrEmpty()
    }

    fun fetchSodexoBalance() {
        val walletIdentifier = InternalConfig.walletIdentifier
        // A wallet identifier that is empty or the text "null" falls back to the Sodexo balance
        // call. A missing phone or api layer skips the closed-loop request entirely.
        if (!walletIdentifier.isNullOrEmpty() && InternalConfig.walletIdentifier != "null") {
            val phone = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone
            val apiLayer = SdkUiInitializer.apiLayer
            if (phone != null && apiLayer != null) {
                apiLayer.getBalanceForClosedLoopWallet(
                    InternalConfig.walletIdentifier, phone, QuickOptionsHandler2(this)
                )
            }
        } else {
            SdkUiInitializer.apiLayer?.getBalanceFromSodexo(QuickOptionsListHandler(this))
        }
    }

    fun fetchPersonalisedOffers(consent: Boolean) {
        // Nothing happens unless offers are enabled. The first decision (consent still null)
        // fetches offers for the vault user outside SI and records the consent passed.
        if (InternalConfig.isOfferEnabled) {
            if (userConsentGiven == null && InternalConfig.isUserPersonalizedOffersAvailable) {
                if (!Utils.isSiTxn()) {
                    val mobileNumber = getVaultUserToken()
                    SdkUiInitializer.apiLayer?.fetchOfferDetails(true, mobileNumber, OfferDetailsCallback(this))
                }
                userConsentGiven = consent
                return
            }
            // A later change from false to true fetches again. When consent is already true and
            // true is passed, nothing happens.
            if (userConsentGiven == false && consent && InternalConfig.isUserPersonalizedOffersAvailable) {
                if (!Utils.isSiTxn()) {
                    val mobileNumber = getVaultUserToken()
                    SdkUiInitializer.apiLayer?.fetchOfferDetails(true, mobileNumber, OfferDetailsCallback(this))
                }
                userConsentGiven = true
                return
            }
            // Without consent, the current offers are filtered again and republished without a new
            // fetch, and consent is recorded as false.
            if (!consent) {
                val offerDetails = currentOfferDetails
                if (offerDetails != null) {
                    OfferFilterManager.filterOffersForPaymentType(true, offerDetails)
                    val updatedOffers = OfferFilterManager.getCurrentOfferList()
                    currentOfferDetails = updatedOffers
                    fetchedOfferDetails.value = updatedOffers
                }
                userConsentGiven = false
                return
            }
        }
    }

    fun initCheckout() {
        if (InternalConfig.isNfcEnabled) {
            // NFC setup runs on a new single-thread executor, so it stays off the main thread.
            Executors.newSingleThreadExecutor().execute { PayUNFC.initNFC(applicationContext) }
        }
        // The stored consent seeds both the config flag and userConsentGiven, which shapes
        // fetchPersonalisedOffers.
        val userConsent = Utils.getUserConsent(applicationContext)
        InternalConfig.userConsentAvailableForPersonalisedOffers = userConsent
        userConsentGiven = userConsent
        if (InternalConfig.isOfferEnabled || InternalConfig.couponsAvailable) {
            // The current offers are posted as they stand. The filter below is applied to the same
            // object afterwards, and its first argument is true when the stored consent is not
            // true.
            fetchedOfferDetails.value = currentOfferDetails
            val offerDetails = currentOfferDetails
            if (offerDetails != null) {
                OfferFilterManager.resetOfferFilterData()
                OfferFilterManager.filterOffersForPaymentType(
                    Utils.getUserConsent(applicationContext) != true, offerDetails
                )
            }
        }
        showFragment(PaymentOptionFragment(), "PaymentOptionFragment", null)
        amountLiveData.value = Utils.getFormattedAmount(
            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull(), applicationContext
        )
        val merchantName = SdkUiInitializer.apiLayer?.config?.merchantName
        // A config merchant name is cut to 25 characters. The merchant display name comes next,
        // then the fallback string resource.
        val displayName: String? = if (!merchantName.isNullOrBlank()) {
            SdkUiInitializer.apiLayer?.config?.merchantName?.take(25)
        } else if (!InternalConfig.merchantDisplayName.isNullOrBlank()) {
            InternalConfig.merchantDisplayName
        } else {
            applicationContext.getString(R.string.payu)
        }
        merchantNameLiveData.value = applicationContext.getString(R.string.payu_pay_merchant, displayName)
        val merchantLogo = SdkUiInitializer.apiLayer?.config?.merchantLogo
        if (merchantLogo != null) {
            // A logo resource that fails to load clears the logo.
            val drawable = AppCompatResources.getDrawable(applicationContext, merchantLogo)
            merchantLogoLiveData.value =
                if (drawable != null) ImageDetails(DrawableType.PictureDrawable, drawable) else null
        }
        val siParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
        val customNoteDetails = SdkUiInitializer.apiLayer?.config?.customNoteDetails
        val isCustomNoteCategoryNull = Utils.isCustomeNoteCategoryNull(customNoteDetails)
        // With or without SI params, the custom note is posted only when Utils reports no note
        // category.
        if (siParams != null) {
            siParams.billingInterval
            if (siParams.billingCycle != PayUBillingCycle.ONCE) {
                siParams.billingCycle
            }
            if (isCustomNoteCategoryNull) {
                customNoteLiveData.value = Utils.customNote
            }
        } else if (isCustomNoteCategoryNull) {
            customNoteLiveData.value = Utils.customNote
        }
        checkoutLoadedLiveData.value = true
        // A retry transaction opens with the payment-failed message.
        if (InternalConfig.isRetryTxn) {
            val message = applicationContext.getString(R.string.payu_payment_failed_error)
            errorLiveData.value = Event(message)
        }
    }

    fun onPaymentModeSelected(paymentMode: PaymentMode) {
        // Any L1 tap clears the pending EMI flag and records the mode. An auto-applied offer is
        // removed on any tap.
        isEmiPending = false
        selectedPaymentMode = paymentMode
        InternalConfig.paymentOptionSelected = false
        if (InternalConfig.selectedOfferInfo?.isAutoApply == true) {
            showChangeOfferView(false)
        }
        when (paymentMode.type) {
            PaymentType.CARD -> {
                AnalyticsUtils.logCheckoutL1CTAClickEvent(applicationContext, "Cards", "More Options", paymentMode.isOfferValid)
                // Saved cards are listed when a non-Sodexo card is saved, keeping only CARD modes.
                // Otherwise the add-card screen opens. The card offers are computed after the
                // screen is posted.
                if (paymentModes.value != null && !paymentModes.value.isNullOrEmpty() &&
                    Utils.isNonSodexoCardPresent(paymentModes.value)
                ) {
                    val options = ArrayList<PaymentMode>()
                    options.addAll(paymentModes.value!!)
                    val savedCardsOptions = ArrayList<PaymentMode>()
                    for (option in options) {
                        if (option.type != PaymentType.CLOSED_LOOP_WALLET && option.type == PaymentType.CARD) {
                            savedCardsOptions.add(option)
                        }
                    }
                    val savedCardsFragment = SavedCardsFragment()
                    val bundle = Bundle()
                    bundle.putParcelableArrayList("PayUSavedCards", savedCardsOptions)
                    bundle.putBoolean("should_hide_add_card", false)
                    savedCardsFragment.arguments = bundle
                    showFragment(savedCardsFragment, null, null)
                } else {
                    showFragment(AddCardFragment(), null, null)
                }
                OfferFilterManager.handleOfferListForSelectedPaymentMode(paymentType = paymentMode.type, listener = this)
            }

            PaymentType.NB, PaymentType.WALLET -> {
                val orderName = if (paymentMode.type == PaymentType.NB) "NETBANKING" else "Wallet"
                AnalyticsUtils.logCheckoutL1CTAClickEvent(applicationContext, orderName, "More Options", paymentMode.isOfferValid)
                // Both paymentModeList and the type must be set because of !!. When no option of
                // this type exists, nothing opens.
                if (Utils.getPaymentOptionFromModeList(paymentModeList!!, paymentMode.type!!) != null) {
                    showPaymentModesFor(paymentMode)
                }
            }

            PaymentType.BNPL -> {
                if (Utils.getPaymentOptionFromModeList(paymentModeList!!, paymentMode.type!!) != null) {
                    showPaymentModesFor(paymentMode)
                }
                AnalyticsUtils.logCheckoutL1CTAClickEvent(applicationContext, "BNPL", "More Options", paymentMode.isOfferValid)
            }

            PaymentType.EMI -> {
                AnalyticsUtils.logCheckoutL1CTAClickEvent(applicationContext, "EMI", "More Options", paymentMode.isOfferValid)
                // No screen opens yet. emiDetailsReceived or, on failure, the EMI branch of
                // onError continues the flow.
                isEmiPending = true
                SdkUiInitializer.apiLayer?.emiDetails(this)
            }

            PaymentType.UPI -> {
                AnalyticsUtils.logCheckoutL1CTAClickEvent(applicationContext, "UPI", "More Options", paymentMode.isOfferValid)
                // With one collect-type option, the screen state depends on which bank codes
                // exist: UPI and TEZOMNI give VPA and mobile, UPI alone gives VPA, and otherwise
                // mobile. A single intent option goes to the list.
                val upiOptions = Utils.getPaymentOptionList(
                    paymentModeList ?: ArrayList(), paymentMode.type ?: PaymentType.UPI
                )
                if (upiOptions != null && upiOptions.size > 0) {
                    when (upiOptions.size) {
                        1 -> {
                            if (Utils.isPaymentTypeAvailable(upiOptions, PaymentType.UPI)) {
                                val upiCollectOption = Utils.getUpiCollectPaymentOption(upiOptions)
                                if (upiCollectOption is UPIOption) {
                                    val state = PaymentFlowState()
                                    val upiAvailable = Utils.isPaymentOptionAvailable(upiOptions, "UPI")
                                    val tezOmniAvailable = Utils.isPaymentOptionAvailable(upiOptions, "TEZOMNI")
                                    if (upiAvailable && tezOmniAvailable) {
                                        state.paymentState = PaymentState.VpaAndMobileEligibility
                                    } else if (upiAvailable) {
                                        state.paymentState = PaymentState.VPAEligibility
                                    } else {
                                        state.paymentState = PaymentState.MobileEligibility
                                    }
                                    val paymentModel = Utils.getPaymentModel(upiCollectOption, state)
                                    val walletFragment = WalletFragment()
                                    val bundle = Bundle()
                                    bundle.putParcelable("paymentModel", paymentModel)
                                    walletFragment.arguments = bundle
                                    showFragment(walletFragment, "WalletFragment", null)
                                } else {
                                    // A UPI-type option that is not a UPIOption cannot open the
                                    // collect screen, so a snackbar asks for another method.
                                    snackBarLiveData.value = SnackBarModel(
                                        applicationContext.getString(R.string.payu_please_try_another_payment),
                                        R.drawable.payu_upi
                                    )
                                }
                                OfferFilterManager.handleOfferListForSelectedPaymentMode(
                                    paymentType = paymentMode.type, listener = this
                                )
                            } else if (Utils.isUpiIntentAvailable(upiOptions)) {
                                handlePaymentModesList(upiOptions, paymentMode.type!!)
                            }
                        }

                        2 -> {
                            // Two options take the same collect path only when there is no intent
                            // option and both TEZOMNI and UPI exist. Any other pair, and three or
                            // more options, go to the list.
                            if (!Utils.isPaymentTypeAvailable(upiOptions, PaymentType.UPI_INTENT) &&
                                Utils.isPaymentOptionAvailable(upiOptions, "TEZOMNI") &&
                                Utils.isPaymentTypeAvailable(upiOptions, PaymentType.UPI)
                            ) {
                                if (Utils.isPaymentTypeAvailable(upiOptions, PaymentType.UPI)) {
                                    val upiCollectOption = Utils.getUpiCollectPaymentOption(upiOptions)
                                    if (upiCollectOption is UPIOption) {
                                        val state = PaymentFlowState()
                                        val upiAvailable = Utils.isPaymentOptionAvailable(upiOptions, "UPI")
                                        val tezOmniAvailable = Utils.isPaymentOptionAvailable(upiOptions, "TEZOMNI")
                                        if (upiAvailable && tezOmniAvailable) {
                                            state.paymentState = PaymentState.VpaAndMobileEligibility
                                        } else if (upiAvailable) {
                                            state.paymentState = PaymentState.VPAEligibility
                                        } else {
                                            state.paymentState = PaymentState.MobileEligibility
                                        }
                                        val paymentModel = Utils.getPaymentModel(upiCollectOption, state)
                                        val walletFragment = WalletFragment()
                                        val bundle = Bundle()
                                        bundle.putParcelable("paymentModel", paymentModel)
                                        walletFragment.arguments = bundle
                                        showFragment(walletFragment, "WalletFragment", null)
                                    } else {
                                        snackBarLiveData.value = SnackBarModel(
                                            applicationContext.getString(R.string.payu_please_try_another_payment),
                                            R.drawable.payu_upi
                                        )
                                    }
                                    OfferFilterManager.handleOfferListForSelectedPaymentMode(
                                        paymentType = paymentMode.type, listener = this
                                    )
                                } else if (Utils.isUpiIntentAvailable(upiOptions)) {
                                    handlePaymentModesList(upiOptions, paymentMode.type!!)
                                }
                            } else {
                                handlePaymentModesList(upiOptions, paymentMode.type!!)
                            }
                        }

                        else -> handlePaymentModesList(upiOptions, paymentMode.type!!)
                    }
                }
            }

            PaymentType.L1_OPTION -> {
                AnalyticsUtils.logCheckoutL1CTAClickEvent(applicationContext, paymentMode.name, "More Options", paymentMode.isOfferValid)
                var optionDetail: ArrayList<PaymentOption>? = null
                if (!paymentMode.optionDetail.isNullOrEmpty()) {
                    optionDetail = paymentMode.optionDetail
                }
                if (!optionDetail.isNullOrEmpty()) {
                    // Sodexo, matched without regard to case, opens the saved Sodexo cards when
                    // any are saved and otherwise the add-card screen. Both are tagged "Sodexo",
                    // and the method then returns.
                    if (paymentMode.paymentId.equals("Sodexo", true)) {
                        val savedModesValue = paymentModes.value
                        if (savedModesValue != null && !savedModesValue.isEmpty() &&
                            !Utils.getSodexoPaymentOptionList(paymentModes.value!!).isNullOrEmpty()
                        ) {
                            val sodexoCards = Utils.getSodexoPaymentOptionList(paymentModes.value!!)
                            val savedCardsFragment = SavedCardsFragment()
                            val bundle = Bundle()
                            bundle.putParcelableArrayList("PayUSavedCards", sodexoCards)
                            bundle.putBoolean("should_hide_add_card", false)
                            bundle.putString("initiated_from", "Sodexo")
                            savedCardsFragment.arguments = bundle
                            showFragment(savedCardsFragment, "Sodexo", null)
                        } else {
                            val addCardFragment = AddCardFragment()
                            val bundle = Bundle()
                            bundle.putSerializable("initiated_from", "Sodexo")
                            addCardFragment.arguments = bundle
                            showFragment(addCardFragment, "Sodexo", null)
                        }
                        OfferFilterManager.handleOfferListForSelectedPaymentMode(
                            paymentType = paymentMode.type, listener = this
                        )
                        return
                    }
                    // With more than one mode in the checkout, the first option opens the bank
                    // sheet.
                    if (!paymentModeList.isNullOrEmpty() && (paymentModeList?.size ?: 0) > 1) {
                        val option = optionDetail.first()
                        val otherParams = option?.otherParams
                        val otherParamsMap = otherParams as? HashMap<String, Any?>
                        val bankCode = if (otherParamsMap != null) Utils.getBankCodeFromMap(otherParamsMap) else null
                        if (bankCode == "INTENT" || bankCode == "TEZ") {
                            val variableDynamics = ArrayList<VariableDynamics>()
                            if (option.feeCombinations == null) {
                                variableDynamics.add(VariableDynamics("UPI_TEZ", "TEZ"))
                                variableDynamics.add(VariableDynamics("UPI_TEZOMNI", "TEZOMNI"))
                                variableDynamics.add(VariableDynamics("UPI_INTENT", "INTENT"))
                                variableDynamics.add(VariableDynamics("UPI_UPI", "UPI"))
                            }
                        }
                        showBottomSheet(paymentMode.type, option)
                        return
                    }
                    // In a single-mode checkout, the first option goes straight to the api layer
                    // with a toolbar carrying its additional charge.
                    val apiLayer = SdkUiInitializer.apiLayer
                    if (apiLayer != null) {
                        val paymentModel = Utils.getPaymentModel(optionDetail[0], null)
                        val additionalCharge = paymentMode.optionDetail?.get(0)?.additionalCharge
                        apiLayer.updatePaymentState(
                            paymentModel,
                            ViewUtils.getToolbar(applicationContext, additionalCharge)
                        )
                    }
                }
            }

            PaymentType.NEFTRTGS -> {
                // optionDetail must be non-null and hold at least one option. Several options open
                // the list. One option opens the bank sheet when other modes exist, and otherwise
                // goes straight to the api layer.
                val optionDetail = paymentMode.optionDetail!!
                if (!paymentModeList.isNullOrEmpty() && paymentModeList!!.size > 1) {
                    if (optionDetail.size > 1) {
                        showPaymentModesFor(paymentMode)
                    } else {
                        showBottomSheet(paymentMode.type, optionDetail[0])
                    }
                } else if (optionDetail.size > 1) {
                    showPaymentModesFor(paymentMode)
                } else {
                    val apiLayer = SdkUiInitializer.apiLayer
                    if (apiLayer != null) {
                        val paymentModel = Utils.getPaymentModel(optionDetail[0], null)
                        val additionalCharge = paymentMode.optionDetail?.get(0)?.additionalCharge
                        apiLayer.updatePaymentState(
                            paymentModel,
                            ViewUtils.getToolbar(applicationContext, additionalCharge)
                        )
                    }
                }
            }

            else -> {
            }
        }
    }

    fun showPaymentModesFor(paymentMode: PaymentMode) {
        // Both values are read with !!. An empty or null option list opens nothing.
        val paymentOptions = Utils.getPaymentOptionList(paymentModeList!!, paymentMode.type!!)
        if (paymentOptions != null && paymentOptions.size > 0) {
            handlePaymentModesList(paymentOptions, paymentMode.type!!)
        }
    }

    fun onQuickOptionSelected(paymentMode: PaymentMode) {
        when (paymentMode.type) {
            PaymentType.CARD -> {
                // A saved card selects its first option and opens the saved-card sheet.
                selectedOptionLiveData.value = paymentMode.optionDetail?.first()
                AnalyticsUtils.logCheckoutL1CTAClickEvent(applicationContext, "Saved Card", "Quick Options", paymentMode.isOfferValid)
                showBottomSheet(paymentMode.type, paymentMode.optionDetail?.get(0))
            }

            PaymentType.SODEXO -> {
                // The first option must exist and be a SodexoCardOption or the cast throws. Status
                // 0 asks for the balance, status 1 opens the sheet and any other status does
                // nothing.
                val option = paymentMode.optionDetail?.get(0) as SodexoCardOption
                when (option.fetchedStatus) {
                    0 -> SdkUiInitializer.apiLayer?.getBalanceFromSodexo(QuickOptionsHandler(this))
                    1 -> showBottomSheet(paymentMode.type, option)
                }
            }

            PaymentType.CLOSED_LOOP_WALLET -> {
                // A closed-loop wallet is selected at once. Its balance is requested only when
                // unfetched and when phone, identifier and api layer all exist.
                val option = paymentMode.optionDetail?.get(0) as SodexoCardOption
                selectedOptionLiveData.value = option
                if (option.fetchedStatus == 0) {
                    val phone = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone
                    val walletIdentifier = InternalConfig.walletIdentifier
                    val apiLayer = SdkUiInitializer.apiLayer
                    if (phone != null && walletIdentifier != null && apiLayer != null) {
                        apiLayer.getBalanceForClosedLoopWallet(walletIdentifier, phone, SavedCardsUpdater(this))
                    }
                }
            }

            else -> selectedOptionLiveData.value = paymentMode.optionDetail?.first()
        }
        // With offers disabled, the selected option's fee is fetched using the category of its pg
        // and its bank code. With offers enabled this step is skipped.
        if (selectedOptionLiveData.value != null) {
            val option = selectedOptionLiveData.value
            if (!InternalConfig.isOfferEnabled) {
                val pg = Utils.getValueFromPaymentOption("pg", option?.otherParams as? HashMap<String, Any?>) as String?
                val bankCode =
                    Utils.getValueFromPaymentOption("bankCode", option?.otherParams as? HashMap<String, Any?>) as String?
                fetchConvenienceFee(Utils.getCategoryForOffer(pg), bankCode, paymentOption = option)
            }
        }
    }

    fun showBottomSheet(paymentType: PaymentType?, option: PaymentOption?) {
        // The sheet opens only with both a type and an option; selectedPaymentOption is set first so
        // showOptionSheet reads this option.
        if (paymentType != null && option != null) {
            selectedPaymentOption = option
            Log.d(logTag, "bottom sheet type$paymentType")
            // Card and Sodexo set the card flag and post a layout. L1 and NEFT/RTGS set the
            // net-banking flag and post the bank sheet tagged "L1Option". Other types keep the
            // selection but open nothing.
            when (paymentType) {
                PaymentType.CARD -> {
                    updateAmountsFlags(isCard = true)
                    bottomSheetLayoutLiveData.value = Pair(R.layout.bottom_sheet_saved_card, null)
                }

                PaymentType.L1_OPTION, PaymentType.NEFTRTGS -> {
                    updateAmountsFlags(isNetBanking = true)
                    bankBottomSheetLiveData.value = Pair(R.layout.bottom_sheet_bank, "L1Option")
                }

                PaymentType.SODEXO -> {
                    updateAmountsFlags(isCard = true)
                    bottomSheetLayoutLiveData.value = Pair(R.layout.bottom_sheet_sodexo_card, null)
                }

                else -> {
                }
            }
        }
    }

    fun showSkuDetails(skuDetails: Boolean) {
        // Passing false does nothing.
        if (skuDetails) {
            updateAmountsFlags(isSkuDetails = true)
            bottomSheetLayoutLiveData.value = Pair(R.layout.layout_sku_details, null)
        }
    }

    fun showGlobalVaultLogoutSheet() {
        // Logs the settings click with the current vault state before opening the logout sheet.
        AnalyticsUtils.logKibanaInfoEvent(
            applicationContext, "login_settings_clicked", eventValue = getGlobalVaultState()
        )
        updateAmountsFlags(isGlobalVaultLogout = true)
        bottomSheetLayoutLiveData.value = Pair(R.layout.global_vault_logout_bottomsheet, null)
    }

    fun showGlobalVaultSheet() {
        // Hides the OTP view and stops any resend countdown before the login sheet opens. The
        // opened signal is posted for any thread.
        otpScreenVisibleLiveData.value = false
        resendTimer?.cancel()
        updateAmountsFlags(isGlobalVaultLogin = true)
        bottomSheetLayoutLiveData.value = Pair(R.layout.globalvault_bottomsheet, null)
        globalVaultSheetOpenedLiveData.postValue(true)
    }

    fun resendOtp(verificationPhoneNumber: String) {
        val count = resendCount
        // Allows three resends. Counts 0, 1 and 2 send a request and become 1, 2 and 3. At 3 the
        // limit message shows, the countdown is zeroed and no request is sent.
        if (count == 3) {
            otpMessageLiveData.postValue(applicationContext.resources.getString(R.string.payu_resend_otp_exceed))
            resendOtpTimerLiveData.value = 0
        } else {
            resendCount = count + 1
            val params = HashMap<String, String>()
            params["mobileNumber"] = verificationPhoneNumber
            params["uuid"] = uuid
            SdkUiInitializer.apiLayer?.fetchQuickPay(GlobalVaultAPIsCommand.RESEND_OTP, params, GvResendOtpListener(this))
        }
    }

    fun verifyOtp(isFromOffer: Boolean?, verificationPhoneNumber: String, otp: String, onVerified: (() -> Unit)?) {
        Log.v("verify_attempt_counter ", "verify_attempt_counter $verifyAttemptCount")
        val attemptsLeft = verifyAttemptCount
        // Allows three attempts and drops later calls silently. Each attempt starts a 30 s
        // SubmitProgressTimer, kept in otpTimer, before the request. Nothing here resets the
        // count.
        if (attemptsLeft != 0) {
            verifyAttemptCount = attemptsLeft - 1
            val params = HashMap<String, String>()
            params["mobileNumber"] = verificationPhoneNumber
            params["otp"] = otp
            params["uuid"] = uuid
            otpTimer = SubmitProgressTimer(30000L, this).start()
            SdkUiInitializer.apiLayer?.fetchQuickPay(
                GlobalVaultAPIsCommand.VERIFY_OTP, params,
                GvOtpVerifyListener(this, onVerified, verificationPhoneNumber, isFromOffer)
            )
        }
    }

    fun handleBackPress(fragmentList: Stack<*>?) {
        // Only an explicit false in the config skips confirmation: the payment is cancelled at
        // once and the click is logged. A null config falls through to the confirmation sheet.
        if (SdkUiInitializer.apiLayer?.config?.showExitConfirmationOnCheckoutScreen == false) {
            cancelPayment(fragmentList)
            AnalyticsUtils.logBackButtonClickEvent(
                applicationContext,
                "Checkout Back Button",
                "L1 Checkout Screen",
                true
            )
            return
        }

        // The cancel sheet opens once. While it is flagged, further back presses do nothing, and
        // the selection is cleared first so showOptionSheet has no option.
        if (!isCancelConfirmationOption) {
            updateAmountsFlags(isCancelConfirmation = true)
            selectedPaymentOption = null
            bottomSheetLayoutLiveData.value = Pair(R.layout.payu_cancel_payment_confirmation, null)
        }
    }

    /**
     * The payer cancels (back without confirmation, or "Yes" on the cancel sheet): the cancel is
     * reported with false and checkout closes.
     */
    fun cancelPayment(fragmentList: Stack<*>?) {
        ViewUtils.dismissSnackBar()
        // Pops the top entry when there is one. A null or empty stack is left alone.
        if (fragmentList != null && !fragmentList.isEmpty()) {
            fragmentList.pop()
        }
        AnalyticsUtils.logCPCallbackEventKibana(applicationContext, CPCallbackType.Cancel)
        SdkUiInitializer.checkoutProListener?.onPaymentCancel(false)
        // offerInfoLiveData is set only after the listener has been told, and the offer filter
        // data is reset last.
        offerInfoLiveData.value = true
        OfferFilterManager.resetOfferFilterData()
    }

    /**
     * Back on the checkout screen: the first screen asks to cancel (handleBackPress); any deeper
     * screen resets the selection and asks the activity to pop one screen.
     */
    fun handleBackNavigation(backStackCount: Int, tag: String?, fragmentList: Stack<*>?) {
        // The tag check catches L1 even when the back stack holds more entries.
        if (backStackCount == 1 || tag == "PaymentOptionFragment") {
            handleBackPress(fragmentList)
        } else {
            resetPaymentState()
            resetFlag.value = true
        }
    }

    fun notifyPaymentStatus(status: PaymentStatus) {
        // Uses setValue, so it must run on the main thread. With a stored response, SUCCESS and
        // FAILED are logged and forwarded, and other statuses send nothing. With no response, any
        // status is reported as cancel(true).
        offerInfoLiveData.value = true
        if (paymentResponse != null) {
            when (status) {
                PaymentStatus.SUCCESS -> {
                    AnalyticsUtils.logCPCallbackEventKibana(applicationContext, CPCallbackType.Success)
                    SdkUiInitializer.checkoutProListener?.onPaymentSuccess(paymentResponse!!)
                }
                PaymentStatus.FAILED -> {
                    AnalyticsUtils.logCPCallbackEventKibana(applicationContext, CPCallbackType.Failure)
                    SdkUiInitializer.checkoutProListener?.onPaymentFailure(paymentResponse!!)
                }
                else -> {}
            }
        } else {
            AnalyticsUtils.logCPCallbackEventKibana(applicationContext, CPCallbackType.Cancel)
            SdkUiInitializer.checkoutProListener?.onPaymentCancel(true)
        }
    }

    fun handlePaymentStatus(status: PaymentStatus, response: Any?) {
        if (Utils.isEnachPayment(selectedPaymentMode?.type) &&
            SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.enachEnableFeedback == true
        ) {
            // eNACH payments ask for feedback before the result is delivered
            bottomSheetLayoutLiveData.value = Pair(
                R.layout.enach_feedback_dialog,
                EnachDialogHandler(EnachCompletionCallback(response, this, status))
            )
        } else {
            // The response must be stored before notifyPaymentStatus, which reads it.
            // callDeviceInfo also reads it.
            paymentResponse = response
            if (InternalConfig.isAdsEnabled && response is HashMap<*, *>) {
                // The payuResponse entry is parsed as JSON. A parse failure is swallowed by
                // runCatching, and no payment id is posted.
                val jsonObject = runCatching { JSONObject(response["payuResponse"].toString()) }.getOrNull()
                if (jsonObject != null && jsonObject.has("id") && jsonObject.getString("id") != null) {
                    adsPaymentIdLiveData.value = jsonObject.getString("id")
                }
            }

            // A stored advertising id is used at once. Otherwise fetchGaid is called, and
            // onFetchGaidResponse finishes the device call separately from the status delivery
            // below.
            if (InternalConfig.isDeviceIdApiEnabled) {
                val gaidToken = Utils.getGaidToken(applicationContext)
                if (!gaidToken.isNullOrEmpty()) {
                    callDeviceInfo(Utils.getGaidToken(applicationContext).toString())
                } else {
                    SdkUiInitializer.apiLayer?.fetchGaid(this)
                }
            }

            notifyPaymentStatus(status)
        }
    }

    fun callDeviceInfo(token: String) {
        var payuEncodedId: String? = null
        // The payment id is taken from a top-level "id" or from result.mihpayid. For example,
        // payuResponse {"id":"abc"} sends "abc".
        try {
            if (paymentResponse is HashMap<*, *>) {
                // payuResponse must be a String. Any other type makes the cast throw, which is
                // caught, so the device call is skipped.
                val responseJson = (paymentResponse as HashMap<*, *>)["payuResponse"] as String?
                if (responseJson != null && responseJson != "null") {
                    val payuResponseJson = JSONObject(responseJson)
                    if (payuResponseJson.has("id")) {
                        payuEncodedId = payuResponseJson.getString("id")
                    } else if (payuResponseJson.has("result") &&
                        payuResponseJson.getJSONObject("result").has("mihpayid")
                    ) {
                        payuEncodedId =
                            payuResponseJson.getJSONObject("result").getString("mihpayid")
                    }
                }
            }
        } catch (e: JSONException) {
            Log.d(logTag, "getPayUEncodedId JSONException ${e.message}")
            payuEncodedId = null
        } catch (e: Exception) {
            Log.d(logTag, "getPayUEncodedId Exception ${e.message}")
            payuEncodedId = null
        }

        // Without a non-empty id, no device info request is sent.
        if (!payuEncodedId.isNullOrEmpty()) {
            SdkUiInitializer.apiLayer?.callDeviceInfoApi(payuEncodedId, token)
        }
    }

    fun fetchBinInfo(cardNumber: String, category: String?, network: String?, bank: String?) {
        // The loading event is scheduled 300 ms ahead on the main looper, and this method does not
        // cancel it. The BIN reply goes to BinDetailsCallback.
        Handler(Looper.getMainLooper()).postDelayed({
            loading.value = Event(true)
        }, 300L)
        SdkUiInitializer.apiLayer?.fetchBinBaseDetails(
            cardNumber, category, network, bank, listener = BinDetailsCallback(this)
        )
    }

    override fun onFetchGaidResponse(advertisingId: String) {
        // The id is stored first, so the next payment can skip the fetch.
        Utils.storeGaidToken(applicationContext, advertisingId)
        callDeviceInfo(advertisingId)
    }

    override fun onImageGenerated(result: ImageDetails) {
        // Uses postValue, so the logo may arrive on any thread.
        merchantLogoLiveData.postValue(result)
    }

    override fun showChangeOfferView(isPersonalised: Boolean, removePreviousOffers: Boolean, isFromCoupon: Boolean) {
        // Personalised: the offer list is hidden by posting null. Otherwise the current filtered
        // list is shown and the selected, user-selected and EMI offers are all cleared.
        if (isPersonalised) {
            fetchedOfferDetails.value = null
        } else {
            fetchedOfferDetails.value = OfferFilterManager.getCurrentOfferList()
            InternalConfig.selectedOfferInfo = null
            InternalConfig.userSelectedOfferInfo = null
            InternalConfig.emiOfferInfo = null
        }

        offerChangedEvent.value = Event(isPersonalised)
        showChangeOfferLiveData.value = isPersonalised
        showOfferViewLiveData.value = !removePreviousOffers
        // This is read after the clearing above. It is therefore always false in the
        // non-personalised case and depends on the picked offer only when personalised.
        showRemoveOfferLiveData.value = !removePreviousOffers && InternalConfig.userSelectedOfferInfo != null
    }

    fun getGlobalVaultState(): String? = globalVaultStateLiveData.value as String?

    fun onPaymentOptionSelected(paymentOption: PaymentOption?, fetchConvenienceFee: Boolean?) {
        selectedOptionLiveData.value = paymentOption
        selectedPaymentOption = paymentOption
        // A fee is fetched only when asked and only for options that have params and are neither
        // EMI nor card. Cards get theirs from onCardBinInfo. otherParams must be a HashMap or the
        // cast throws.
        if (fetchConvenienceFee == true && paymentOption != null && paymentOption.otherParams != null &&
            paymentOption.paymentType != PaymentType.EMI && paymentOption.paymentType != PaymentType.CARD
        ) {
            val pg = Utils.getValueFromPaymentOption("pg", paymentOption.otherParams as HashMap<String, Any?>) as String?
            val bankCode =
                Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as HashMap<String, Any?>) as String?
            fetchConvenienceFee(Utils.getCategoryForOffer(pg), bankCode)
        }
    }

    fun fetchConvenienceFeeForSelectedOption() {
        // The type name serves as the category and the bank code comes from the params. A saved
        // card also sends its token.
        val option = selectedPaymentOption
        if (option != null) {
            var bankCode: String? = null
            val otherParamsMap = option.otherParams as? HashMap<String, Any?>
            if (otherParamsMap != null) {
                bankCode = Utils.getBankCodeFromMap(otherParamsMap)
            }
            val paymentTypeName = selectedPaymentOption?.paymentType?.name
            val cardToken = (selectedPaymentOption as? SavedCardOption)?.cardToken
            fetchConvenienceFee(paymentTypeName, bankCode, cardToken)
        }
    }

    fun refreshSavedOptions() {
        // Filtered saved modes replace the list. If none survive and isOfferReset is set, the
        // offer is dropped and the offer view reset; without isOfferReset, the saved modes become
        // null.
        val filteredSavedModes = OfferFilterManager.filterSavedPaymentMode(savedModes)
        if (!filteredSavedModes.isEmpty()) {
            paymentModes.value = filteredSavedModes
        } else {
            if (isOfferReset) {
                clearSelectedOffer()
                showChangeOfferView(false)
            } else if (isOfferReset) {
                filteredModesLiveData.value = null
            } else {
                paymentModes.value = null
            }
        }
        // Recommendations are narrowed whenever a selected offer exists. Unlike
        // onQuickPayModesFetched, its validity is not checked here.
        recommendedModesLiveData.value = if (InternalConfig.selectedOfferInfo != null) {
            OfferFilterManager.filterRecommendedMode(quickPayModes)
        } else {
            quickPayModes
        }
    }

    override fun offerDetails(offerDetails: FetchOfferDetails?) {
        fetchedOfferDetails.value = offerDetails
    }

    fun isEnachPayment(): Boolean = Utils.isEnachPayment(selectedPaymentMode?.type)

    fun fetchConvenienceFee(
        category: String?,
        bankCode: String?,
        cardToken: String? = null,
        paymentOption: PaymentOption? = null,
        isAdditionalChargeFlow: Boolean? = null
    ) {
        // A passed option becomes the selection before anything else reads it.
        if (paymentOption != null) {
            selectedPaymentOption = paymentOption
        }

        val typeName = if (!isEnachPayment()) selectedPaymentOption?.paymentType?.name else "ENACH"
        // Skipped when nothing is selected or offers do not apply to this type, and for UPI in an
        // SI transaction.
        if (selectedPaymentOption != null && BaseViewModel.isOfferApplicable(typeName)) {
            if (selectedPaymentOption is UPIOption && Utils.isSiTxn()) {
                return
            }
            val variableDynamicsList: ArrayList<VariableDynamics> = arrayListOf()
            var paymentName = if (isEnachPayment()) "ENACH" else selectedPaymentOption?.paymentType?.name

            // A holder for the bank code, handed to AdditionalChargesHandler with the request. The
            // code is the argument, or is read from the params when they are a map, and stays null
            // otherwise.
            val bankCodeRef = Ref.ObjectRef<String?>()
            val otherParamsMap = selectedPaymentOption?.otherParams as? HashMap<String, Any?>
            if (otherParamsMap != null) {
                bankCodeRef.element = bankCode ?: Utils.getBankCodeFromMap(otherParamsMap)
            }

            // Use the locally cached convenience fee when it is available
            if (!BaseViewModel.isOfferAvailable()) {
                // Without offers available, a cached fee for this bank code is applied to the
                // selection, including the SI combinations in an SI transaction. The amounts are
                // then updated and no request is sent.
                val cachedBankCode = bankCodeRef.element
                if (CFManager.checkIfCFPresent(bankCodeRef.element ?: "", Utils.isSiTxn()) && cachedBankCode != null) {
                    val combinations = CFManager.getConvFeeComb(cachedBankCode)
                    if (combinations != null) {
                        selectedPaymentOption?.feeCombinations = combinations
                    }
                    if (Utils.isSiTxn()) {
                        val siCombinations = CFManager.getConvFeeComb(cachedBankCode, true)
                        if (siCombinations != null) {
                            selectedPaymentOption?.feeCombinationsSI = siCombinations
                        }
                    }
                    updateAmountsForOption(selectedPaymentOption)
                    return
                }
            }

            // A request needs both a type name and a bank code, sent as VariableDynamics(code,
            // code). Without them, nothing is sent and no loader is shown.
            if (!paymentName.isNullOrEmpty() && !bankCodeRef.element.isNullOrEmpty()) {
                val code = bankCodeRef.element
                variableDynamicsList.add(VariableDynamics(code ?: "", code ?: ""))
            }

            if (variableDynamicsList.isNotEmpty()) {
                // isCfApiFlow is forced to false for the additional-charge flow and otherwise
                // follows offer availability. The same value goes to the request and to the
                // handler.
                val isCfApiFlow = if (isAdditionalChargeFlow == true) false else BaseViewModel.isOfferAvailable()
                loading.value = Event(true)
                val apiLayer = SdkUiInitializer.apiLayer
                if (apiLayer != null) {
                    if (paymentName == null) {
                        paymentName = ""
                    }
                    apiLayer.fetchConvenienceFee(
                        category ?: "",
                        "",
                        bankCodeRef.element,
                        cardToken,
                        getVaultUserToken(),
                        isCfApiFlow,
                        paymentName,
                        variableDynamicsList,
                        AdditionalChargesHandler(this, bankCodeRef, isCfApiFlow)
                    )
                }
            }
        }
    }

    /** Starts the checkout: the payment options go to OfferCardViewModel, which opens L1. */
    fun fetchQuickOptions() {
        SdkUiInitializer.apiLayer?.fetchPaymentOptions(this, OfferCardViewModel(this))
    }

    /** Fetches the saved options of the vault user (token, phone) after a login. */
    fun fetchGlobalVaultQuickOptions(storedToken: Pair<String?, String?>, refresh: Boolean) {
        val params = HashMap<String, Any?>()
        params["userToken"] = storedToken.first
        params["mobileNumber"] = storedToken.second
        SdkUiInitializer.apiLayer?.fetchGvQuickPay(params, refresh, GvQuickPayCallback(this))
    }

    /** Restarts the resend-OTP countdown once an OTP has been sent. */
    fun refreshGlobalVault() {
        // The countdown is zeroed and any previous timer is cancelled, so only the new countdown
        // runs.
        resendOtpTimerLiveData.value = 0
        resendTimer?.cancel()
        resendTimer = GlobalVaultResendOtpTimer(this).start()
    }

    /** Keeps the params bundle of a restored screen; the options fetch then verifies the payment. */
    fun initialize(bundle: Bundle?) {
        paymentParamsBundle = bundle
    }

    fun initOtpParser(activity: Activity) {
        // One parser instance is kept per call, tied to the given activity.
        otpParser = OtpParser.getInstance(activity)
    }

    fun validatePhone(phone: CharSequence?) {
        // Valid only for exactly ten characters that also pass the Utils check. For example, "+91"
        // followed by ten digits has thirteen characters and is invalid, and null is invalid.
        isPhoneNumberValid.value = phone != null && phone.length == 10 && Utils.isValidPhoneNumber(phone.toString())
    }

    /** Drops the applied offer: both the payer's pick and its validated result. */
    fun clearSelectedOffer() {
        InternalConfig.selectedOfferInfo = null
        InternalConfig.userSelectedOfferInfo = null
    }
}
