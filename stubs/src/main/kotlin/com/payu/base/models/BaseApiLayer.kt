// Stand-in for the base SDK's BaseApiLayer (outside package, not available here); written from the library's calls.
package com.payu.base.models

import android.app.Activity
import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import com.payu.base.listeners.BaseApiListener
import com.payu.base.listeners.BaseTransactionListener
import com.payu.base.listeners.EmiCalculationListener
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
import com.payu.base.models.calculateEmi.CalculateEmiRequest

/**
 * The payment backend the checkout UI talks to: it holds the merchant's config and payment params
 * and answers every request through the listener or callback it is given. The library only holds
 * and calls it; a concrete subclass implements the abstract methods.
 *
 * `config` and `payUPaymentParams` are also readable as `getConfig()` / `getPayUPaymentParams()`
 * (the library uses both spellings), hence the renamed property getters.
 */
abstract class BaseApiLayer(config: BaseConfig, payUPaymentParams: PayUPaymentParams) {

    @get:JvmName("configProperty")
    val config: BaseConfig = config

    @get:JvmName("payUPaymentParamsProperty")
    var payUPaymentParams: PayUPaymentParams = payUPaymentParams

    /** How many more times a failed payment may be retried. */
    var retryCount: Int = 0

    /** The payment state the merchant enforces, if any. */
    var enforcedState: PaymentState? = null

    fun getConfig(): BaseConfig = config

    fun getPayUPaymentParams(): PayUPaymentParams = payUPaymentParams

    // ---- session ----

    /** Registers the activity and the listener that receives the transaction callbacks. */
    abstract fun connectListener(activity: Activity, listener: BaseTransactionListener)

    abstract fun connectListener(
        activity: Activity,
        listener: BaseTransactionListener,
        v2Listener: V2BaseTransactionListener
    )

    abstract fun fetchConfig()

    abstract fun reset()

    abstract fun resetApiResponseRepo()

    /** Second spelling of [resetApiResponseRepo] used by the library. */
    fun restApiResponseRepo() = resetApiResponseRepo()

    abstract fun cancelQuickPayTask()

    abstract fun onBackPressed(fragment: Fragment)

    // ---- payment options ----

    abstract fun fetchPaymentOptions(listener: OnFetchPaymentOptionsListener)

    abstract fun fetchPaymentOptions(listener: BaseApiListener, callback: (ArrayList<PaymentMode>?) -> Unit)

    abstract fun fetchRetryOptions(
        success: (ArrayList<PaymentMode>?) -> Unit,
        failure: (ErrorResponse?) -> Unit
    )

    abstract fun emiDetails(listener: OnEmiDetailsListener)

    abstract fun getCardBinInfo(cardBin: String, listener: OnCardBinInfoListener)

    abstract fun fetchBinBaseDetails(
        cardNumber: String,
        category: String?,
        network: String?,
        bank: String?,
        fetchOffer: Boolean = false,
        listener: ((BinBaseDetails?) -> Unit)? = null
    )

    abstract fun fetchIFSCDetails(ifsc: String, listener: OnIFSCDetailsListener)

    abstract fun verifyEligibilityAPI(
        paymentOption: PaymentOption,
        verifyCardEligibilityListener: VerifyServiceListener
    )

    abstract fun deleteSavedOption(option: PaymentOption, listener: OnDeleteSavedOptionListener)

    /** Card lookup (currency conversion of an international card). */
    abstract fun callLookupApi(option: PaymentOption, listener: OnLookupApiListener)

    // ---- images ----

    abstract fun getImageForPaymentOption(imageParam: ImageParam, imageListener: OnFetchImageListener)

    abstract fun getImageForPaymentOption(imageParam: ImageParam, callback: (Bitmap?) -> Unit)

    abstract fun getBitmapImageFormURL(url: String, listener: OnFetchImageListener)

    // ---- offers ----

    abstract fun fetchOfferDetails(listener: OnFetchOffersDetailsListener)

    abstract fun fetchOfferDetails(callback: (FetchOfferDetails?) -> Unit)

    abstract fun fetchOfferDetails(
        personalised: Boolean,
        mobileNumber: String?,
        callback: (FetchOfferDetails?) -> Unit
    )

    abstract fun checkOfferDetails(paymentOption: PaymentOption, listener: OnCheckOfferDetailsListener)

    abstract fun validateOfferDetails(
        category: String,
        cardNumber: String?,
        bankCode: String?,
        cardToken: String?,
        listener: OnValidateOfferListener
    )

    abstract fun validateOfferDetails(
        category: String,
        cardNumber: String?,
        bankCode: String?,
        cardToken: String?,
        extraParams: Any?,
        listener: OnValidateOfferListener
    )

    // ---- EMI and fees ----

    abstract fun calculateEmiApi(request: CalculateEmiRequest, listener: EmiCalculationListener)

    abstract fun calculateEmiApi(
        category: String,
        cardBin: String?,
        bankCode: String?,
        cardToken: String?,
        userToken: String?,
        includeOffer: Boolean,
        request: CalculateEmiRequest,
        emiListener: EmiCalculationListener,
        binListener: OnCardBinInfoListener
    )

    abstract fun fetchConvenienceFee(
        category: String,
        cardNumber: String,
        bankCode: String?,
        cardToken: String?,
        userToken: String?,
        isOfferApplicable: Boolean,
        paymentName: String,
        variableDynamics: ArrayList<VariableDynamics>,
        callback: (CFandAdditionalCharges, SelectedOfferInfo) -> Unit
    )

    // ---- quick pay (global vault) ----

    abstract fun fetchGvQuickPay(
        params: Map<String, Any?>,
        refresh: Boolean = false,
        listener: (QuickOptionsModel?) -> Unit
    )

    abstract fun fetchQuickPay(
        command: GlobalVaultAPIsCommand,
        params: Map<String, Any?>,
        listener: OnGVQuickPayListener
    )

    // ---- wallets and balances ----

    abstract fun getBalanceFromSodexo(callback: (QuickOptionsModel?) -> Unit)

    abstract fun getBalanceFromSodexo(listener: OnFetchPaymentOptionsListener)

    abstract fun getBalanceForClosedLoopWallet(
        walletIdentifier: String?,
        phone: String?,
        callback: (QuickOptionsModel?) -> Unit
    )

    abstract fun fetchBalanceForOlw(
        option: OlwPaymentOption?,
        userToken: String,
        bankCode: String,
        callback: (OlwPaymentOption?) -> Unit
    )

    /** Sends a one-time code for setting the MPIN of an open-loop wallet; answers an OlwAPIResponse. */
    abstract fun sendOlwOtp(
        vasPmtCode: String,
        bankCode: String,
        mobileNumber: String,
        olwMpinOtpCallback: (Any?) -> Unit
    )

    abstract fun setMPin(
        otp: String,
        mpin: String,
        mobileNumber: String?,
        category: String,
        bankCode: String,
        action: String,
        callback: (SetMPinResponse?) -> Unit
    )

    /**
     * Checks the MPIN of an open-loop wallet before it pays; answers an OlwAPIResponse ("00" with a
     * token when right, else the code and message of the refusal).
     */
    abstract fun verifyMPin(
        mpin: String,
        mobileNumber: String?,
        category: String,
        bankCode: String,
        callback: (OlwAPIResponse?) -> Unit
    )

    // ---- payment ----

    abstract fun getPaymentState(paymentModel: PaymentModel): PaymentFlowState?

    abstract fun updatePaymentState(paymentModel: PaymentModel, toolbarInfo: PayuToolbar?)

    /**
     * Same as `updatePaymentState(paymentModel, toolbarInfo)`, for callers that name the second
     * argument `toolbar`; [marker] only keeps the two apart on the JVM.
     */
    fun updatePaymentState(paymentModel: PaymentModel, toolbar: PayuToolbar?, marker: Unit = Unit) =
        updatePaymentState(paymentModel, toolbarInfo = toolbar)

    abstract fun makePayment(paymentModel: PaymentModel, toolbar: PayuToolbar?)

    abstract fun verifyPayment(listener: PaymentVerificationListener)

    // ---- device and ads ----

    abstract fun fetchGaid(listener: OnFetchGaidListener)

    abstract fun callDeviceInfoApi(payuEncodedId: String, token: String)

    abstract fun fetchAdsInformation(listener: OnFetchAdsInformationListener)

    abstract fun saveAdsImpression(requestId: String)

    abstract fun updateAdsPayUId(details: AdsPayuIdDetailsModel)
}
