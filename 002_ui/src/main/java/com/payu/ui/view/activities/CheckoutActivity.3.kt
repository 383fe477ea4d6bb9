package com.payu.ui.view.activities

import android.os.SystemClock
import android.text.Editable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.OrderDetails
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel
import java.util.ArrayList
import java.util.Stack

class CheckoutActivity : AppCompatActivity(),
    RoundedCornerBottomSheet.OnBottomSheetListener, View.OnClickListener,
    View.OnFocusChangeListener {

    val fragmentStack: Stack<FragmentModel> = Stack()
    private var viewModel: CheckoutViewModel? = null
    private var rootLayout: ConstraintLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var appBarContainer: ConstraintLayout? = null
    private var appBarDivider: View? = null
    private var headerIcon: ImageView? = null
    private var titleText: TextView? = null
    private var closeIcon2: ImageView? = null
    private var contentGroup: Group? = null
    private var headerText2: TextView? = null
    private var errorGroup: Group? = null
    private var errorText2: TextView? = null
    private var bannerText: TextView? = null
    private var footerText: TextView? = null
    private var amountText2: TextView? = null
    private var confirmButton: Button? = null
    private var messageText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var contentView: View? = null
    private var otpEditText: EditText? = null
    private var otpProgressBar: ProgressBar? = null
    private var cardBrandIcon: ImageView? = null
    private var cvvEditText: EditText? = null
    private var hintText: TextView? = null
    private var payButton: Button? = null
    private var closeIcon4: ImageView? = null

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    private var selectedPaymentOption: PaymentOption? = null
    private var offerDetails: FetchOfferDetails? = null
    private var orderDetailsList: ArrayList<OrderDetails>? = null
    private var startTime: Long = 0


    companion object {
        private fun updateOtpTimer(activity: CheckoutActivity, seconds: Int) {
            // At 1 second or less the counter is treated as finished, so the footer becomes
            // clickable for a resend.
            if (seconds > 1) {
                activity.footerText?.text =
                    activity.applicationContext?.getString(
                        R.string.payu_resend_otp_counter,
                        seconds.toString()
                    )
                activity.footerText?.isClickable = false
                activity.footerText?.setTextColor(
                    ContextCompat.getColor(
                        activity.baseContext, R.color.payu_color_7b7b7b
                    )
                )
            } else { // Counter finished: the OTP can be resent
                activity.footerText?.isClickable = true
                activity.footerText?.text =
                    activity.applicationContext?.getString(R.string.payu_resend_otp)
                ViewUtils.updateTextColor(
                    activity, activity.footerText,
                    SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary
                )
            }
            // Above 15 seconds, and only while the OTP field is empty, the hint counts down the
            // seconds left minus 15. For example, 45 seconds shows 30. At 15 or below, or once
            // text is entered, the plain hint returns and the spinner hides.
            val isLongCount = seconds > 15

            val otpEditText = activity.otpEditText
            // A null field or null text fails the == true check and takes the else branch.
            if (isLongCount && otpEditText?.text?.isEmpty() == true) {
                otpEditText.hint =
                    activity.applicationContext?.getString(
                        R.string.payu_reading_otp_timer,
                        (seconds - 15).toString()
                    )
                activity.otpProgressBar?.visibility = View.VISIBLE
            } else {
                activity.otpEditText?.hint = activity.applicationContext?.getString(R.string.payu_enter_otp)
                activity.otpProgressBar?.visibility = View.GONE
            }
        }

        private fun setMessageText(activity: CheckoutActivity, message: String?) {
            activity.hintText?.text = message
        }

        private fun updateProgress(activity: CheckoutActivity, progress: Int) {
            activity.progressBar?.progress = progress
        }

        private fun onOtpAuthenticated(activity: CheckoutActivity, status: Boolean?) {
            // Both analytics events are logged even when viewModel is null. The quick options
            // fetch is skipped in that case.
            AnalyticsUtils.logOtpSubmission(
                activity.baseContext,
                "OTP Authentication Final Status",
                "Completed"
            )
            AnalyticsUtils.logOtpSubmissionForKibana(
                activity.baseContext,
                "OTP Authentication Final Status",
                "Completed"
            )
            activity.viewModel?.let {
                val storedToken = Utils.getGlobalVaultStoredUserToken(activity.baseContext)
                it.fetchGlobalVaultQuickOptions(storedToken, true)
            }
        }

        private fun showErrorMessage(activity: CheckoutActivity, errorMessage: String?) {
            // The error and content groups are shown exclusively. Showing the error hides the
            // content.
            activity.errorText2?.text = errorMessage
            activity.errorGroup?.visibility = View.VISIBLE
            activity.contentGroup?.visibility = View.GONE
        }

        private fun setSelectedPaymentOption(
            activity: CheckoutActivity,
            paymentOption: PaymentOption?
        ) {
            activity.selectedPaymentOption = paymentOption
        }

        private fun updateOfferTextVisibility(activity: CheckoutActivity, hasError: Boolean) {
            if (hasError) {
                // An error hides the offer message, and no error shows it.
                activity.messageText?.visibility = View.GONE
            } else {
                activity.messageText?.visibility = View.VISIBLE
            }
        }

        private fun focusInputOnTrue(activity: CheckoutActivity, isFocused: Boolean) {
            if (isFocused)
                // Account options are set up only when focus is gained. A false value does
                // nothing.
                activity.setupAccountOptions(activity.contentView)
        }

        private fun showBanner(activity: CheckoutActivity, bannerMessage: String?) {
            activity.bannerText?.text = bannerMessage
            activity.bannerText?.visibility = View.VISIBLE
        }

        private fun updatePaymentAmounts(activity: CheckoutActivity, isBnplOffer: Boolean?) {
            val emiOfferDetails = InternalConfig.emiOfferInfo
            if (emiOfferDetails != null) {
                // This is null whenever nceDiscount or its instant value is null, even if
                // offerDiscount is set. In that case nothing is subtracted and isDiscountApplied
                // is false. For example, with nce 100, offer 50 and amount "1000", the display
                // amount is 850.
                val instantDiscount =
                    emiOfferDetails.nceDiscount?.instant?.plus(
                        emiOfferDetails.offerDiscount?.instant ?: 0.0
                    )
                // A non-numeric amount string gives null here rather than throwing.
                activity.viewModel?.updateAmountDisplay(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                        ?.minus(instantDiscount ?: 0.0),
                    activity.selectedPaymentOption?.additionalCharge ?: 0.0,
                    activity.selectedPaymentOption?.gst ?: 0.0,
                    isDiscountApplied = instantDiscount != null
                )
            } else if (InternalConfig.isPaymentOptionSelected) {
                activity.viewModel?.updateAmountDisplay(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()?.minus(
                        (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
                    ),
                    activity.selectedPaymentOption?.additionalCharge ?: 0.0,
                    activity.selectedPaymentOption?.gst ?: 0.0,
                    isDiscountApplied = isBnplOffer!!
                )
            } else {
                activity.viewModel?.resetAmountDisplay(false)
            }
        }

        private fun setConfirmButtonEnabled(activity: CheckoutActivity, isEnable: Boolean) {
            if (isEnable) {
                ViewUtils.enableView(activity.confirmButton)
            } else {
                ViewUtils.disableView(activity.confirmButton)
            }
        }

        private fun setOtpText(activity: CheckoutActivity, otp: Editable?) {
            activity.otpEditText?.setText(otp)
        }


        /**
         * Event Handlers
         */
        private fun onBackButtonClicked(activity: CheckoutActivity, view: View) {
            activity.viewModel?.let {
                // The loading flag is set before the analytics event is logged. Neither happens
                // when viewModel is null.
                it.gvLoading.value = true
                AnalyticsUtils.logBackButtonClickEvent(
                    it.application,
                    "Checkout Back Button",
                    "L1 Checkout Screen",
                    false
                )
            }
        }

        private fun onNavigateBackClicked(activity: CheckoutActivity, view: View) {
            // The whole fragment stack is passed so the view model can decide how far back to
            // cancel.
            activity.viewModel?.cancelPayment(activity.fragmentStack)
        }

        private fun onCloseClicked(activity: CheckoutActivity, view: View) {
            activity.dismissBottomSheet()
        }

        private fun onCancelClicked(activity: CheckoutActivity, view: View) {
            activity.dismissBottomSheet()
        }

        private fun onDismissClicked(activity: CheckoutActivity, view: View) {
            activity.dismissBottomSheet()
        }

        private fun requestLayoutFocus(view: ConstraintLayout, onFocusChangeListener: View) {
            view.requestFocus()
        }

        private fun onPayuOfferTabClicked(
            activity: CheckoutActivity, textTabLayout: View, top: TextView,
            bottom: TextView, lineView: View
        ) {
            // The PayU tab gets the primary colour first and white second. The SKU tab below
            // passes the same two colours in reverse order.
            activity.setOfferTextColors(
                textTabLayout, R.color.one_payu_colorPrimary,
                R.color.payu_color_ffffff
            )
            activity.showOffersFragment(activity.offerDetails?.payuOfferArrayList, top, bottom)
        }

        private fun onSkuOfferTabClicked(
            activity: CheckoutActivity,
            textTabLayout: View,
            top: TextView,
            bottom: TextView,
            lineView: View
        ) {
            activity.setOfferTextColors(
                textTabLayout, R.color.payu_color_ffffff,
                R.color.one_payu_colorPrimary
            )
            activity.showOffersFragment(activity.offerDetails?.payuSkuOfferList, top, bottom)
        }

        private fun applyCouponCode(activity: CheckoutActivity, couponCode: String, cardBin: String) {
            activity.viewModel?.validateOffer(couponCode, cardBin)
        }

        private fun onPaymentOptionClicked(
            activity: CheckoutActivity,
            selectedOption: PaymentOption,
            bottomSheetView: View
        ) {
            // This is cleared before the debounce check, so even an ignored click resets it.
            InternalConfig.removeOfferIfNeeded = false
            // Ignore repeated clicks within one second
            if (SystemClock.elapsedRealtime() - activity.startTime < 1000) {
                return
            } else {
                // The timestamp is taken before the connectivity check, so an offline click also
                // starts the one-second window.
                activity.startTime = SystemClock.elapsedRealtime()
                if (ViewUtils.isInternetAvailable(activity.applicationContext)) {
                    activity.viewModel?.proceedWithOption(selectedOption)
                    activity.dismissBottomSheet()
                } else {
                    // When offline the option is not processed. The sheet still closes, a receiver
                    // is registered to watch connectivity, and a snackbar tells the user.
                    activity.dismissBottomSheet()
                    NetworkManager.registerReceiver(activity.applicationContext)
                    ViewUtils.showSnackBar(
                        activity.resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet, activity
                    )
                }
            }
        }
    }
}
