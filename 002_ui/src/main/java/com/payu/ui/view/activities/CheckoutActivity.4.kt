package com.payu.ui.view.activities

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.google.android.material.appbar.AppBarLayout
import com.payu.base.models.CardScheme
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.GlobalVaultAPIsCommand
import com.payu.base.models.OrderDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.GvResendOtpListener
import com.payu.ui.viewmodel.GvSendOtpListener
import com.payu.ui.viewmodel.GvVerifyOtpListener
import com.payu.ui.viewmodel.SubmitProgressTimer

/**
 * Checkout screen that handles saved-card, Sodexo and OTP bottom-sheet actions. Most helpers use
 * nullable views and a nullable viewModel, so a missing view is skipped. The ones using
 * viewModel!! throw if it is null.
 */
@Suppress("TooManyFunctions")
class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener,
    View.OnClickListener, View.OnFocusChangeListener {

    var viewModel: CheckoutViewModel? = null
    var headerIcon: ImageView? = null
    var titleText: TextView? = null
    var rootLayout: ConstraintLayout? = null
    var appBarLayout: AppBarLayout? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    var contentView: View? = null
    var cvvEditText: EditText? = null
    var containerLayout: LinearLayout? = null
    var bottomSheetView: View? = null
    var bottomLayout: ConstraintLayout? = null
    var savedCardOption: SavedCardOption? = null
    var cardToken: String? = null
    var isProcessing = false
    var selectedPaymentOption: PaymentOption? = null
    var orderDetailsList: ArrayList<OrderDetails>? = null
    var otpEditText: EditText? = null
    var otpProgressBar: ProgressBar? = null
    var footerText: TextView? = null
    var phoneNumber: String = ""
    var amountText: TextView? = null
    var errorText2: TextView? = null
    var otpInputGroup: Group? = null
    var hintText: TextView? = null
    var contentGroup: Group? = null
    var bannerText: TextView? = null
    var inputField: EditText? = null
    var checkIcon: ImageView? = null
    var offerDetails: FetchOfferDetails? = null

    private fun showCvvTooltip(savedCardOption: SavedCardOption, view: View) {
        viewModel?.let {
            val cardScheme = savedCardOption.cardBinInfo?.cardScheme
            it.tooltipVisible.value = true
            // Only AMEX gets the CSC wording and image. Every other scheme, including a null
            // cardBinInfo, gets the CVV tooltip.
            it.tooltipData.value = when (cardScheme) {
                CardScheme.AMEX -> ToolTipModel(
                    it.applicationContext.getString(R.string.payu_what_is_csc),
                    it.applicationContext.getString(R.string.payu_the_card_security_code), R.drawable.payu_tt_amex_cvv
                )
                else -> ToolTipModel(
                    it.applicationContext.getString(R.string.payu_what_is_cvv),
                    it.applicationContext.getString(R.string.payu_the_card_verification_value), R.drawable.payu_tt_cvv
                )
            }
        }
    }

    private fun payWithSavedCard(savedCardOption: SavedCardOption, view: View) {
        if (ViewUtils.isInternetAvailable(applicationContext)) {
            // The CVV is copied from the field onto the option before paying. An empty field gives
            // an empty string, not null.
            savedCardOption.cvv = cvvEditText?.text.toString()
            ViewUtils.hideSoftKeyboardFromToken(this, view)
            AnalyticsUtils.logMakePaymentEvent(applicationContext, savedCardOption, null, "Save Card")
            viewModel?.makeSavedCardPayment(savedCardOption)
        } else {
            // When offline, the sheet is closed and NetworkManager's receiver is registered before
            // the no-internet snackbar is shown.
            dismissBottomSheet()
            NetworkManager.registerReceiver(applicationContext)
            ViewUtils.showSnackBar(
                applicationContext.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet, this
            )
        }
    }

    private fun payWithSodexoCard(sodexoCardOption: SodexoCardOption, sodexoCardView: View) {
        if (ViewUtils.isInternetAvailable(applicationContext)) {
            AnalyticsUtils.logMakePaymentEvent(applicationContext, sodexoCardOption)
            viewModel?.proceedWithOption(sodexoCardOption)
        } else {
            // Same offline handling as the saved-card path.
            dismissBottomSheet()
            NetworkManager.registerReceiver(applicationContext)
            ViewUtils.showSnackBar(
                applicationContext.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet, this
            )
        }
    }

    private fun submitPhoneNumber(sheetView: View) {
        if (Utils.isValidPhoneNumber(phoneNumber)) {
            val analyticMap = HashMap<String, String?>()
            analyticMap["CTA type"] = "Action"
            AnalyticsUtils.logData(
                baseContext,
                "OTP authentication Initiated",
                analyticMap
            )
            val checkoutViewModel = viewModel!!
            val verificationPhoneNumber = phoneNumber
            // A fresh number starts with a zero resend count, so an earlier number's attempts do
            // not carry over.
            checkoutViewModel.resendAttemptCounter = 0
            // The number is stored on the view model before SEND_OTP so that later verify and
            // resend steps work with the same number.
            checkoutViewModel.verificationPhoneNumber = verificationPhoneNumber
            val otpParams = HashMap<String, Any?>()
            otpParams["mobileNumber"] = verificationPhoneNumber
            SdkUiInitializer.apiLayer?.fetchQuickPay(
                GlobalVaultAPIsCommand.SEND_OTP, otpParams, GvSendOtpListener(checkoutViewModel)
            )
            amountText?.text = applicationContext?.getString(R.string.payu_otp_description, phoneNumber)
        } else {
            // An invalid number only shows the banner. No OTP is requested and no analytics are
            // logged.
            bannerText?.visibility = View.VISIBLE
            bannerText?.text = applicationContext?.getString(R.string.payu_phone_number_invalid)
        }
    }

    private fun skipOtpAuthentication(sheetView: View) {
        dismissBottomSheet()
        val analyticMap = HashMap<String, String?>()
        AnalyticsUtils.logData(
            baseContext,
            "OTP authentication Skip",
            analyticMap
        )
    }

    private fun clearPhoneNumber(sheetView: View) {
        phoneNumber = ""
        // The stored number and the visible field are both cleared so they stay in step.
        inputField?.text = Editable.Factory.getInstance().newEditable(phoneNumber)
        checkIcon?.visibility = View.GONE
    }

    private fun confirmOtpCancel(sheetView: View) {
        dismissBottomSheet()
        // After the OTP sheet closes, the global vault sheet is shown again and the OTP parser is
        // re-initialised for this activity.
        viewModel?.showGlobalVaultSheet()
        viewModel?.initOtpParser(this)
    }

    private fun removeSavedUserToken(sheetView: View) {
        val checkoutViewModel = viewModel!!
        Utils.removeUserToken(checkoutViewModel.applicationContext, "userTokenPref")
        checkoutViewModel.walletVisible.value = true
        checkoutViewModel.hasSavedCards.value = false
        // Removing the token restores the cached payment options, shows the wallet, hides saved
        // cards and re-enables the pay button before closing the sheet.
        checkoutViewModel.quickOptionsList = checkoutViewModel.paymentOptionsCache
        checkoutViewModel.payButtonEnabled.value = true
        dismissBottomSheet()
    }

    private fun requestCancel(sheetView: View) {
        // Cards are made visible again before the sheet is dismissed.
        viewModel?.cardsVisible?.value = true
        dismissBottomSheet()
    }

    private fun dismissView(sheetView: View) {
        dismissBottomSheet()
    }

    private fun setupOtpInput(sheetView: View) {
        hintText?.text = ""
        // Any edit to the OTP field clears the previous error and hides the progress bar.
        otpEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                otpProgressBar?.visibility = View.GONE
                errorText2?.text = ""
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // The OTP must be exactly 6 characters. Any other length only shows the invalid-OTP
        // message and sends nothing.
        if (otpEditText!!.text.length == 6) {
            contentGroup?.visibility = View.VISIBLE
            otpInputGroup?.visibility = View.GONE
            errorText2?.text = ""
            val checkoutViewModel = viewModel!!
            val verificationPhoneNumber = phoneNumber
            val otp = otpEditText?.text.toString()
            Log.v("verify_attempt_counter ", "verify_attempt_counter ${checkoutViewModel.verifyAttemptCounter}")
            // Each verify call uses up one attempt. Once verifyAttemptCounter reaches 0, the
            // content group is still shown but no VERIFY_OTP request goes out.
            if (checkoutViewModel.verifyAttemptCounter != 0) {
                checkoutViewModel.verifyAttemptCounter = checkoutViewModel.verifyAttemptCounter - 1
                val otpParams = HashMap<String, Any?>()
                otpParams["mobileNumber"] = verificationPhoneNumber
                otpParams["otp"] = otp
                otpParams["uuid"] = checkoutViewModel.otpUuid
                // Progress timer shown while the OTP is being verified
                checkoutViewModel.otpTimer = SubmitProgressTimer(30000L, checkoutViewModel).start()
                SdkUiInitializer.apiLayer?.fetchQuickPay(
                    GlobalVaultAPIsCommand.VERIFY_OTP, otpParams,
                    GvVerifyOtpListener(checkoutViewModel, verificationPhoneNumber)
                )
            }
        } else {
            errorText2?.text = applicationContext?.getString(R.string.payu_otp_invalid)
        }
    }

    private fun resendOtp(sheetView: View) {
        hintText?.text = ""
        footerText?.text = applicationContext?.getString(R.string.payu_resending_otp)
        val checkoutViewModel = viewModel!!
        val verificationPhoneNumber = phoneNumber
        // Resends are capped at 3 per phone number. submitPhoneNumber resets the counter to 0, so
        // each new number gets three more resends.
        if (checkoutViewModel.resendAttemptCounter == 3) {
            checkoutViewModel.otpErrorMessage.postValue(
                checkoutViewModel.applicationContext.resources.getString(R.string.payu_resend_otp_exceed)
            )
            // The cap message is posted and resendOtpState is set to 0 without calling the API.
            checkoutViewModel.resendOtpState.value = 0
        } else {
            checkoutViewModel.resendAttemptCounter = checkoutViewModel.resendAttemptCounter + 1
            val otpParams = HashMap<String, Any?>()
            otpParams["mobileNumber"] = verificationPhoneNumber
            otpParams["uuid"] = checkoutViewModel.otpUuid
            SdkUiInitializer.apiLayer?.fetchQuickPay(
                GlobalVaultAPIsCommand.RESEND_OTP, otpParams, GvResendOtpListener(checkoutViewModel)
            )
        }
        // The resend analytics events are logged even when the cap blocked the request.
        val analyticMap = HashMap<String, String?>()
        AnalyticsUtils.logData(
            baseContext,
            "OTP authentication Resend Clicked",
            analyticMap
        )
        AnalyticsUtils.logEventNameForKibana(
            baseContext, "OTP authentication Resend Clicked"
        )
    }

    private fun dismissOtpDialog(optionBinding: View) {
        dismissBottomSheet()
    }

    private fun dismissPaymentSheet(paymentButtonBinding: View) {
        dismissBottomSheet()
    }
}
