package com.payu.ui.view.activities

import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.google.android.material.appbar.AppBarLayout
import com.payu.base.models.BottomSheetType
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.OrderDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.PayUProgressDialog
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel
import java.util.Stack

// This file is part 7 of the CheckoutActivity class. It holds its view-model observers,
// its back navigation and status-bar handling, and the dialog button setup.
class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener, View.OnClickListener, View.OnFocusChangeListener {

    var viewModel: CheckoutViewModel? = null
    var headerIcon: ImageView? = null
    var titleText: TextView? = null
    var closeIcon2: ImageView? = null
    var headerText2: TextView? = null
    var rootLayout: ConstraintLayout? = null
    var appBarLayout: AppBarLayout? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    var contentView: View? = null
    var containerLayout: LinearLayout? = null
    var bottomLayout: ConstraintLayout? = null
    var savedCardOption: SavedCardOption? = null
    var cardToken: String? = null
    var phoneNumber2: String? = null
    var isProcessing = false
    var selectedPaymentOption: PaymentOption? = null
    var startTime: Long = 0
    var orderDetailsList: ArrayList<OrderDetails>? = null
    var bottomSheetVisible = false
    var analyticsId: String? = null
    var progressBar: ProgressBar? = null
    var amountText: TextView? = null
    var errorText2: TextView? = null
    var inputField: EditText? = null
    var confirmButton: Button? = null
    var checkIcon: ImageView? = null
    var fragmentStack: Stack<FragmentModel> = Stack()
    var progressDialog: PayUProgressDialog? = null
    var isLoading = false
    var logoCard: CardView? = null
    var closeIcon3: ImageView? = null
    var offerLayout: ConstraintLayout? = null
    var offerDetails: FetchOfferDetails? = null
    var offerText: TextView? = null
    var bottomSheetType: BottomSheetType? = null
    var phoneNumber: String = ""
    var messageText: TextView? = null
    var hintText: TextView? = null
    var contentGroup: Group? = null
    var otpGroup: Group? = null
    var bannerText: TextView? = null

    /**
     * Every observer is tied to this activity's lifecycle, so updates stop once it is destroyed.
     * If viewModel is still null, nothing is observed. Call this once: each call registers new
     * lambdas, so a second call would deliver every update twice.
     */
    fun observeViewModel() {
        // Observe fragment data events.
        viewModel?.fragmentData?.observe(this) { model ->
            showFragment(this, model)
        }

        // Observe toast/messages.
        viewModel?.toastMessage?.observe(this) { event ->
            showSnackBarMessage(this, event)
        }

        // Observe amount updates.
        viewModel?.amountText?.observe(this) { amount ->
            setTitleText(this, amount)
        }
        viewModel?.payTitle?.observe(this) { title ->
            setSubtitleText(this, title)
        }
        viewModel?.merchantLogo?.observe(this) { logoDetails ->
            showMerchantLogo(this, logoDetails)
        }
        viewModel?.bottomSheet?.observe(this) { pair ->
            showBottomSheetWithManager(this, pair)
        }
        viewModel?.sheetVisibility?.observe(this) { pair ->
            showBottomSheetWithFlag(this, pair)
        }
        viewModel?.bottomSheetTag?.observe(this) { pair ->
            showL1BottomSheet(this, pair)
        }
        viewModel?.eventData?.observe(this) { event ->
            setStatusVisibility(this, event)
        }
        viewModel?.progressFlag?.observe(this) { visible ->
            handleProgressDialog(this, visible)
        }
        viewModel?.progressEvent?.observe(this) { event ->
            handleProgressEvent(this, event)
        }
        viewModel?.loaderScreenVisible?.observe(this) { visible ->
            handleProgressFlag(this, visible)
        }
        viewModel?.errorData?.observe(this) { error ->
            handleError(this, error)
        }
        viewModel?.flagData?.observe(this) { flag ->
            handleFlowComplete(this, flag)
        }
        viewModel?.loaderVisible?.observe(this) { visible ->
            setBottomViewVisibility(this, visible)
        }
        viewModel?.offerLoading?.observe(this) { isLoading ->
            setBackButtonVisibility(this, isLoading)
        }
        viewModel?.cardBinLoading?.observe(this) { flag ->
            setAppBarExpanded(this, flag)
        }
        viewModel?.paymentInProgress?.observe(this) { flag ->
            hideKeyboardOnFlag(this, flag)
        }
        viewModel?.resetFlag?.observe(this) { flag ->
            popBackStackOnFlag(this, flag)
        }
        viewModel?.snackBarData?.observe(this) { model ->
            showSnackBarModel(this, model)
        }
        viewModel?.gvLoading?.observe(this) { flag ->
            handleReset(this, flag)
        }
        viewModel?.savedCardSelection?.observe(this) { option ->
            showSavedCard(this, option)
        }
        viewModel?.sodexoCardSelection?.observe(this) { option ->
            showSodexoCard(this, option)
        }
        viewModel?.cvvRequired?.observe(this) { flag ->
            showAnchorView(this, flag)
        }
        viewModel?.emiScreenVisible?.observe(this) { flag ->
            hideAnchorView(this, flag)
        }
        viewModel?.netBankingVisible?.observe(this) { flag ->
            dismissAnchorView(this, flag)
        }
        viewModel?.skuOffer?.observe(this) { flag ->
            activateAnchorView(this, flag)
        }
        viewModel?.selectedPaymentOption?.observe(this) { filterBinResponse ->
            showPaymentOption(this, filterBinResponse)
        }
        viewModel?.otpResendSeconds?.observe(this) { seconds ->
            setupCvvInput(this, seconds)
        }
        viewModel?.gvEnabled?.observe(this) { isEnabled ->
            updatePayButtonState(this, isEnabled)
        }
        viewModel?.tooltipData?.observe(this) {
            showToolTip(this, it)
        }
        viewModel?.upiScreenVisible?.observe(this) { isFit ->
            toggleBottomSheetLayout(this, isFit)
        }
        viewModel?.offerDialogVisible?.observe(this) { isFit ->
            hideToolTipOnChange(isFit)
        }
        viewModel?.quickOptionsVisible?.observe(this) { isFit ->
            toggleErrorViews(this, isFit)
        }
        viewModel?.userTokenText?.observe(this) { value ->
            setErrorText(this, value)
        }
        viewModel?.timerValue?.observe(this) { value ->
            onCvvLengthChanged(this, value)
        }
        viewModel?.isSiSupported?.observe(this) { flag ->
            updateErrorState(this, flag)
        }
        viewModel?.offerDetails?.observe(this) { details ->
            setOfferDetails(this, details)
        }
        viewModel?.screenName?.observe(this) { name ->
            setMerchantName(this, name)
        }
        viewModel?.continueEnabled?.observe(this) { enable ->
            applyTheme(this, enable)
        }
        viewModel?.cashbackFlow?.observe(this) { enable ->
            showProgress(this, enable)
        }
        viewModel?.globalVaultActive?.observe(this) { gvActive ->
            onOtpVisibilityChanged(this, gvActive)
        }
        viewModel?.statusCode?.observe(this) { seconds ->
            updateOtpTimer(this, seconds)
        }
        viewModel?.tooltipText?.observe(this) { message ->
            setMessageText(this, message)
        }
        viewModel?.retryCount?.observe(this) { count ->
            updateProgress(this, count)
        }
        viewModel?.payButtonEnabled?.observe(this) { isAuthenticated ->
            onOtpAuthenticated(this, isAuthenticated)
        }
        viewModel?.netBankingText?.observe(this) { message ->
            showErrorMessage(this, message)
        }
        viewModel?.gvSheetVisible?.observe(this) { visible ->
            updateOfferTextVisibility(this, visible)
        }
        viewModel?.globalVaultVisible?.observe(this) { showVault ->
            focusInputOnTrue(this, showVault)
        }
        viewModel?.errorText?.observe(this) { text ->
            showBanner(this, text)
        }
        viewModel?.offerChangeVisible?.observe(this) { show ->
            updatePaymentAmounts(this, show)
        }
        viewModel?.cardBinResult?.observe(this) { response ->
            setSelectedPaymentOption(this, response)
        }
        viewModel?.phoneValid?.observe(this) { enabled ->
            setConfirmButtonEnabled(this, enabled)
        }
        viewModel?.phoneInput?.observe(this) { number ->
            setOtpText(this, number)
        }
    }

    // Sets the system status bar color on Lollipop and later
    fun applyStatusBarColor(backgroundColor: Int) {
        // Window.statusBarColor exists only from API 21, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                // statusBarColor takes effect only when the window draws the system bar background
                // and the translucent-status flag is cleared, so both flag changes must come
                // before the colour is set.
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                statusBarColor = backgroundColor
            }
        }
    }

    /**
     * Payment flags are reset before the sheet is dismissed. bottomSheetVisible becomes false even
     * when no sheet exists, which keeps the flag consistent with the screen.
     */
    fun dismissBottomSheet() {
        viewModel?.resetPaymentFlags()
        bottomSheet?.dismiss()
        bottomSheetVisible = false
    }

    // Handles back navigation, managing the fragment stack and finishing when nothing is left
    fun navigateBack() {
        // A fragment with this tag sits outside the back stack, so it is closed first. It is
        // removed directly, without popping a back-stack entry.
        val fragment = supportFragmentManager.findFragmentByTag("ReplacedFragment")

        // fragmentStack must hold a model for this fragment. Stack.pop throws EmptyStackException
        // when the stack is empty, and the wrong model would be dropped if the two got out of
        // step.
        fragment?.let {
            fragmentStack.pop()
            // This removal is not added to the back stack, so the backStackEntryCount read below
            // does not change because of it.
            supportFragmentManager
                .beginTransaction()
                .remove(it)
                .commit()
        }
        // The view model gets the current depth, the top entry's tag and the stack, and decides
        // itself what to pop or show.
        if (supportFragmentManager.backStackEntryCount > 0) {
            // The top entry sits at index count - 1; for example, with 3 entries the tag comes
            // from index 2. Its name is null when the entry was added without one.
            val tag: String? = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name
            viewModel?.handleBackNavigation(supportFragmentManager.backStackEntryCount, tag, fragmentStack)
            // The back-click analytics event is logged only while more than one entry remains.
            // analyticsId must already be set here, because !! throws if it is null.
            if (supportFragmentManager.backStackEntryCount > 1) {
                AnalyticsUtils.logBackButtonClickEvent(
                    applicationContext,
                    "Checkout Back Button",
                    analyticsId!!,
                    false
                )
            }
        } else {
            // With an empty back stack there is nothing to return to, so the whole checkout
            // closes.
            finish()
        }
    }

    /**
     * Only these five fields are overwritten with the card-BIN response. Every other field of
     * cardBinOption keeps its current value.
     */
    fun copyPaymentOption(cardBinOption: PaymentOption, responseCardBin: PaymentOption,) {
        cardBinOption.bankName = responseCardBin.bankName
        cardBinOption.isBankDown = responseCardBin.isBankDown
        cardBinOption.drawable = responseCardBin.drawable
        cardBinOption.otherParams = responseCardBin.otherParams
        cardBinOption.paymentType = responseCardBin.paymentType
    }

    /**
     * When dialogView is null, or it lacks either button id, that button is left unstyled and gets
     * no click handler.
     */
    fun setupDialogButtons(dialogView: View?) {
        val noButton = dialogView?.findViewById<Button>(R.id.btnNo)
        // The button colour comes from the merchant config when apiLayer and config are present.
        // R.color.one_payu_colorPrimary is passed alongside as the default colour.
        ViewUtils.updateBackgroundColor(this, noButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        ViewUtils.updateButtonTextColor(noButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        noButton?.setOnClickListener { onBackButtonClicked(this, it) }

        // The "yes" control is found as a TextView, while "no" is a Button. Each id must match the
        // view type in the dialog layout.
        dialogView?.findViewById<TextView>(R.id.tvYes)?.setOnClickListener { onNavigateBackClicked(this, it) }
    }
}
