package com.payu.ui.view.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.models.BottomSheetType
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.ViewModelFactory

class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener, View.OnClickListener, View.OnFocusChangeListener {

    var viewModel: CheckoutViewModel? = null
    var headerIcon: ImageView? = null
    var titleText: TextView? = null
    var closeIcon2: ImageView? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    var contentView: View? = null
    var bottomLayout: ConstraintLayout? = null
    var savedCardOption: SavedCardOption? = null
    var cardToken: String? = null
    var phoneNumber2: String? = null
    var isProcessing = false
    var selectedPaymentOption: PaymentOption? = null
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var bottomSheetVisible = false
    var cardErrorText: TextView? = null
    var consentText: TextView? = null
    var analyticsId: String? = null
    var isLoading = false
    var bottomSheetType: BottomSheetType? = null

    private companion object {
        private const val OTP_PERMISSION_REQUEST_CODE = 101
        private const val IS_BOTTOM_SHEET_VISIBLE = "isBottomSheetVisible"
        private const val NAME = "name"
        private const val IS_PAYMENT_DOWN = "isPaymentDown"
        private const val TIME_FOR_BOTTOM_SHEET_LAYOUT = 200

    }

    fun initialize(bundle: Bundle?) {
        showProgressDialog(true)
        val viewModelFactory = ViewModelFactory(application, HashMap())
        viewModel = ViewModelProvider(this, viewModelFactory)[CheckoutViewModel::class.java]
        SdkUiInitializer.apiLayer?.connectListener(this, viewModel!!)
        // restoreAndFetchOffers runs 200 ms later on this thread's looper, after fetchGlobalVault
        // and fetchQuickOptions below have already been called, so it must not assume their
        // results have arrived.
        Handler().postDelayed({ restoreAndFetchOffers(bundle) }, TIME_FOR_BOTTOM_SHEET_LAYOUT.toLong())
        viewModel?.fetchGlobalVault()
        viewModel?.fetchQuickOptions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Marks this instance as going through a state save, so the following onDestroy keeps the
        // api layer, network receiver and layout listener in place instead of tearing them down.
        isLoading = true

        // Restored as not visible while the net banking flow is active, even when the sheet
        // fragment is currently attached.
        outState.putBoolean(
            IS_BOTTOM_SHEET_VISIBLE,
            supportFragmentManager.findFragmentByTag("bottomSheetFragment") != null && !(viewModel?.netBankingFlow ?: false)
        )

        viewModel?.paymentOption?.let { paymentOption ->
            outState.putString(NAME, paymentOption.bankName)
            outState.putBoolean(IS_PAYMENT_DOWN, paymentOption.isBankDown)
        }
        when (val option = viewModel?.paymentOption) {
            is SavedCardOption -> {
                outState.putString("cardToken", option.cardToken)
                outState.putString("nameOnCard", option.nameOnCard)
                outState.putString("cardAlias", option.cardAlias)
                outState.putString("bankName", option.bankName)
                outState.putString("cardNumber", option.cardNumber)
                outState.putSerializable("cardScheme", option.cardBinInfo?.cardScheme)
                outState.putSerializable("cardType", option.cardBinInfo?.cardType)
                outState.putSerializable("paymentType", option.paymentType)
                outState.putParcelable("drawable", option.drawable)
            }
        }
        selectedPaymentOption?.let { paymentOption ->
            outState.putParcelable("paymentOption", paymentOption)
            (paymentOption as? UPIOption)?.let { UPIOption ->
                outState.putString("packagename", UPIOption.packageName)
            }
            (paymentOption as? WalletOption)?.let { WalletOption ->
                outState.putString("phonenumber", WalletOption.phoneNumber)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val currentPaymentMode = viewModel?.selectedPaymentMode?.type
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            handleBackPress()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        // A sheet that inflates after bottomSheetDetach has already run is dismissed rather than
        // bound.
        if (!bottomSheetVisible) {
            (roundedCornerBottomSheet as BottomSheetDialogFragment).dismiss()
            return
        }
        contentView = view
        savedCardOption?.let {
            if (bottomSheet == null) bottomSheet = roundedCornerBottomSheet
            bindSavedCardOption(savedCardOption!!, view)
        } ?: run {
            // Only a restored UPI or wallet option still marked as processing is rebound; any
            // other restored type is cleared without binding.
            if (selectedPaymentOption != null && isProcessing) {
                if (bottomSheet == null) bottomSheet = roundedCornerBottomSheet
                if (selectedPaymentOption?.paymentType == PaymentType.UPI) {
                   var upiOption = UPIOption()
                    copyPaymentOption(upiOption, selectedPaymentOption!!)
                    // For UPI, cardToken carries the app package name and must be non-null here,
                    // or this throws.
                    upiOption.packageName = cardToken!!
                    bindPaymentOption(upiOption, view)
                } else if (selectedPaymentOption?.paymentType == PaymentType.WALLET) {
                    var walletOption = WalletOption()
                    copyPaymentOption(walletOption, selectedPaymentOption!!)
                    // Throws if no phone number was restored alongside the wallet option.
                    walletOption.phoneNumber = phoneNumber2!!
                    bindPaymentOption(walletOption, view)
                }
                // Cleared so the restored option is bound once, and later inflations fall through
                // to onContinueClicked.
                selectedPaymentOption = null
            } else {
                viewModel?.onContinueClicked()
            }
        }
    }

    override fun handleBottomSheetClose() {
        // Keeps the soft keyboard from reappearing once the sheet is gone, then clears the error
        // and consent text and the payment flags.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        cardErrorText?.visibility = View.GONE
        consentText?.visibility = View.GONE
        viewModel?.resetPaymentFlags()
    }

    override fun bottomSheetDetach() {

        // Offer cleanup applies only to the L1 sheet. A false removeOfferIfNeeded skips removal
        // for one detach only, because it is reset to true afterwards.
        if (bottomSheetType == BottomSheetType.L1_BOTTOM_SHEET) {
            InternalConfig.selectedOfferInfo?.let {
                // An auto-applied offer also clears the payment selection and hides the
                // change-offer view before it is removed.
                if (InternalConfig.selectedOfferInfo?.isAutoApply == true && InternalConfig.removeOfferIfNeeded) {
                    InternalConfig.paymentOptionSelected = false
                    viewModel?.showChangeOfferView(false)
                }
                if (InternalConfig.removeOfferIfNeeded) {
                    InternalConfig.selectedOfferInfo = null
                }
            }
            InternalConfig.removeOfferIfNeeded = true
        }
        viewModel?.otpParser?.stopListening()
        bottomSheetVisible = false
    }

    override fun bottomSheetAttach() {
        bottomSheetVisible = true
    }

    override fun onClick(view: View?) {

            // Clicks arriving too soon after a previous accepted click are dropped, so one tap
            // cannot open two sheets.
            if (MultipleClickHandler.isSafeOnClickListener()) {
                when (view?.id) {

                    R.id.rl_bottom_bar, R.id.llPaymentSection -> {
                        ViewUtils.clearFocusFromSearchView(this)
                        ViewUtils.hideToolTip()
                    }

                    R.id.transparentView -> viewModel?.let {
                        it.offerExpanded.value = false
                        it.offerDialogVisible.value = true
                    }

                    R.id.ivOrderDetails -> {
                        // Throws if analyticsId was never set before this button is tapped.
                        AnalyticsUtils.logCheckoutViewDetailsCTAClickEvent(applicationContext, "Amount Info", analyticsId!!)
                        viewModel?.let {
                            it.paymentInProgress.value = true
                            it.setDisplayFlags(
                                showOrderDetailsBottomSheet = true
                            )
                            it.bottomSheet.value =
                                Pair(R.layout.order_details_bottom_sheet_layout, null)
                        }
                    }

                    R.id.tvOffer, R.id.ivOfferDetails, R.id.offerLayout -> {
                        AnalyticsUtils.logCheckoutOfferDetailsCTAClickEvent(applicationContext, "Offers Info", analyticsId!!)
                        viewModel?.let {
                            it.paymentInProgress.value = true
                            it.setDisplayFlags(
                                showOfferDetailsBottomSheet = true
                            )
                            it.sheetVisibility.value = Pair(R.layout.layout_offer_details, true)
                        }
                    }

                    R.id.tvPrivacyPolicy -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://checkout.example/privacy-policy"))
                        // Launches only when some app can handle the link, which avoids
                        // ActivityNotFoundException on devices without a browser.
                        if (packageManager != null && intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                        }
                    }

                    R.id.payu_header_left_arrow -> {
                        handleBackPress()
                    }

                }

        }

    }

    override fun onStop() {
        super.onStop()
        ViewUtils.hideSoftKeyboard(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ViewUtils.hideProgressDialog()
        // Shared teardown is skipped when a state save came first, so a destroy that is followed
        // by recreation keeps the api layer and network receiver.
        if (!isLoading) {
            SdkUiInitializer.apiLayer?.reset()
            NetworkManager.unRegisterReceiver(applicationContext)
            ViewUtils.removeViewTreeListener(layoutListener, bottomLayout)

        }
        // Offer selections are cleared on every destroy, including one that follows a state save,
        // so they do not survive recreation.
        if (InternalConfig.selectedOfferInfo != null)
            InternalConfig.selectedOfferInfo = null

        if (InternalConfig.userSelectedOfferInfo != null)
            InternalConfig.userSelectedOfferInfo = null
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (view?.id == R.id.etCvv && hasFocus) {
            viewModel?.let {
                it.timerValue.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the OTP permission result is forwarded to the OTP parser. Other request codes are
        // passed to the superclass only.
        when (requestCode) {
            OTP_PERMISSION_REQUEST_CODE -> {
                viewModel?.otpParser?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
