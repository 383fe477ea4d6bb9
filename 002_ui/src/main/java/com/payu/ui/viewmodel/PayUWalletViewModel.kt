/*
 * Drives the wallet payment screens: each show method builds a data object from the payment
 * option's balance and the configured payment amount, attaches it to a new fragment, and publishes
 * that fragment through screen for an observer to display. The input and error LiveData fields
 * hold per-screen state, which showSetMPin and showEnterMPin reset as their screens open.
 * showSetMPin calls sendOtp first, which asks the api layer for an OTP and routes the reply to an
 * OlwOtpCallback bound to this view model; submitting the sheet goes to a SetMPinSubmitCallback.
 * One resend countdown timer is shared, and it is cancelled when the set-MPin sheet opens and in
 * onCleared. Missing or unparsable amounts and balances count as 0.0.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.MPinAction
import com.payu.base.models.OlwPaymentOption
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.EnterMPinData
import com.payu.ui.model.models.SetMPinData
import com.payu.ui.model.models.SimpleStatusBottomSheetData
import com.payu.ui.model.models.WalletCardData
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.onelinewallet.EnterMPinFragment
import com.payu.ui.view.fragments.onelinewallet.MPinSetupBottomSheet
import com.payu.ui.view.fragments.onelinewallet.PostStatusAction
import com.payu.ui.view.fragments.onelinewallet.SimpleStatusBottomSheetFragment
import com.payu.ui.view.fragments.onelinewallet.WalletDetailsBottomSheet
import org.json.JSONObject

open class PayUWalletViewModel(application: Application) : BaseViewModel(application) {

    companion object {
        @JvmField
        var requestCount = 0

        @JvmStatic
        fun runDelayed(delayMillis: Long, action: PostStatusAction) {
            // Posting to the main looper runs the action on the UI thread after delayMillis,
            // whichever thread calls this.
            Handler(Looper.getMainLooper()).postDelayed({
                action.invoke()
            }, delayMillis)
        }
    }

    // --- Screen navigation ---
    val screen = MutableLiveData<Any?>()

    // --- UI state ---
    val mpinText = MutableLiveData<String>()
    val otpText = MutableLiveData<String>()
    val enterMpinError = MutableLiveData<String>()
    /**
     * Holds the payment option an error refers to, or null when there is none.
     */
    val bankItemError = MutableLiveData<PaymentOption?>()
    @JvmField
    val isResendCountdownRunning = MutableLiveData<Boolean>()
    @JvmField
    val resendSecondsLeft = MutableLiveData<Int>()
    val toastMessage = MutableLiveData<Boolean>()

    /**
     * Shared by the set-MPin flow; it is cancelled before a new set-MPin sheet is shown and when
     * the view model is cleared, so an old countdown does not keep ticking.
     */
    var resendTimer: CountDownTimer? = null

    /**
     * Shows a warning status bottom sheet with a 3-second delay.
     */
    fun showWarningBottomSheet(
        paymentOption: OlwPaymentOption,
        title: String,
        message: String
    ) {
        // The 3000 ms dismissInterval matches the three-second delay, and the null postDelayAction
        // means nothing is chained after the sheet.
        val showStatusBottomSheet =
            SimpleStatusBottomSheetData(
                title = title,
                message = message,
                statusIcon = R.drawable.ic_hexagonal_warning_red,
                bgColor = R.color.payu_color_F7E8E8,
                dismissInterval = 3000,
                isSetMPinSuccess = false,
                paymentOption = paymentOption,
                postDelayAction = null
            )
        // The status data is set inside also, before the assignment, so the observer never
        // receives an unconfigured fragment.
        screen.value = SimpleStatusBottomSheetFragment().also {
            it.statusData = showStatusBottomSheet
        }
    }

    /**
     * Show Set/Change MPin bottom sheet.
     */
    fun showSetMPin(
        context: Context, action: MPinAction,
        paymentOption: OlwPaymentOption
    ) {
        // The event records the vault user token under the mobile key, which may be null.
        AnalyticsUtils.logKibanaInfoEvent(
            getApplication<Application>().applicationContext,
            "olw_set_mpin_ui_shown",
            JSONObject().apply {
                put("wallet_name", paymentOption.bankName)
                put("mobile", getVaultUserToken())
            }
        )

        // A null or non-numeric balance such as "abc" becomes 0.0.
        val walletBalance = paymentOption.balance?.toDoubleOrNull() ?: 0.0

        // Send OTP before showing the set-MPin sheet
        sendOtp(context, paymentOption)

        // Button text is the same for all actions
        val buttonText = context.getString(R.string.payu_submit)

        // Only TOKENEXPIRED gets the verification-required heading; every other action is worded
        // as a new MPin setup.
        val mainMessage = if (action == MPinAction.TOKENEXPIRED) {
            getApplication<Application>().getString(
                R.string.verification_required,
                paymentOption.bankName
            )
        } else {
            getApplication<Application>().getString(
                R.string.setup_mpin_for_with_bankname,
                paymentOption.bankName
            )
        }
        // The OTP sub-header appears only for TOKENEXPIRED; other actions get an empty string.
        val verifyText =
            if (action == MPinAction.TOKENEXPIRED) context.getString(R.string.verify_using_otp) else ""
        val didnotReceive = context.getString(R.string.didn_t_receive)

        // Resend text is the same for all actions
        val resendText = context.getString(R.string.payu_resend_otp)

        // TOKENEXPIRED asks for the existing MPin, while other actions ask for a new one.
        val mpinHint = if (action == MPinAction.TOKENEXPIRED) {
            getApplication<Application>().getString(R.string.enter_mpin)
        } else {
            getApplication<Application>().getString(R.string.enter_new_mpin)
        }

        // Both the MPin and the OTP are fixed at six digits, and a missing vault token becomes an
        // empty mobile number. The success callback captures the balance parsed above and this
        // view model.
        val setMPinData = SetMPinData(
            bankName = mainMessage,
            currentBalance = walletBalance,
            subHeader = verifyText,
            mobileNumber = getVaultUserToken() ?: "",
            mPinLength = 6,
            otpLength = 6,
            reActionDescText = didnotReceive,
            reActionText = resendText,
            actionText = buttonText,
            setMPinText = mpinHint,
            setMPinAction = action,
            paymentOption = paymentOption,
            postSuccessNavigation = SetMPinSubmitCallback(
                walletBalance,
                this@PayUWalletViewModel,
                paymentOption
            )
        )

        // Publishing comes first, then the inputs are cleared, the previous countdown is cancelled
        // and the running flag is set to false, so the sheet starts with empty fields and no
        // countdown.
        screen.value = MPinSetupBottomSheet().also { it.setMPinData = setMPinData }
        mpinText.value = ""
        otpText.value = ""
        resendTimer?.cancel()
        isResendCountdownRunning.value = false
    }

    /**
     * Show Enter MPin screen.
     */
    fun showEnterMPin(paymentOption: OlwPaymentOption) {
        // Without an api layer the amount is 0.0, so the shortfall is 0.0 and the insufficient tag
        // stays hidden.
        val payuConfig = SdkUiInitializer.apiLayer
        val amount = payuConfig?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        val walletBalance = paymentOption.balance?.toDoubleOrNull() ?: 0.0

        AnalyticsUtils.logKibanaInfoEvent(
            getApplication<Application>().applicationContext, "olw_enter_mpin_ui_shown",
            JSONObject().apply {
                put("wallet_name", paymentOption.bankName)
                put("mobile", getVaultUserToken())
                put("amount", amount)
            }
        )

        // The top-up is the shortfall clamped at zero. For example, amount 500 with balance 320
        // gives topUpAmountNeeded 180 and top-up enabled, while balance 620 gives 0.0 and top-up
        // disabled.
        val data = EnterMPinData(
            bankName = paymentOption.bankName,
            currentBalance = walletBalance,
            bankIcon = null,
            mPinHint = getApplication<Application>().getString(R.string.enter_mpin),
            mPinLength = 6,
            reActionDescText = getApplication<Application>().getString(R.string.forgot_mpin),
            reActionText = getApplication<Application>().getString(R.string.reset_now),
            actionText = getApplication<Application>().getString(R.string.payu_proceed),
            topUpAmountNeeded = if (amount > walletBalance) amount - walletBalance else 0.0,
            showInsufficientTag = amount > walletBalance,
            showTopUpAmountConfirmation = false,
            showSecondaryButton = false,
            paymentOption = paymentOption
        )

        // Clearing enterMpinError after publishing stops an earlier error from showing on the new
        // screen.
        screen.value = EnterMPinFragment().also { it.enterMPinData = data }
        enterMpinError.value = ""
    }

    /**
     * Show Top Up form screen.
     */
    fun showTopUpScreen(paymentOption: OlwPaymentOption) {
        AnalyticsUtils.logKibanaInfoEvent(
            getApplication<Application>().applicationContext,
            "olw_top_up_screen_ui_shown",
            JSONObject()
                .apply {
                    put("wallet_name", paymentOption.bankName)
                    put("mobile", getVaultUserToken())
                }
        )

        // The amount and balance parsing is the same as in showEnterMPin, so both screens compute
        // the same clamped shortfall.
        val payuConfig = SdkUiInitializer.apiLayer
        val amount = payuConfig?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        val walletBalance = paymentOption.balance?.toDoubleOrNull() ?: 0.0

        // The clamped shortfall is offered as minTopUpAmountNeeded.
        val data = WalletCardData(
            walletName = paymentOption.bankName,
            currentBalance = walletBalance,
            walletIcon = null,
            showInsufficientTag = amount > walletBalance,
            showTopUpCard = true,
            minTopUpAmountNeeded = if (amount > walletBalance) amount - walletBalance else 0.0,
            actionText = getApplication<Application>().getString(R.string.payu_continue),
            paymentOption = paymentOption
        )

        // The wallet data is attached before the bottom sheet is published, the same pattern the
        // other show methods use.
        screen.value = WalletDetailsBottomSheet().also { it.walletData = data }
    }

    /**
     * Send OTP for OLW MPin setup/change.
     */
    fun sendOtp(context: Context, paymentOption: OlwPaymentOption) {
        // The category and bank code come from selectedPaymentOption, not the paymentOption
        // argument, which is passed only to the callback. When either the category or the api
        // layer is null, it returns without sending, yet showSetMPin still shows the sheet.
        val pmt = selectedPaymentOption?.category
        val payuConfig = SdkUiInitializer.apiLayer
        if (pmt == null || payuConfig == null) return

        val otherParams = selectedPaymentOption?.otherParams
        // When otherParams is not a HashMap, an empty map is passed to the bank code lookup.
        val bankCode = Utils.getBankCodeFromMap((otherParams as? HashMap<*, *>) ?: HashMap<Any,Any>())

        // The OTP reply is delivered to an OlwOtpCallback that holds this view model, the option
        // and the context.
        payuConfig.sendOlwOtp(
            vasPmtCode = pmt, bankCode = bankCode, mobileNumber = getVaultUserToken()
                ?: "", olwMpinOtpCallback = OlwOtpCallback(
                this@PayUWalletViewModel, paymentOption,
                context
            )
        )
    }

    /**
     * Show Load & Pay confirmation bottom sheet.
     */
    fun showLoadBalanceConfirmation(
        paymentOption: OlwPaymentOption,
        isTopUpDisabled: Boolean
    ) {
        // Only this method takes the top-up figure from the option when one is set.
        val payuConfig = SdkUiInitializer.apiLayer
        val amount = payuConfig?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0
        val walletBalance = paymentOption.balance?.toDoubleOrNull() ?: 0.0
        AnalyticsUtils.logKibanaInfoEvent(
            getApplication<Application>(),
            "olw_load_balance_confirmation_ui_shown",
            JSONObject()
                .apply {
                    put("wallet_name", paymentOption.bankName)
                    put("mobile", getVaultUserToken())
                    // A set topUpAmount is logged as it is; otherwise the unclamped difference is
                    // logged. For example, amount 500 with balance 620 logs -120.
                    put(
                        "top_up_amount",
                        paymentOption.topUpAmount ?: (amount - walletBalance)
                    )
                })

        // topUpAmountNeeded prefers the parsed loadAmount. If that is null or non-numeric, it
        // falls back to amount minus balance: 500 and 320 give 180.
        val data = EnterMPinData(
            bankName = paymentOption.bankName,
            currentBalance = walletBalance,
            bankIcon = null,
            mPinHint = getApplication<Application>().getString(R.string.enter_mpin),
            mPinLength = 6,
            reActionDescText = getApplication<Application>().getString(R.string.forgot_mpin),
            reActionText = getApplication<Application>().getString(R.string.reset_now),
            actionText = getApplication<Application>().getString(R.string.load_and_pay),
            topUpAmountNeeded = paymentOption.loadAmount?.toDoubleOrNull() ?: (amount - walletBalance),
            showInsufficientTag = amount > walletBalance,
            showTopUpAmountConfirmation = true,
            showSecondaryButton = isTopUpDisabled,
            paymentOption = paymentOption
        )

        // This reuses EnterMPinFragment, so the load-and-pay confirmation and MPin entry share one
        // screen.
        screen.value = EnterMPinFragment().also { it.enterMPinData = data }
    }


    override fun onCleared() {
        super.onCleared()
        // The timer is cancelled after the base cleanup so no countdown callbacks run once the
        // view model is gone.
        resendTimer?.cancel()
    }
}
