/*
 * Runs the checkout screen. It shows a collapsing header with the amount, merchant logo and offer
 * entry, a container for payment steps, and bottom sheets for saved cards, food cards, the order
 * summary, offers and phone/OTP verification. onCreate finds the header views, derives colors from
 * the shared config, rebuilds any saved card or payment option from the saved state, and then
 * calls observeViewModel, which ties each view-model LiveData to a handler that takes the activity
 * as an argument. Bottom sheets report back through
 * RoundedCornerBottomSheet.OnBottomSheetListener. getInflatedView stores the sheet root in
 * contentView, and the bind and setup methods look up views inside it and keep them in activity
 * fields that later handlers read. fragmentStack mirrors the fragments added by showFragment and
 * guides navigateBack, while offer state lives in InternalConfig and payment data in
 * SdkUiInitializer.apiLayer.
 */
package com.payu.ui.view.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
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
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.models.BottomSheetType
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.GlobalVaultAPIsCommand
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.OrderDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.base.models.calculateEmi.NceDiscount
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OrderDetailsListAdapter
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.models.SnackBarModel
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.HexColorValidator
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.PayUProgressDialog
import com.payu.ui.model.utils.TextColorSelector
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.NetBankingFragment
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.GvResendOtpListener
import com.payu.ui.viewmodel.GvSendOtpListener
import com.payu.ui.viewmodel.GvVerifyOtpListener
import com.payu.ui.viewmodel.OfferDetailsCallback
import com.payu.ui.viewmodel.OtpListenerImpl
import com.payu.ui.viewmodel.SubmitProgressTimer
import com.payu.ui.viewmodel.ViewModelFactory
import java.util.ArrayList
import java.util.HashMap
import java.util.Stack
import kotlin.math.roundToInt

class CheckoutActivity : AppCompatActivity(), RoundedCornerBottomSheet.OnBottomSheetListener,
    View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Holds the models pushed by showFragment, in the order shown. popBackStackOnFlag and
     * navigateBack pop it. In navigateBack, the model on top decides whether a back press goes to
     * that model's own handler instead of the fragment back stack.
     */
    var fragmentStack: Stack<FragmentModel> = Stack()
    var offerIcon: ImageView? = null
    var offerDetailsIcon: ImageView? = null
    var orderDetailsIcon: ImageView? = null
    var amountText: TextView? = null
    var privacyPolicyText: TextView? = null
    var footerText: TextView? = null
    var payText: TextView? = null
    var headerIcon: ImageView? = null
    var appBarLayout: AppBarLayout? = null
    var checkoutLayout: ConstraintLayout? = null
    var dynamicLayout: LinearLayout? = null
    var payuLogoIcon: ImageView? = null
    var otpEditText: EditText? = null
    var cvvEditText: EditText? = null
    @JvmField
    var offerDescriptionText: TextView? = null
    var offerCountText: TextView? = null
    @JvmField
    var cardErrorText: TextView? = null
    var consentText: TextView? = null
    var containerLayout: LinearLayout? = null
    var payButton: Button? = null
    @JvmField
    var contentView: View? = null
    var secondaryView: View? = null
    var arrowImage: ImageView? = null
    var logoCard: CardView? = null
    var offerText: TextView? = null
    var appBarContainer: ConstraintLayout? = null
    var offerLayout: ConstraintLayout? = null
    var bottomBar: ConstraintLayout? = null
    var otpProgressBar: ProgressBar? = null
    /**
     * A saved card rebuilt in onCreate from the saved state. getInflatedView binds it into the
     * next sheet, and bindSavedCardOption sets this back to null, so a restored card is bound at
     * most once.
     */
    var savedCardOption: SavedCardOption? = null
    /**
     * Set in onCreate when either a payment option or a card token was restored. getInflatedView
     * rebuilds a restored UPI or wallet option only while this is true.
     */
    var isProcessing = false
    /**
     * The option the activity itself remembers, separate from the view model's
     * selectedPaymentOption. showPaymentOption, setSelectedPaymentOption and onCreate fill it,
     * onSaveInstanceState parcels it whole, and updatePaymentAmounts reads its additionalCharge
     * and gst.
     */
    var selectedPaymentOption: PaymentOption? = null
    /**
     * elapsedRealtime of the last accepted payment-option click, in milliseconds.
     * onPaymentOptionClicked drops any click that comes less than 1000 ms after it.
     */
    var startTime: Long = 0L
    /**
     * UPI app package name restored from the "packagename" key. getInflatedView copies it into the
     * rebuilt UPIOption.
     */
    var restoredUpiPackageName: String? = null
    /**
     * Set by screenNameLiveData and never cleared. The order-details, offer and back-click
     * analytics calls pass it with !!, so it must be set before those paths run.
     */
    var analyticsScreenName: String? = null
    var restoredWalletPhoneNumber: String? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    /**
     * True from bottomSheetAttach until bottomSheetDetach or dismissBottomSheet, and restored from
     * the saved state in onCreate. showBottomSheetWithFlag refuses to open a sheet while it is
     * true, and getInflatedView dismisses any sheet that inflates while it is false.
     */
    var bottomSheetVisible: Boolean = false
    var bottomLayout: ConstraintLayout? = null
    /**
     * Set to L1_BOTTOM_SHEET only by showL1BottomSheet. bottomSheetDetach then runs the
     * selected-offer cleanup once and sets this back to null.
     */
    var bottomSheetType: BottomSheetType? = null
    var orderDetailsList: java.util.ArrayList<OrderDetails>? = null
    @JvmField
    var viewModel: CheckoutViewModel2? = null
    /**
     * The global layout listener that toggleTransparentView last attached to bottomLayout. It is
     * kept so it can be removed before a new one is attached, and again in onDestroy.
     */
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var otpInfoText: TextView? = null
    var offerDetails: FetchOfferDetails? = null
    var scanText: TextView? = null
    var bottomSheetView: View? = null
    var backArrow: ImageView? = null
    var appBarDivider: View? = null
    var submittingLayout: Group? = null
    var errorGroup: Group? = null
    @JvmField
    var verifyOtpErrorText: TextView? = null
    var otpErrorText: TextView? = null
    var confirmButton: Button? = null
    @JvmField
    var otpLimitErrorText: TextView? = null
    var progressBar: ProgressBar? = null
    var resendOtpErrorText: TextView? = null
    /**
     * Starts as payUPaymentParams.phone when that is set and then tracks the phone input text.
     * submitPhoneNumber validates it, and the OTP requests send it as "mobileNumber".
     */
    var phoneNumber: String = ""
    var otpInputGroup: Group? = null
    var inputField: EditText? = null
    var checkIcon: ImageView? = null
    /**
     * True from onSaveInstanceState until the next onResume. While it is set, onDestroy skips
     * resetting the api layer, unregistering the network receiver and removing the layout
     * listener.
     */
    var isStateSaved = false
    var progressDialog: PayUProgressDialog? = null
    var otpGroup: Group? = null
    var imageView: ImageView? = null
    var layoutView: View? = null
    var stringValue: String? = null
    var verifyButtonsGroup: Group? = null
    // Members of the 001/003 copies of this activity that their header and saved-card-sheet
    // handlers (AppBarOffsetListener, ToolbarTitleObserver, LayoutVisibilityObserver,
    // ProgressVisibilityObserver) reach into.
    @JvmField
    var collapsingToolbar: CollapsingToolbarLayout? = null
    var orderDetailsCollapsedIcon: ImageView? = null
    /**
     * Full merchant logo size in pixels, read from a dimension resource in onCreate.
     * updateHeaderAlpha shrinks the logo's width and height from this value as the header
     * collapses and restores it at offset 0.
     */
    var merchantLogoHeight: Float = 0.0F
    @JvmField
    var offerTextLayout: LinearLayout? = null

    companion object {

        /**
         * Lets code outside the activity drive the private updateHeaderAlpha with a collapse
         * offset between 0 and 1.
         */
        fun updateHeader(activity: CheckoutActivity, positionOffset: Float) = activity.updateHeaderAlpha(positionOffset)

        /**
         * Hands the bundle to the view model and fetches the offer details.
         * @param context The activity.
         * @param data The bundle passed to the view model.
         */
        fun initialize(context: CheckoutActivity, data: Bundle?) {
            // Called from the member initialize through a 200 ms delayed post, after the view
            // model has been assigned. The offer request is made only when both the view model and
            // the api layer exist, and its result goes to the view model through
            // OfferDetailsCallback.
            context.viewModel?.initialize(data)
            val viewModel = context.viewModel
            val apiLayer = SdkUiInitializer.apiLayer
            if (viewModel != null && apiLayer != null) {
                apiLayer.fetchOfferDetails(OfferDetailsCallback(viewModel))
            }
        }

        /**
         * Shows the provided fragment model.
         * @param context The activity.
         * @param data FragmentModel to display.
         */
        fun showFragment(context: CheckoutActivity, data: FragmentModel) {
            // Two paths, chosen by tag. A "DynamicFragment" is added on top in the
            // dynamic_fragment container, collapses the app bar and hides the offer layout. Every
            // other tag replaces the content of fragment_container and hides dynamicLayout. Both
            // paths push the model onto fragmentStack, and both need data.fragment to be non-null
            // because of the !!.
            context.dismissProgressDialog()
            when (data.tag == "DynamicFragment") {
                true -> {
                    context.dismissProgressDialog()
                    val fragmentTransaction = context.supportFragmentManager.beginTransaction()
                    context.appBarLayout?.setExpanded(false, true)
                    context.viewModel?.isDynamicFragmentShown?.value = true
                    // navigateBack checks handleBackPress on the top of fragmentStack. While this
                    // model is on top, back presses go to this handler instead of the fragment
                    // back stack.
                    data.handleBackPress = BackPressHandler(data)
                    context.dynamicLayout?.visibility = View.VISIBLE
                    context.fragmentStack.add(data)
                    // With addToBackStack the transaction is recorded under data.tag, and
                    // navigateBack later reads that name from the last back stack entry. Without
                    // it, the tag only names the fragment for findFragmentByTag.
                    if (data.addToBackStack) {
                        fragmentTransaction.add(
                            R.id.dynamic_fragment,
                            data.fragment!!
                        ).addToBackStack(data.tag).commit()
                    } else {
                        fragmentTransaction.add(
                            R.id.dynamic_fragment,
                            data.fragment!!,
                            data.tag
                        ).commit()
                    }
                    // Runs the commit now instead of on a later loop pass, so the fragment is
                    // attached before the dialog is dismissed and before any code that looks it
                    // up.
                    context.supportFragmentManager.executePendingTransactions()
                    context.offerLayout?.visibility = View.GONE
                    context.dismissProgressDialog()
                }

                false -> {
                    // Before the payment option list is shown, every fragment the manager holds is
                    // removed, each in its own commit, ahead of the replace below.
                    if (data.tag == "PaymentOptionFragment") {
                        context.supportFragmentManager.fragments.forEach { fragment ->
                            context.supportFragmentManager.beginTransaction().remove(fragment)
                                .commit()
                        }
                    }
                    val fragmentTransaction = context.supportFragmentManager.beginTransaction()
                    context.checkoutLayout?.visibility = View.VISIBLE
                    context.dynamicLayout?.visibility = View.GONE
                    context.fragmentStack.add(data)
                    if (data.addToBackStack) {
                        fragmentTransaction.replace(
                            R.id.fragment_container,
                            data.fragment!!
                        ).addToBackStack(data.tag).commit()
                    } else {
                        fragmentTransaction.replace(
                            R.id.fragment_container,
                            data.fragment!!,
                            data.tag
                        ).commit()
                    }
                    // Forces the queued removals and the replace to run now, so fragment_container
                    // holds only the new fragment when this returns.
                    context.supportFragmentManager.executePendingTransactions()
                    context.dismissProgressDialog()
                }
            }
        }

        /**
         * Shows a snackbar message.
         * @param context The activity.
         * @param data The event containing the message.
         */
        fun showSnackBarMessage(context: CheckoutActivity, data: Event<*>) {
            // A null content, such as an already handled event, shows nothing.
            data.contentIfNotHandled?.let {
                // The event content is turned into text with toString and always shown with the
                // card placeholder icon.
                ViewUtils.showSnackBar(
                    it.toString(), R.drawable.payu_cards_placeholder, context
                )
            }
        }

        /**
         * Sets the amount text.
         * @param context The activity.
         * @param data The amount string.
         */
        fun setAmountText(context: CheckoutActivity, data: String?) {
            context.amountText?.text = data
        }

        /**
         * Sets the text of payText.
         * @param context The activity.
         * @param data The text to show.
         */
        fun setSubtitleText(context: CheckoutActivity, data: String?) {
            context.payText?.text = data
        }

        /**
         * Shows the merchant logo.
         * @param context The activity.
         * @param data ImageDetails for the logo.
         */
        fun showMerchantLogo(context: CheckoutActivity, data: ImageDetails?) {
            context.logoCard?.visibility = View.VISIBLE
            ImageViewUtils.setImage(
                context.findViewById<ImageView>(R.id.img_merchant_logo),
                data
            )
        }

        /**
         * Shows a bottom sheet, built with the BottomSheetManager when one is given.
         * @param context The activity.
         * @param data Pair of int and BottomSheetManager.
         */
        fun showBottomSheetWithManager(
            context: CheckoutActivity, data: Pair<Int, BottomSheetManager?>
        ) {
            // When a manager is present, the sheet is built from the layout id and the manager.
            // Without one, only the layout id is passed. The new sheet replaces the activity's
            // bottomSheet reference before it is shown.
            context.bottomSheet = data.second?.let {
                RoundedCornerBottomSheet.newInstance(
                    data.first, it
                )
            } ?: RoundedCornerBottomSheet.newInstance(data.first)
            context.bottomSheet?.show(
                context.supportFragmentManager,
                "bottomSheetFragment"
            )
        }

        /**
         * Shows a bottom sheet with a boolean flag unless bottomSheetVisible is set.
         * @param context The activity.
         * @param data Pair of int and Boolean.
         */
        fun showBottomSheetWithFlag(context: CheckoutActivity, data: Pair<Int, Boolean>) {
            // While a sheet is attached, this request is dropped and not queued. For example,
            // tapping the offer entry while the saved-card sheet is open shows nothing.
            if (!context.bottomSheetVisible) {
                context.bottomSheet =
                    RoundedCornerBottomSheet.newInstance(data.first, data.second)
                context.bottomSheet?.show(
                    context.supportFragmentManager,
                    "bottomSheetFragment"
                )
            }
        }

        /**
         * Shows the L1 bottom sheet.
         * @param context The activity.
         * @param data Pair of int and Any?.
         */
        fun showL1BottomSheet(context: CheckoutActivity, data: Pair<Int, Any?>) {
            // Marks the sheet so that bottomSheetDetach clears the auto-applied or selected offer
            // when this sheet goes away.
            context.bottomSheetType = BottomSheetType.L1_BOTTOM_SHEET
            context.bottomSheet =
                RoundedCornerBottomSheet.newInstance(data.first)
            context.bottomSheet?.show(
                context.supportFragmentManager,
                "bottomSheetFragment"
            )
        }

        /**
         * Shows or hides the offer text.
         * @param context The activity.
         * @param data Event containing visibility.
         */
        fun setStatusVisibility(context: CheckoutActivity, data: Event<*>) {
            // contentIfNotHandled hands out the content only once. A repeated delivery gives null
            // and so hides offerText, as does any content other than true.
            if (data.contentIfNotHandled == true) {
                context.offerText?.visibility = View.VISIBLE
            } else {
                context.offerText?.visibility = View.GONE
            }
        }

        /**
         * Handles progress dialog visibility.
         * @param context The activity.
         * @param data Show or hide the dialog.
         */
        fun handleProgressDialog(context: CheckoutActivity, data: Boolean) {
            // Uses the activity's own PayUProgressDialog, created as cancelable from this path.
            // showProgressDialog reuses an existing dialog, so the cancel flag chosen when it was
            // first created stays in effect until dismissProgressDialog drops it.
            if (data) {
                context.showProgressDialog(true)
            } else {
                context.dismissProgressDialog()
            }
        }

        /**
         * Handles a progress event.
         * @param context The activity.
         * @param data The event.
         */
        fun handleProgressEvent(context: CheckoutActivity, data: Event<*>) {
            // Uses the dialog kept by ViewUtils, which is separate from the activity's
            // progressDialog. Only an event whose content is exactly true shows it.
            if (data.contentIfNotHandled == true) {
                ViewUtils.showProgressDialog(context)
            } else {
                ViewUtils.hideProgressDialog()
            }
        }

        /**
         * Handles progress dialog visibility from a flag.
         * @param context The activity.
         * @param data Show or hide the dialog.
         */
        fun handleProgressFlag(context: CheckoutActivity, data: Boolean) {
            // Same as handleProgressDialog, except that a newly created dialog is not cancelable.
            if (data) {
                context.showProgressDialog(false)
            } else {
                context.dismissProgressDialog()
            }
        }

        /**
         * Handles an error response.
         * @param context The activity.
         * @param data The error response.
         */
        fun handleError(context: CheckoutActivity, data: ErrorResponse) {
            // The error is forwarded to the merchant listener and the activity closes. No retry is
            // offered from here.
            SdkUiInitializer.checkoutProListener?.onError(data)
            context.finish()
        }

        /**
         * Handles flow completion.
         * @param context The activity.
         * @param data True if flow is complete.
         */
        fun handleFlowComplete(context: CheckoutActivity, data: Boolean) {
            // A false value is ignored. Only true closes the dialog and finishes the activity.
            if (data) {
                context.dismissProgressDialog()
                context.finish()
            }
        }

        /**
         * Sets the visibility of the bottom view.
         * @param context The activity.
         * @param data True to hide, false to show.
         */
        fun setBottomViewVisibility(context: CheckoutActivity, data: Boolean) {
            // The flag is inverted: true hides bottomBar.
            if (data) {
                context.bottomBar?.visibility = View.GONE
            } else {
                context.bottomBar?.visibility = View.VISIBLE
            }
        }

        /**
         * Sets the back button visibility in the action bar.
         * @param context The activity.
         * @param data True to hide, false to show.
         */
        fun setBackButtonVisibility(context: CheckoutActivity, data: Boolean) {
            if (data) {
                // The flag is inverted: true removes the up arrow and false shows it.
                context.supportActionBar?.setDisplayHomeAsUpEnabled(false)
            } else {
                context.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
        }

        /**
         * Sets the app bar expanded state.
         * @param context The activity.
         * @param data True to expand, false to collapse.
         */
        fun setAppBarExpanded(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.appBarLayout?.setExpanded(true)
            } else {
                context.appBarLayout?.setExpanded(false)
            }
        }

        /**
         * Hides the keyboard if flag is true.
         * @param context The activity.
         * @param data True to hide keyboard.
         */
        fun hideKeyboardOnFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                ViewUtils.hideSoftKeyboard(context)
            }
        }

        /**
         * Pops the back stack if flag is true.
         * @param context The activity.
         * @param data True to pop back stack.
         */
        fun popBackStackOnFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                // The fragment manager pop is queued, and fragmentStack is popped in step. The
                // empty check skips the pop when nothing was pushed, because Stack.pop throws on
                // an empty stack.
                context.supportFragmentManager.popBackStack()
                if (context.fragmentStack.isNotEmpty()) {
                    context.fragmentStack.pop()
                }
            }
        }

        /**
         * Shows a snackbar model.
         * @param context The activity.
         * @param data Model containing message and icon.
         */
        fun showSnackBarModel(context: CheckoutActivity, data: SnackBarModel?) {
            data?.let {
                ViewUtils.showSnackBar(it.message, it.icon, context)
            }
        }

        /**
         * Dismisses the bottom sheet when the flag is true.
         * @param context The activity.
         * @param data True to dismiss.
         */
        fun onCloseRequested(context: CheckoutActivity, data: Boolean) {
            if (data) {
                // gvLoading is observed into this, so setting it true anywhere, as
                // onBackButtonClicked does, closes the current sheet and also resets the payment
                // state.
                context.dismissBottomSheet()
            }
        }

        /**
         * Shows the saved card option.
         * @param context The activity.
         * @param data The saved card option.
         */
        fun showSavedCard(context: CheckoutActivity, data: SavedCardOption?) {
            data?.let {
                // Binds into whatever sheet is currently in contentView. With no sheet yet, the
                // view lookups return null, but the view-model updates inside the bind still run.
                context.bindSavedCardOption(data, context.contentView)
            }
        }

        /**
         * Shows the Sodexo card option.
         * @param context The activity.
         * @param data The Sodexo card option.
         */
        fun showSodexoCard(context: CheckoutActivity, data: SodexoCardOption?) {
            data?.let {
                // Uses the current contentView, like showSavedCard.
                context.bindSodexoCardOption(data, context.contentView)
            }
        }

        /**
         * Sets up the dialog buttons on the content view when the flag is true.
         * @param context The activity.
         * @param data True to set up the buttons.
         */
        fun setupDialogButtonsOnFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                // Wires the Yes/No buttons of the cancel confirmation sheet in contentView.
                context.setupDialogButtons(context.contentView)
            }
        }

        /**
         * Updates the order summary on the content view when the flag is true.
         * @param context The activity.
         * @param data True to update.
         */
        fun updateOrderSummaryOnFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                // Fills the order-details sheet now in contentView.
                context.updateOrderSummary(context.contentView)
            }
        }

        /**
         * Binds the offer views on the content view when the flag is true.
         * @param context The activity.
         * @param data True to bind.
         */
        fun bindOfferViewsOnFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.bindOfferViews(context.contentView)
            }
        }

        /**
         * Sets up the offer breakup view on the content view when the flag is true.
         * @param context The activity.
         * @param data True to set up.
         */
        fun setupOfferBreakupOnFlag(context: CheckoutActivity, data: Boolean) {
            if (data) {
                context.setupOfferBreakupView(context.contentView)
            }
        }

        /**
         * Shows the payment option and binds it to the view.
         * @param context The activity.
         * @param data The payment option.
         */
        fun showPaymentOption(context: CheckoutActivity, data: PaymentOption?) {
            data?.let {
                // Stored before binding, so onSaveInstanceState can parcel it and
                // updatePaymentAmounts can read its charges.
                context.selectedPaymentOption = it
                context.bindPaymentOption(it, context.contentView)
            }
        }

        @JvmStatic
        fun setupCvvInput(activity: CheckoutActivity, cvvLength: Int) {
            // Assigning the array replaces any earlier filters, so typing stops at cvvLength
            // characters.
            activity.cvvEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(cvvLength))

            activity.cvvEditText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    activity.viewModel?.let { viewModel ->
                        viewModel.dismissTooltip.value = true
                        // The pay state is true only at exactly cvvLength characters. For example,
                        // with length 3, "12" disables pay and "123" enables it. Every edit also
                        // asks for the CVV tooltip to close.
                        if (s.toString()
                                .length == cvvLength
                        ) viewModel.payButtonStateLiveData.value = true else viewModel.payButtonStateLiveData.value = false
                    }
                }
            })
        }

        @JvmStatic
        fun updatePayButtonState(
            activity: CheckoutActivity,
            enable: Boolean
        ) {
            // Both conditions must hold. A null cardErrorText gives a null visibility, which is
            // not GONE, so the button stays disabled even when enable is true.
            if (enable && activity.cardErrorText?.visibility == View.GONE) {
                ViewUtils.enableView(activity.payButton)
            } else {
                ViewUtils.disableView(activity.payButton)
            }
        }

        @JvmStatic
        fun onOtpVisibilityChanged(
            activity: CheckoutActivity,
            isVisible: Boolean
        ) {
            // setupOtpView first decides which part of the sheet shows. The OTP parser then starts
            // listening with a listener tied to the view model, and bottomSheetDetach stops it
            // when the sheet goes away.
            activity.setupOtpView(activity.contentView, isVisible)
            val viewModel = activity.viewModel
            val parser = viewModel?.otpParser
            if (viewModel != null && parser != null) {
                parser.startListening(OtpListenerImpl(viewModel))
            }
        }

        @JvmStatic
        fun showProgress(activity: CheckoutActivity, show: Boolean) {
            // Only true binds the phone number entry views. False does nothing and leaves the
            // current views as they are.
            if (show) activity.setupPhoneVerificationView(activity.contentView)
        }

        @JvmStatic
        fun applyTheme(activity: CheckoutActivity,
                       disableTransition: Boolean?) {
            // Show the tinted back arrow and the header views
            if (disableTransition != null && disableTransition) {
                // The back arrow drawable is recolored with the configured base text color, using
                // the resource color as the other argument to updateSVGColor.
                val upArrow = activity.resources.getDrawable(R.drawable.payu_left_arrow)
                ViewUtils.updateSVGColor(
                    activity,
                    upArrow,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )
                activity.supportActionBar?.setHomeAsUpIndicator(upArrow)
                // The !! calls mean these header views must already have been found in onCreate
                // before checkoutLoadedLiveData delivers true.
                activity.amountText!!.visibility = View.VISIBLE
                activity.privacyPolicyText!!.visibility = View.VISIBLE
                activity.headerIcon!!.visibility = View.VISIBLE
                activity.orderDetailsIcon?.visibility = View.VISIBLE
            }

            // The checkout area and the app bar container both take the configured primary color,
            // with the resource color as the fallback argument.
            activity.checkoutLayout?.visibility = View.VISIBLE
            ViewUtils.updateBackgroundColor(
                activity,
                activity.checkoutLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            ViewUtils.updateBackgroundColor(
                activity,
                activity.appBarContainer,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )

            // The status bar color is picked in three cases. A null or empty primaryColorDark uses
            // the resource color. A value that HexColorValidator accepts is parsed with
            // Color.parseColor. Anything else falls back to the resource color.
            if (SdkUiInitializer.apiLayer?.config?.primaryColorDark.isNullOrEmpty())
                activity.applyStatusBarColor(
                    activity.resources.getColor(
                        R.color.one_payu_colorPrimaryDark
                    )
                )
            else {
                if (HexColorValidator.isValid(SdkUiInitializer.apiLayer?.config?.primaryColorDark)) {
                    activity.applyStatusBarColor(
                        Color.parseColor(
                            SdkUiInitializer.apiLayer?.config?.primaryColorDark
                        )
                    )
                } else activity.applyStatusBarColor(
                    activity.resources.getColor(
                        R.color.one_payu_colorPrimaryDark
                    )
                )
            }
            // Load the merchant logo when a URL is configured
            val imageUrl: String? = SdkUiInitializer.apiLayer?.config?.merchantLogoUrl
            // The logo fetch needs a non-empty URL and a view model. onCreate clears
            // merchantLogoUrl when showMerchantLogo is not true, which skips the fetch, and the
            // bitmap result goes to the view model.
            val viewModel: CheckoutViewModel2? = activity.viewModel
            if (!imageUrl.isNullOrEmpty() && viewModel != null) {
                SdkUiInitializer.apiLayer?.getBitmapImageFormURL(
                        imageUrl, viewModel)
            }

            // The header is recolored only when baseTextColor is set. onCreate fills it from
            // primaryColor when only the primary color was configured, so setting a primary color
            // alone is enough to enter this block.
            if (!SdkUiInitializer.apiLayer?.config?.baseTextColor.isNullOrEmpty()) {
                ViewUtils.updateTextColor(
                    activity,
                    activity.amountText,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )
                ViewUtils.updateTextColor(
                    activity,
                    activity.offerCountText,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )
                activity.offerDetailsIcon?.let {
                    ViewUtils.updateSVGColor(
                        activity,
                        it,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                }
                activity.orderDetailsIcon?.let {
                    ViewUtils.updateSVGColor(
                        activity,
                        it,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                }
                ViewUtils.updateTextColor(
                    activity,
                    activity.privacyPolicyText,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )

                ViewUtils.updateTextColor(
                    activity,
                    activity.payText,
                    SdkUiInitializer.apiLayer?.config?.baseTextColor,
                    R.color.one_payu_baseTextColor
                )

                activity.payuLogoIcon?.let {
                    ViewUtils.updateSVGColor(
                        activity,
                        it,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                }

                activity.backArrow?.let {
                    ViewUtils.updateSVGColor(
                        activity,
                        it,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                }
            }
        }

        @JvmStatic
        fun updateErrorState(activity: CheckoutActivity, hasError: Boolean?) {
            // A null hasError takes the same branch as true. Only an explicit false hides the
            // offer icon and offer description and shows the card error text, which in turn keeps
            // the pay button disabled. The consent text is visible either way.
            if (hasError != null && !hasError) {
                activity.offerIcon?.visibility = View.GONE
                activity.offerDescriptionText?.visibility = View.GONE
                activity.cardErrorText?.visibility = View.VISIBLE
                activity.consentText?.visibility = View.VISIBLE
            } else {
                activity.cardErrorText?.visibility = View.GONE
                activity.consentText?.visibility = View.VISIBLE
            }
        }

        @JvmStatic
        fun setOfferDetails(activity: CheckoutActivity, offerDetails: FetchOfferDetails?) {
            // Stored for bindOfferViews and the offer tabs, which read both offer lists from it.
            // The header offer entry is shown only when the details are non-null.
            activity.offerDetails = offerDetails
            if (offerDetails != null) {
                activity.offerLayout?.visibility = View.VISIBLE
            } else {
                activity.offerLayout?.visibility = View.GONE
            }
        }

        @JvmStatic
        fun setAnalyticsScreenName(activity: CheckoutActivity, screenName: String?) {
            // A null screen name leaves the current analyticsScreenName unchanged.
            if (screenName != null) activity.analyticsScreenName = screenName
        }

        @JvmStatic
        fun setOfferTextVisibility(activity: CheckoutActivity, isVisible: Boolean) {
            // The offer icon and the offer description are always shown or hidden together.
            if (isVisible) activity.offerIcon?.visibility = View.VISIBLE else activity.offerIcon?.visibility =
                View.GONE
            if (isVisible) activity.offerDescriptionText?.visibility = View.VISIBLE else activity.offerDescriptionText?.visibility =
                View.GONE
        }

        @JvmStatic
        fun setOfferText(activity: CheckoutActivity, value: String?) {
            activity.offerDescriptionText?.text = value
        }

        // The observed value needs no change on screen
        @JvmStatic
        fun ignoreIntValue(activity: CheckoutActivity, value: Int?) {
        }

        @JvmStatic
        fun dismissTooltipOnRequest(dismiss: Boolean) {
            // Only true hides the tooltip. False is ignored.
            if (dismiss) ViewUtils.hideToolTip()
        }

        @JvmStatic
        fun toggleTransparentView(activity: CheckoutActivity, isFocus: Boolean) {
            // On focus, the previous listener is removed first so that at most one stays attached
            // to bottomLayout. The new listener is built with the transparent view, which becomes
            // visible. Without focus, the listener is detached and the view hidden.
            if (isFocus) {
                ViewUtils.removeViewTreeListener(activity.layoutListener, activity.bottomLayout)
                activity.layoutListener = ViewUtils.attachViewTreeListener(
                    activity.bottomLayout,
                    activity.bottomSheetView
                )
                activity.bottomSheetView?.visibility = View.VISIBLE
            } else {
                ViewUtils.removeViewTreeListener(
                    activity.layoutListener,
                    activity.bottomLayout
                )
                activity.bottomSheetView?.visibility = View.GONE
            }
        }

        @JvmStatic
        fun showToolTip(activity: CheckoutActivity, toolTipModel: ToolTipModel?) {
            // arrowImage is bound by bindSavedCardOption, and the !! requires that bind to have
            // happened before a tooltip model arrives.
            if (toolTipModel != null) {
                ViewUtils.showImageToolTip(
                    activity,
                    activity.arrowImage!!,
                    activity.bottomLayout,
                    toolTipModel
                )
            }
        }

        private fun updateOtpTimer(activity: CheckoutActivity, seconds: Int) {
            // The footer and the hint are handled separately. Above 1 second, the footer shows a
            // grey, non-clickable countdown. At 1 or less, it becomes the clickable resend text in
            // the primary color. resendOtp sets the timer to 0 after the third resend, which lands
            // in this clickable branch.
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
            // The first 15 seconds of a count above 15 are spent waiting for an auto-read OTP. For
            // example, at 30 seconds with an empty field, the hint shows 15 and the read progress
            // bar is visible. At 15 or below, or once text is typed, the plain hint returns and
            // the bar hides.
            val isLongCount = seconds > 15

            val otpEditText = activity.otpEditText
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
            activity.resendOtpErrorText?.text = message
        }

        private fun updateProgress(activity: CheckoutActivity, progress: Int) {
            activity.progressBar?.progress = progress
        }

        /**
         * The status value is never read. Every delivery of quickPayEnabledLiveData logs
         * completion to both analytics sinks and refetches quick options with the stored user
         * token. removeSavedUserToken also sets that LiveData true, so logging out runs this too.
         */
        private fun onOtpAuthenticated(activity: CheckoutActivity, status: Boolean?) {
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

        /**
         * Observed from otpErrorLiveData, so each verify failure message lands here.
         */
        private fun showErrorMessage(activity: CheckoutActivity, errorMessage: String?) {
            // The error and content groups are shown exclusively. Showing the error hides the
            // content and brings back the verify buttons for another attempt.
            activity.verifyOtpErrorText?.text = errorMessage
            activity.errorGroup?.visibility = View.VISIBLE
            activity.submittingLayout?.visibility = View.GONE
            activity.verifyButtonsGroup?.visibility = View.VISIBLE
        }

        private fun setSelectedPaymentOption(
            activity: CheckoutActivity,
            paymentOption: PaymentOption?
        ) {
            activity.selectedPaymentOption = paymentOption
        }

        private fun updateOfferTextVisibility(activity: CheckoutActivity, hasError: Boolean) {
            // Observed from otpSuccessLiveData. True hides the verification-limit text and false
            // shows it.
            if (hasError) {
                activity.otpLimitErrorText?.visibility = View.GONE
            } else {
                activity.otpLimitErrorText?.visibility = View.VISIBLE
            }
        }

        private fun focusInputOnTrue(activity: CheckoutActivity, isFocused: Boolean) {
            // Only true wires the change-number, logout and manage-options rows of the account
            // sheet.
            if (isFocused)
                activity.setupAccountOptions(activity.contentView)
        }

        private fun showBanner(activity: CheckoutActivity, bannerMessage: String?) {
            activity.otpErrorText?.text = bannerMessage
            activity.otpErrorText?.visibility = View.VISIBLE
        }

        private fun updatePaymentAmounts(activity: CheckoutActivity, isOfferApplied: Boolean?) {
            val emiOfferDetails = InternalConfig.emiOfferInfo
            if (emiOfferDetails != null) {
                // This is null only when neither instant value is set. In that case nothing is
                // subtracted and isDiscountApplied is false. For example, with nce 100, offer 50
                // and amount "1000", the display amount is 850.
                val instantDiscount =
                    emiOfferDetails.nceDiscount?.instant?.plus(
                        emiOfferDetails.offerDiscount?.instant ?: 0.0
                    ) ?: emiOfferDetails.offerDiscount?.instant
                activity.viewModel?.updateAmounts(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                        ?.minus(instantDiscount ?: 0.0),
                    activity.selectedPaymentOption?.additionalCharge ?: 0.0,
                    activity.selectedPaymentOption?.gst ?: 0.0,
                    isOfferApplied = instantDiscount != null
                )
            } else if (InternalConfig.isPaymentOptionSelected) {
                // For example, amount "500" with a total instant discount of 50 passes 450.0, with
                // the option's additionalCharge and gst defaulting to 0.0 when no option is
                // stored.
                activity.viewModel?.updateAmounts(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()?.minus(
                        (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
                    ),
                    activity.selectedPaymentOption?.additionalCharge ?: 0.0,
                    activity.selectedPaymentOption?.gst ?: 0.0,
                    isOfferApplied = isOfferApplied!!
                )
            } else {
                activity.viewModel?.updateAmountLabels(false)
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
                // Setting gvLoading true reaches onCloseRequested through its observer, so the
                // "No" button closes the sheet as well as logging the back click.
                it.gvLoading.value = true
                AnalyticsUtils.logBackButtonClickEvent(
                    it.applicationContext,
                    "Checkout Back Button",
                    "L1 Checkout Screen",
                    false
                )
            }
        }

        private fun onNavigateBackClicked(activity: CheckoutActivity, view: View) {
            // The view model receives the whole fragmentStack to decide how the cancellation
            // unwinds the shown steps.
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
            activity: CheckoutActivity, textTabLayout: View, top: TextView?,
            bottom: TextView?, lineView: View
        ) {
            // setOfferTextColors takes the SKU color first. Here the SKU tab text turns primary
            // and the payment tab text white, which matches the primary background that
            // showOffersFragment paints on the tab passed as top.
            activity.setOfferTextColors(
                textTabLayout, R.color.one_payu_colorPrimary,
                R.color.payu_color_ffffff
            )
            activity.showOffersFragment(activity.offerDetails?.payuOfferArrayList, top, bottom)
        }

        private fun onSkuOfferTabClicked(
            activity: CheckoutActivity,
            textTabLayout: View,
            top: TextView?,
            bottom: TextView?,
            lineView: View
        ) {
            // The clicked SKU tab is passed as top, so showOffersFragment paints it primary while
            // its text turns white, and the payment tab turns white with primary text.
            activity.setOfferTextColors(
                textTabLayout, R.color.payu_color_ffffff,
                R.color.one_payu_colorPrimary
            )
            activity.showOffersFragment(activity.offerDetails?.payuSkuOfferList, top, bottom)
        }

        private fun applyCouponCode(activity: CheckoutActivity, couponCode: String?, cardBin: String?) {
            // The category is passed as the coupon argument and the bank code as the card BIN
            // argument of fetchConvenienceFee.
            activity.viewModel?.fetchConvenienceFee(couponCode, cardBin)
        }

        private fun onPaymentOptionClicked(
            activity: CheckoutActivity,
            selectedOption: PaymentOption,
            bottomSheetView: View
        ) {
            // Cleared before the time check, so the detach of the L1 sheet caused by
            // dismissBottomSheet keeps the selected offer. bottomSheetDetach sets the flag back to
            // true afterwards.
            InternalConfig.removeOfferIfNeeded = false
            // Ignore repeated clicks within one second
            if (SystemClock.elapsedRealtime() - activity.startTime < 1000) {
                return
            } else {
                activity.startTime = SystemClock.elapsedRealtime()
                // When online, the view model moves to the chosen option before the sheet closes.
                // When offline, the sheet still closes, the network receiver is registered and a
                // no-internet snackbar is shown.
                if (ViewUtils.isInternetAvailable(activity.applicationContext)) {
                    activity.viewModel?.updatePaymentState(selectedOption)
                    activity.dismissBottomSheet()
                } else {
                    activity.dismissBottomSheet()
                    NetworkManager.registerReceiver(activity.applicationContext)
                    ViewUtils.showSnackBar(
                        activity.resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet, activity
                    )
                }
            }
        }

        /**
         * onActivityResult forwards only results carrying this request code to the OTP parser.
         */
        private const val OTP_PERMISSION_REQUEST_CODE = 101
        /**
         * onSaveInstanceState writes under this key, and onCreate reads the same text as a
         * literal.
         */
        private const val IS_BOTTOM_SHEET_VISIBLE = "isBottomSheetVisible"
        private const val NAME = "name"
        private const val IS_PAYMENT_DOWN = "isPaymentDown"
        /**
         * Delay in milliseconds before the companion initialize runs.
         */
        private const val TIME_FOR_BOTTOM_SHEET_LAYOUT = 200

    }

    private fun showCvvTooltip(savedCardOption: SavedCardOption, view: View) {
        viewModel?.let {
            // AMEX cards get the CSC title, text and image. Every other scheme, including a null
            // one, gets the CVV version.
            val cardScheme = savedCardOption.cardBinInfo?.cardScheme
            it.tooltipVisible.value = true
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
        // When online, the typed CVV is copied onto the card, the keyboard is hidden and the view
        // model is given the card. When offline, the sheet closes and the no-internet snackbar is
        // shown instead.
        if (ViewUtils.isInternetAvailable(applicationContext)) {
            savedCardOption.cvv = cvvEditText?.text.toString()
            ViewUtils.hideSoftKeyboardFromToken(this, view)
            AnalyticsUtils.logMakePaymentEvent(applicationContext, savedCardOption, null, "Save Card")
            viewModel?.updatePaymentState(savedCardOption)
        } else {
            dismissBottomSheet()
            NetworkManager.registerReceiver(applicationContext)
            ViewUtils.showSnackBar(
                applicationContext.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet, this
            )
        }
    }

    private fun payWithSodexoCard(sodexoCardOption: SodexoCardOption, sodexoCardView: View) {
        // Works like payWithSavedCard, but without a CVV or keyboard step.
        if (ViewUtils.isInternetAvailable(applicationContext)) {
            AnalyticsUtils.logMakePaymentEvent(applicationContext, sodexoCardOption)
            viewModel?.updatePaymentState(sodexoCardOption)
        } else {
            dismissBottomSheet()
            NetworkManager.registerReceiver(applicationContext)
            ViewUtils.showSnackBar(
                applicationContext.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet, this
            )
        }
    }

    private fun submitPhoneNumber(sheetView: View) {
        // A valid number starts a new OTP session: the resend count resets, the number is stored
        // on the view model, SEND_OTP is requested with "mobileNumber", and the info text names
        // the number. An invalid number only shows the error text. viewModel must be set for the
        // !!.
        if (Utils.isValidPhoneNumber(phoneNumber)) {
            val analyticMap = HashMap<String, Any?>()
            analyticMap["CTA type"] = "Action"
            AnalyticsUtils.logData(
                baseContext,
                "OTP authentication Initiated",
                analyticMap
            )
            val checkoutViewModel = viewModel!!
            val verificationPhoneNumber = phoneNumber
            // Resetting here makes the three-resend limit in resendOtp count per submitted number.
            checkoutViewModel.resendCount = 0
            checkoutViewModel.userPhone = verificationPhoneNumber
            val otpParams = HashMap<String, Any?>()
            otpParams["mobileNumber"] = verificationPhoneNumber
            SdkUiInitializer.apiLayer?.fetchQuickPay(
                GlobalVaultAPIsCommand.SEND_OTP, otpParams, GvSendOtpListener(checkoutViewModel)
            )
            otpInfoText?.text = applicationContext?.getString(R.string.payu_otp_description, phoneNumber)
        } else {
            otpErrorText?.visibility = View.VISIBLE
            otpErrorText?.text = applicationContext?.getString(R.string.payu_phone_number_invalid)
        }
    }

    private fun skipOtpAuthentication(sheetView: View) {
        dismissBottomSheet()
        val analyticMap = HashMap<String, Any?>()
        AnalyticsUtils.logData(
            baseContext,
            "OTP authentication Skip",
            analyticMap
        )
    }

    private fun clearPhoneNumber(sheetView: View) {
        phoneNumber = ""
        // Clears the field and hides the clear icon. The field's watcher then sees the empty text
        // and revalidates.
        inputField?.text = Editable.Factory.getInstance().newEditable(phoneNumber)
        checkIcon?.visibility = View.GONE
    }

    private fun confirmOtpCancel(sheetView: View) {
        dismissBottomSheet()
        // Returns to the vault sheet and sets up the OTP parser again for the next number.
        viewModel?.showGlobalVaultSheet()
        viewModel?.initOtpParser(this)
    }

    private fun removeSavedUserToken(sheetView: View) {
        val checkoutViewModel = viewModel!!
        // Logging out removes the stored user token file, flips the logged-in and logged-out
        // flags, restores the initial saved modes and sets quickPayEnabledLiveData true, which
        // reaches onOtpAuthenticated through its observer.
        Utils.clearSharedPref(checkoutViewModel.applicationContext, "userTokenPrefFile")
        checkoutViewModel.userLoggedOutLiveData.value = true
        checkoutViewModel.isUserLoggedInLiveData.value = false
        checkoutViewModel.savedModes = checkoutViewModel.initialSavedModes
        checkoutViewModel.quickPayEnabledLiveData.value = true
        dismissBottomSheet()
    }

    private fun requestCancel(sheetView: View) {
        // Makes the card list visible before closing the sheet.
        viewModel?.cardsVisible?.value = true
        dismissBottomSheet()
    }

    private fun dismissView(sheetView: View) {
        dismissBottomSheet()
    }

    private fun setupOtpInput(sheetView: View) {
        resendOtpErrorText?.text = ""
        // The watcher hides the OTP read progress and clears the verify error as soon as the user
        // types.
        otpEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                otpProgressBar?.visibility = View.GONE
                verifyOtpErrorText?.text = ""
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Only exactly 6 characters are submitted. Submitting swaps the verify buttons for the
        // submitting group, and showErrorMessage swaps them back on failure. Any other length
        // shows the invalid OTP text.
        if (otpEditText!!.text.length == 6) {
            submittingLayout?.visibility = View.VISIBLE
            verifyButtonsGroup?.visibility = View.GONE
            verifyOtpErrorText?.text = ""
            val checkoutViewModel = viewModel!!
            val verificationPhoneNumber = phoneNumber
            val otp = otpEditText?.text.toString()
            Log.v("verify_attempt_counter ", "verify_attempt_counter ${checkoutViewModel.verifyAttemptCount}")
            // verifyAttemptCount is a budget counted down on each submission. For example, a
            // budget of 3 sends three verify requests, and at 0 no request is made.
            if (checkoutViewModel.verifyAttemptCount != 0) {
                checkoutViewModel.verifyAttemptCount = checkoutViewModel.verifyAttemptCount - 1
                val otpParams = HashMap<String, Any?>()
                otpParams["mobileNumber"] = verificationPhoneNumber
                otpParams["otp"] = otp
                otpParams["uuid"] = checkoutViewModel.uuid
                // Progress timer shown while the OTP is being verified
                checkoutViewModel.otpTimer = SubmitProgressTimer(30000L, checkoutViewModel).start()
                SdkUiInitializer.apiLayer?.fetchQuickPay(
                    GlobalVaultAPIsCommand.VERIFY_OTP, otpParams,
                    GvVerifyOtpListener(checkoutViewModel, verificationPhoneNumber)
                )
            }
        } else {
            verifyOtpErrorText?.text = applicationContext?.getString(R.string.payu_otp_invalid)
        }
    }

    private fun resendOtp(sheetView: View) {
        resendOtpErrorText?.text = ""
        footerText?.text = applicationContext?.getString(R.string.payu_resending_otp)
        val checkoutViewModel = viewModel!!
        val verificationPhoneNumber = phoneNumber
        // Counts 0, 1 and 2 each allow one more RESEND_OTP, so three resends are possible after
        // submitPhoneNumber resets the count. At 3, the limit message is posted and the timer is
        // set to 0. Analytics are logged in both cases.
        if (checkoutViewModel.resendCount == 3) {
            // postValue delivers later on the main thread, while the timer value below is set at
            // once.
            checkoutViewModel.otpMessageLiveData.postValue(
                checkoutViewModel.applicationContext.resources.getString(R.string.payu_resend_otp_exceed)
            )
            checkoutViewModel.resendOtpTimerLiveData.value = 0
        } else {
            checkoutViewModel.resendCount = checkoutViewModel.resendCount + 1
            val otpParams = HashMap<String, Any?>()
            otpParams["mobileNumber"] = verificationPhoneNumber
            otpParams["uuid"] = checkoutViewModel.uuid
            SdkUiInitializer.apiLayer?.fetchQuickPay(
                GlobalVaultAPIsCommand.RESEND_OTP, otpParams, GvResendOtpListener(checkoutViewModel)
            )
        }
        val analyticMap = HashMap<String, Any?>()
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

    /**
     * This function performs various checks and initializes necessary components
     * to display a checkout screen for processing payments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Check if the launching intent carries a response
        if(intent!= null && intent.extras!= null){

            // Retrieve the intent extras
            val returnResult: Bundle? = intent.extras
            // Extract the response data from the bundle
            val response = returnResult?.getString("response")
            // Create a map to store the response data
            val map: HashMap<String, Any> =
                hashMapOf(
                    "payuResponse" to response.toString(),
                    "merchantResponse" to "null"
                )
            // Check if the payment was cancelled
            if (response.equals("cancelled")) {
                // Notify the checkout pro listener that the payment was cancelled
                SdkUiInitializer.checkoutProListener?.onPaymentCancel(true)

            } else {
                // Notify the checkout pro listener that the payment was successful
                SdkUiInitializer.checkoutProListener?.onPaymentSuccess(map)
            }
            // Finish this activity
            finish()
        }

        // Check if the api layer is null
        if(SdkUiInitializer.apiLayer == null)
            // If yes, finish this activity
            this.finish()
        // Call the super class's onCreate method
        super.onCreate(null)

        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens, so the sheets
        // keep their layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Check if the phone number is not null
        SdkUiInitializer.apiLayer?.payUPaymentParams?.phone?.let{
            // Set the phone number
            phoneNumber = it
        }
        // Check the Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the window flags
            val window = window
            // Sets the default dark status bar color. applyTheme later replaces it with the
            // configured color through applyStatusBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = this.resources.getColor(R.color.one_payu_colorPrimaryDark)
        }
        // Set the theme of the activity
        setTheme(R.style.OnePayuTheme)

        // Inflate the checkout layout
        setContentView(R.layout.activity_checkout_collapsing)
        // Initialize the root layout, container layout, and checkout layout
        bottomBar = findViewById(R.id.rl_bottom_bar)
        containerLayout = findViewById(R.id.llPaymentSection)
        checkoutLayout = findViewById(R.id.rlCheckout)

        // Find the card brand icon and header text views
        payuLogoIcon=bottomBar?.findViewById(R.id.ivPayuLogo)
        privacyPolicyText=bottomBar?.findViewById(R.id.tvPrivacyPolicy)
        orderDetailsIcon=findViewById(R.id.ivOrderDetails)

        dynamicLayout=findViewById(R.id.rlfragment)

        // Find the merchant logo card and set on click listeners for the root layout and container layout
        logoCard=findViewById(R.id.cvMerchantLogo)
        // Taps on the bottom bar or the payment section reach onClick, which clears search focus
        // and hides the tooltip.
        bottomBar?.setOnClickListener(this)
        containerLayout?.setOnClickListener(this)

        // Initialize the offer layout, offer count and offer details icon views
        offerLayout = findViewById(R.id.offerLayout)
        offerCountText=findViewById(R.id.tvOffer)
        offerDetailsIcon=findViewById(R.id.ivOfferDetails)
        // Every listener set here is this activity, so all these taps pass through onClick and its
        // MultipleClickHandler check.
        orderDetailsIcon?.setOnClickListener(this)

        offerLayout?.setOnClickListener(this)
        offerCountText?.setOnClickListener(this)
        offerDetailsIcon?.setOnClickListener(this)

        appBarContainer=findViewById(R.id.rl_app_bar)
        privacyPolicyText?.setOnClickListener(this)
        // Clear the merchant logo when it is not to be shown
        if(SdkUiInitializer.apiLayer?.config?.showMerchantLogo != true){
            // Writing these nulls into the shared config makes applyTheme skip the logo fetch for
            // the rest of the session.
            SdkUiInitializer.apiLayer?.config?.merchantLogo = null
            SdkUiInitializer.apiLayer?.config?.merchantLogoUrl = null
        }
        // Derive the base text color from the primary color when only the primary color is set
        if(!SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
            // Only a missing baseTextColor is filled in. It is written into the shared config, so
            // every later color update uses the text color derived from the primary color.
            if(SdkUiInitializer.apiLayer?.config?.baseTextColor.isNullOrEmpty())
                SdkUiInitializer.apiLayer?.config?.let {
                    it.baseTextColor=(TextColorSelector.getTextColorFromBackgroundColorString(SdkUiInitializer.apiLayer?.config?.primaryColor!!,this@CheckoutActivity))
                }
        }

        // Finds the TextViews for the amount and pay text.
        amountText = findViewById(R.id.tv_amount)
        payText = findViewById(R.id.tv_pay_text)
        backArrow = findViewById(R.id.payu_header_left_arrow)
        backArrow?.setOnClickListener(this)
        // Sets up auto-sizing for the TextView based on the Android API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Auto-size ranges in dip, step 1: 14 to 32 for the amount and 12 to 14 for the pay
            // text. TextViewCompat applies the same ranges on older versions.
            amountText?.setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, TypedValue.COMPLEX_UNIT_DIP)
            payText?.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        } else {
            amountText?.let {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    it,
                    14,
                    32,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP)
            }
            payText?.let {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    it,
                    12,
                    14,
                    1,
                    TypedValue.COMPLEX_UNIT_DIP)
            }
        }
        // Finds the ImageView for the merchant logo and the AppBarLayout.
        headerIcon = findViewById(R.id.img_merchant_logo)
        appBarLayout = findViewById(R.id.appbar)
        collapsingToolbar = findViewById(R.id.collapsing_toolbar)
        // getDimension returns pixels, so updateHeaderAlpha computes logo sizes in pixels.
        merchantLogoHeight = resources.getDimension(R.dimen.payu_merchant_logo_height)

        // Sets the visibility of the offer layout and merchant logo card view.
        offerLayout?.visibility=View.GONE

        if (SdkUiInitializer.apiLayer?.config?.showMerchantLogo == true) {
            val pMerchantLogoPayu: CardView? = findViewById(R.id.cvMerchantLogo)
            pMerchantLogoPayu?.visibility = View.VISIBLE
        }
        // Sets the alpha for the amount, order details icon, and header icon.
        amountText?.alpha=1.0f
        orderDetailsIcon?.alpha=1.0f
        headerIcon?.alpha=1.0f
        // Sets the home button and left arrow icon for the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        val leftArrowIcon: Drawable = resources.getDrawable(R.drawable.payu_left_arrow)
        leftArrowIcon.setColorFilter(PorterDuffColorFilter(resources.getColor(R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN))
        supportActionBar?.setHomeAsUpIndicator(leftArrowIcon)
        // Creates the view model and schedules the companion initialize. This must come before
        // observeViewModel at the end, which attaches observers to viewModel.
        initialize(savedInstanceState)
        orderDetailsIcon?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.one_payu_baseTextColor), PorterDuff.Mode.SRC_IN)
        // updateOrderSummary shows these cart entries in its list when they are present.
        orderDetailsList = SdkUiInitializer.apiLayer?.config?.cartDetails
        orderDetailsIcon?.visibility=View.VISIBLE

        if (SdkUiInitializer.apiLayer?.payUPaymentParams?.phone != null) {
            phoneNumber = SdkUiInitializer.apiLayer?.payUPaymentParams?.phone!!
        }
        // getBoolean returns a primitive, so this check passes whenever a saved bundle exists, and
        // a missing key yields false.
        if(savedInstanceState?.getBoolean("isBottomSheetVisible") != null) {
            bottomSheetVisible = savedInstanceState.getBoolean("isBottomSheetVisible")
        }
        // A parceled option means a payment sheet was in progress. The UPI package name or wallet
        // phone saved next to it is restored too, and getInflatedView rebuilds the option from
        // these.
        if ((((savedInstanceState?.getParcelable<Parcelable>("paymentOption"))) != null)) {
            isProcessing = true
            selectedPaymentOption = savedInstanceState?.getParcelable<PaymentOption>(
                "paymentOption"
            )

            if(savedInstanceState?.get("packagename") != null)
                restoredUpiPackageName = savedInstanceState.getString("packagename")

            if(savedInstanceState?.get("phonenumber") != null)
                restoredWalletPhoneNumber = savedInstanceState.getString("phonenumber")
        }
        // A card token means a saved card was selected. The card is rebuilt key by key from what
        // onSaveInstanceState wrote, and any missing key leaves that field at its default.
        if((savedInstanceState?.getString("cardToken")) != null) {

            isProcessing = true
            savedCardOption = SavedCardOption()
            var pCardBinInfo = CardBinInfo()
            savedCardOption?.cardToken = savedInstanceState.getString("cardToken")!!
            if(savedInstanceState.getString("nameOnCard")!= null)
                savedCardOption?.nameOnCard = savedInstanceState.getString("nameOnCard")!!
            if(savedInstanceState.getString("cardAlias") != null)
                savedCardOption?.cardAlias = savedInstanceState.getString("cardAlias")!!
            if(savedInstanceState.getParcelable<Parcelable>("drawable") != null)
                // onSaveInstanceState puts option.drawable as a parcelable, and this cast reads it
                // back as a Bitmap.
                savedCardOption?.drawable = savedInstanceState.getParcelable<Parcelable>("drawable")!! as Bitmap
            if(savedInstanceState.getString("cardNumber") != null)
                savedCardOption?.cardNumber = savedInstanceState.getString("cardNumber")!!
            if(savedInstanceState.getString("bankName") != null)
                savedCardOption?.bankName = savedInstanceState.getString("bankName")!!
            if((savedInstanceState.get("paymentType"))!= null)
                savedCardOption?.paymentType = savedInstanceState.getSerializable("paymentType") as PaymentType
            if((savedInstanceState.get("cardScheme"))!= null)
                pCardBinInfo.cardScheme = savedInstanceState.getSerializable("cardScheme") as CardScheme
            if(savedInstanceState.get("cardType")!= null)
                pCardBinInfo.cardType = savedInstanceState.getSerializable("cardType") as CardType

            savedCardOption?.cardBinInfo = pCardBinInfo
            // The view model's own selection is set too, so the next onSaveInstanceState writes
            // the card again.
            viewModel?.selectedPaymentOption = savedCardOption
        }
        observeViewModel()
    }

    fun initialize(bundle: Bundle?) {
        // Shown as cancelable. showFragment dismisses it when the first step arrives.
        showProgressDialog(true)
        val viewModelFactory = ViewModelFactory(application, HashMap())
        viewModel = ViewModelProvider(this, viewModelFactory)[CheckoutViewModel2::class.java]
        // The provider has just assigned the view model, so the !! finds it set.
        SdkUiInitializer.apiLayer?.connectListener(this, viewModel!!)
        // initialize(this, bundle) runs 200 ms later on this thread's looper, after fetchQuickPayOptions
        // and fetchQuickOptions below have already been called, so it must not assume their
        // results have arrived.
        Handler().postDelayed({ initialize(this, bundle) }, TIME_FOR_BOTTOM_SHEET_LAYOUT.toLong())
        // These fetches start right away, 200 ms before the posted initialize runs.
        viewModel?.fetchQuickPayOptions()
        viewModel?.fetchQuickOptions()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isStateSaved = true

        // True only when a sheet fragment is present and the selection is not net banking. A null
        // isNetBankingOption counts as false.
        outState.putBoolean(
            IS_BOTTOM_SHEET_VISIBLE,
            supportFragmentManager.findFragmentByTag("bottomSheetFragment") != null && !(viewModel?.isNetBankingOption ?: false)
        )

        viewModel?.selectedPaymentOption?.let { paymentOption ->
            outState.putString(NAME, paymentOption.bankName)
            outState.putBoolean(IS_PAYMENT_DOWN, paymentOption.isBankDown)
        }
        // A saved card is stored as separate entries, because onCreate's card-token branch reads
        // these same keys one by one.
        when (val option = viewModel?.selectedPaymentOption) {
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
        // The activity's own selection is parceled whole. A UPI option adds its package name and a
        // wallet option adds its phone number, which getInflatedView later needs.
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
        // Cleared so that a later destruction without a new state save runs the full cleanup in
        // onDestroy.
        isStateSaved = false
        val currentPaymentMode = viewModel?.selectedPaymentMode?.type
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home arrow goes through navigateBack, and the item is still passed to super
        // afterwards.
        if (item.itemId == android.R.id.home) {
            navigateBack()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The system back press never goes straight to super. navigateBack decides between the
        // fragment's own handler, the back stack and finishing.
        navigateBack()
    }

    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        // A sheet that inflates while no sheet is marked visible is dismissed at once.
        if (!bottomSheetVisible) {
            (roundedCornerBottomSheet as BottomSheetDialogFragment).dismiss()
            return
        }
        // Three cases follow. A card restored in onCreate is bound first. Otherwise, a restored
        // option seen while processing is rebuilt as a UPI or wallet option and then cleared, so
        // it is bound once. Otherwise the view model is asked to show its option sheet.
        contentView = view
        savedCardOption?.let {
            if (bottomSheet == null) bottomSheet = roundedCornerBottomSheet
            bindSavedCardOption(savedCardOption!!, view)
        } ?: run {
            if (selectedPaymentOption != null && isProcessing) {
                if (bottomSheet == null) bottomSheet = roundedCornerBottomSheet
                if (selectedPaymentOption?.paymentType == PaymentType.UPI) {
                   var upiOption = UPIOption()
                    // Only five shared fields are copied. The UPI or wallet specific field is then
                    // set from the restored value.
                    copyPaymentOption(upiOption, selectedPaymentOption!!)
                    // For UPI, restoredUpiPackageName is the app package name and must be non-null
                    // here, or this throws.
                    upiOption.packageName = restoredUpiPackageName!!
                    bindPaymentOption(upiOption, view)
                } else if (selectedPaymentOption?.paymentType == PaymentType.WALLET) {
                    var walletOption = WalletOption()
                    copyPaymentOption(walletOption, selectedPaymentOption!!)
                    walletOption.phoneNumber = restoredWalletPhoneNumber!!
                    bindPaymentOption(walletOption, view)
                }
                // Cleared so that later sheets fall through to showOptionSheet. Options of other
                // types are cleared here without being bound.
                selectedPaymentOption = null
            } else {
                viewModel?.showOptionSheet()
            }
        }
    }

    override fun handleBottomSheetClose() {
        // Keeps the keyboard hidden after the sheet closes. The card error and consent texts are
        // hidden so the next saved-card sheet starts with them hidden.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        cardErrorText?.visibility = View.GONE
        consentText?.visibility = View.GONE
        viewModel?.resetPaymentState()
    }

    override fun bottomSheetDetach() {

        // Runs only when the L1 sheet goes away. An auto-applied offer, when removal is allowed,
        // resets paymentOptionSelected and hides the change-offer view. With removal allowed the
        // selected offer is then cleared. The flag is reset to true, so onPaymentOptionClicked
        // spares only one detach.
        if (bottomSheetType == BottomSheetType.L1_BOTTOM_SHEET) {
            InternalConfig.selectedOfferInfo?.let {
                if (InternalConfig.selectedOfferInfo?.isAutoApply == true && InternalConfig.removeOfferIfNeeded) {
                    InternalConfig.paymentOptionSelected = false
                    viewModel?.showChangeOfferView(false)
                }
                if (InternalConfig.removeOfferIfNeeded) {
                    InternalConfig.selectedOfferInfo = null
                }
            }
            InternalConfig.removeOfferIfNeeded = true
            bottomSheetType = null
        }
        // OTP listening stops whenever any sheet detaches. onOtpVisibilityChanged starts it again.
        viewModel?.otpParser?.stopListening()
        bottomSheetVisible = false
    }

    override fun bottomSheetAttach() {
        bottomSheetVisible = true
    }

    override fun onClick(view: View?) {

            // MultipleClickHandler decides whether this click is handled. Rejected clicks do
            // nothing.
            if (MultipleClickHandler.isSafeOnClickListener()) {
                when (view?.id) {

                    R.id.rl_bottom_bar, R.id.llPaymentSection -> {
                        ViewUtils.clearFocusFromSearchView(this)
                        ViewUtils.hideToolTip()
                    }

                    // Tapping the overlay behind the tooltip sets tooltipVisible false, which
                    // removes the layout listener and hides the overlay through
                    // toggleTransparentView.
                    R.id.transparentView -> viewModel?.let {
                        it.tooltipVisible.value = false
                        it.dismissTooltip.value = true
                    }

                    R.id.ivOrderDetails -> {
                        // Throws if analyticsScreenName was never set before this button is tapped.
                        AnalyticsUtils.logCheckoutViewDetailsCTAClickEvent(applicationContext, "Amount Info", analyticsScreenName!!)
                        // paymentLoading true hides the keyboard through its observer. The layout
                        // pair carries a null manager, so showBottomSheetWithManager opens the
                        // order-details layout by id only.
                        viewModel?.let {
                            it.paymentLoading.value = true
                            it.updateAmountsFlags(
                                isBnpl = true
                            )
                            it.bottomSheetLayoutLiveData.value =
                                Pair(R.layout.order_details_bottom_sheet_layout, null)
                        }
                    }

                    R.id.tvOffer, R.id.ivOfferDetails, R.id.offerLayout -> {
                        AnalyticsUtils.logCheckoutOfferDetailsCTAClickEvent(applicationContext, "Offers Info", analyticsScreenName!!)
                        viewModel?.let {
                            it.paymentLoading.value = true
                            it.updateAmountsFlags(
                                isUpi = true
                            )
                            // This goes through showBottomSheetWithFlag, so it is dropped while
                            // another sheet is attached.
                            it.sheetVisibility.value = Pair(R.layout.layout_offer_details, true)
                        }
                    }

                    R.id.tvPrivacyPolicy -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://checkout.example/privacy-policy"))
                        // The link opens only when some installed app can handle ACTION_VIEW.
                        // Otherwise the tap does nothing.
                        if (packageManager != null && intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                        }
                    }

                    R.id.payu_header_left_arrow -> {
                        navigateBack()
                    }

                }

        }

    }

    override fun onStop() {
        super.onStop()
        // Hides the keyboard whenever the screen leaves the foreground.
        ViewUtils.hideSoftKeyboard(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ViewUtils.hideProgressDialog()
        // The api layer reset, receiver removal and listener removal are skipped after a state
        // save, when the screen is expected to be recreated. The offer selections below are
        // cleared on every destroy.
        if (!isStateSaved) {
            SdkUiInitializer.apiLayer?.reset()
            NetworkManager.unRegisterReceiver(applicationContext)
            ViewUtils.removeViewTreeListener(layoutListener, bottomLayout)

        }
        if (InternalConfig.selectedOfferInfo != null)
            InternalConfig.selectedOfferInfo = null

        if (InternalConfig.userSelectedOfferInfo != null)
            InternalConfig.userSelectedOfferInfo = null
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Only the CVV field gaining focus changes the background resource. Losing focus leaves it
        // as is, and its observer applies no change on screen.
        if (view?.id == R.id.etCvv && hasFocus) {
            viewModel?.let {
                it.cvvBackgroundRes.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored.
        when (requestCode) {
            OTP_PERMISSION_REQUEST_CODE -> {
                viewModel?.otpParser?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Each observer is tied to this activity's lifecycle. A LiveData that already holds a value
     * delivers it as soon as the activity becomes active. This is called once from onCreate, after
     * the view model exists.
     */
    fun observeViewModel() {
        // Observe fragment data events.
        viewModel?.dataCleared?.observe(this) { model ->
            showFragment(this, model)
        }

        // Observe toast/messages.
        viewModel?.errorLiveData?.observe(this) { event ->
            showSnackBarMessage(this, event)
        }

        // Observe amount updates.
        viewModel?.amountLiveData?.observe(this) { amount ->
            setAmountText(this, amount)
        }
        viewModel?.merchantNameLiveData?.observe(this) { title ->
            setSubtitleText(this, title)
        }
        viewModel?.merchantLogoLiveData?.observe(this) { logoDetails ->
            showMerchantLogo(this, logoDetails)
        }
        viewModel?.bottomSheetLayoutLiveData?.observe(this) { pair ->
            showBottomSheetWithManager(this, pair)
        }
        viewModel?.sheetVisibility?.observe(this) { pair ->
            showBottomSheetWithFlag(this, pair)
        }
        viewModel?.bankBottomSheetLiveData?.observe(this) { pair ->
            showL1BottomSheet(this, pair)
        }
        viewModel?.offerChanged?.observe(this) { event ->
            setStatusVisibility(this, event)
        }
        // This LiveData and loaderLiveData drive the same activity dialog. This one creates it
        // cancelable and the other not.
        viewModel?.progressDialogVisible?.observe(this) { visible ->
            handleProgressDialog(this, visible)
        }
        viewModel?.loading?.observe(this) { event ->
            handleProgressEvent(this, event)
        }
        viewModel?.loaderLiveData?.observe(this) { visible ->
            handleProgressFlag(this, visible)
        }
        viewModel?.errorData?.observe(this) { error ->
            handleError(this, error)
        }
        viewModel?.offerInfoLiveData?.observe(this) { flag ->
            handleFlowComplete(this, flag)
        }
        viewModel?.loaderVisible?.observe(this) { visible ->
            setBottomViewVisibility(this, visible)
        }
        viewModel?.hideBackButton?.observe(this) { hide ->
            setBackButtonVisibility(this, hide)
        }
        viewModel?.appbarExpanded?.observe(this) { flag ->
            setAppBarExpanded(this, flag)
        }
        viewModel?.paymentLoading?.observe(this) { flag ->
            hideKeyboardOnFlag(this, flag)
        }
        viewModel?.resetFlag?.observe(this) { flag ->
            popBackStackOnFlag(this, flag)
        }
        viewModel?.snackBarLiveData?.observe(this) { model ->
            showSnackBarModel(this, model)
        }
        // Because gvLoading true closes the sheet, every place that sets it true also closes the
        // current sheet.
        viewModel?.gvLoading?.observe(this) { flag ->
            onCloseRequested(this, flag)
        }
        viewModel?.savedCardOptionLiveData?.observe(this) { option ->
            showSavedCard(this, option)
        }
        viewModel?.sodexoCardOptionLiveData?.observe(this) { option ->
            showSodexoCard(this, option)
        }
        viewModel?.showCancelConfirmationLiveData?.observe(this) { flag ->
            setupDialogButtonsOnFlag(this, flag)
        }
        viewModel?.showOrderDetails?.observe(this) { flag ->
            updateOrderSummaryOnFlag(this, flag)
        }
        viewModel?.showOffers?.observe(this) { flag ->
            bindOfferViewsOnFlag(this, flag)
        }
        viewModel?.showSkuDetailsLiveData?.observe(this) { flag ->
            setupOfferBreakupOnFlag(this, flag)
        }
        viewModel?.selectedPaymentOptionLiveData?.observe(this) { paymentOption ->
            showPaymentOption(this, paymentOption)
        }
        viewModel?.cvvInputLength?.observe(this) { cvvLength ->
            setupCvvInput(this, cvvLength)
        }
        // Both the CVV watcher and the CVV-less branch in bindSavedCardOption feed this LiveData.
        viewModel?.payButtonStateLiveData?.observe(this) { isEnabled ->
            updatePayButtonState(this, isEnabled)
        }
        viewModel?.tooltipData?.observe(this) {
            showToolTip(this, it)
        }
        viewModel?.tooltipVisible?.observe(this) { isVisible ->
            toggleTransparentView(this, isVisible)
        }
        viewModel?.dismissTooltip?.observe(this) { dismiss ->
            dismissTooltipOnRequest(dismiss)
        }
        viewModel?.showOfferText?.observe(this) { isVisible ->
            setOfferTextVisibility(this, isVisible)
        }
        viewModel?.offerBannerLiveData?.observe(this) { value ->
            setOfferText(this, value)
        }
        viewModel?.cvvBackgroundRes?.observe(this) { value ->
            ignoreIntValue(this, value)
        }
        viewModel?.siSupportedLiveData?.observe(this) { flag ->
            updateErrorState(this, flag)
        }
        viewModel?.fetchedOfferDetails?.observe(this) { details ->
            setOfferDetails(this, details)
        }
        viewModel?.screenNameLiveData?.observe(this) { name ->
            setAnalyticsScreenName(this, name)
        }
        viewModel?.checkoutLoadedLiveData?.observe(this) { enable ->
            applyTheme(this, enable)
        }
        viewModel?.showGlobalVaultLoginLiveData?.observe(this) { enable ->
            showProgress(this, enable)
        }
        viewModel?.otpScreenVisibleLiveData?.observe(this) { gvActive ->
            onOtpVisibilityChanged(this, gvActive)
        }
        viewModel?.resendOtpTimerLiveData?.observe(this) { seconds ->
            updateOtpTimer(this, seconds)
        }
        viewModel?.otpMessageLiveData?.observe(this) { message ->
            setMessageText(this, message)
        }
        viewModel?.otpTimerLiveData?.observe(this) { count ->
            updateProgress(this, count)
        }
        // Any value, including false, triggers the quick-option refetch in onOtpAuthenticated.
        viewModel?.quickPayEnabledLiveData?.observe(this) { isAuthenticated ->
            onOtpAuthenticated(this, isAuthenticated)
        }
        viewModel?.otpErrorLiveData?.observe(this) { message ->
            showErrorMessage(this, message)
        }
        viewModel?.otpSuccessLiveData?.observe(this) { visible ->
            updateOfferTextVisibility(this, visible)
        }
        viewModel?.showGlobalVaultLogoutLiveData?.observe(this) { showVault ->
            focusInputOnTrue(this, showVault)
        }
        viewModel?.errorText?.observe(this) { text ->
            showBanner(this, text)
        }
        // Every change of the change-offer flag recomputes the amounts shown in the header.
        viewModel?.showChangeOfferLiveData?.observe(this) { show ->
            updatePaymentAmounts(this, show)
        }
        viewModel?.selectedOptionLiveData?.observe(this) { response ->
            setSelectedPaymentOption(this, response)
        }
        viewModel?.isPhoneNumberValid?.observe(this) { enabled ->
            setConfirmButtonEnabled(this, enabled)
        }
        viewModel?.parsedOtpLiveData?.observe(this) { number ->
            setOtpText(this, number)
        }
        // The wallet (OLW) steps are sheets that the view model hands over to be shown; each
        // replaces the sheet shown before it (e.g. the "Please wait..." loader).
        viewModel?.screen?.observe(this) { sheet ->
            (supportFragmentManager.findFragmentByTag("bottomSheetFragment") as? BottomSheetDialogFragment)?.dismiss()
            (sheet as? BottomSheetDialogFragment)?.show(supportFragmentManager, "bottomSheetFragment")
        }
    }

    // Sets the system status bar color on Lollipop and later
    fun applyStatusBarColor(backgroundColor: Int) {
        // Adds and clears the same flags as onCreate. applyTheme calls this with the configured or
        // fallback dark color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                statusBarColor = backgroundColor
            }
        }
    }

    fun dismissBottomSheet() {
        // The payment state resets before the dismiss. bottomSheetVisible is cleared here at once,
        // so showBottomSheetWithFlag can open a new sheet without waiting for bottomSheetDetach.
        viewModel?.resetPaymentState()
        bottomSheet?.dismiss()
        bottomSheetVisible = false
    }

    // Handles back navigation, managing the fragment stack and finishing when nothing is left
    fun navigateBack() {
        // A step supplied by the api layer (shown by showFragment with a BackPressHandler) takes
        // its own back press: it goes to apiLayer.onBackPressed.
        if (fragmentStack.isNotEmpty() && fragmentStack.peek().handleBackPress != null) {
            fragmentStack.peek().handleBackPress?.onBackPressed()
            return
        }
        // A fragment tagged "ReplacedFragment" is removed, and fragmentStack popped, before the
        // back stack is checked.
        val fragment = supportFragmentManager.findFragmentByTag("ReplacedFragment")

        fragment?.let {
            fragmentStack.pop()
            supportFragmentManager
                .beginTransaction()
                .remove(it)
                .commit()
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            // The name of the last entry is the tag that showFragment passed to addToBackStack.
            val tag: String? = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name
            // The view model gets the entry count, that tag and the stack, and decides the next
            // step. With no entries left, the activity finishes instead.
            viewModel?.handleBackNavigation(supportFragmentManager.backStackEntryCount, tag, fragmentStack)
            // The back-click analytics event is logged only while more than one entry remains.
            // analyticsScreenName must already be set here, because !! throws if it is null.
            if (supportFragmentManager.backStackEntryCount > 1) {
                AnalyticsUtils.logBackButtonClickEvent(
                    applicationContext,
                    "Checkout Back Button",
                    analyticsScreenName!!,
                    false
                )
            }
        } else {
            finish()
        }
    }

    fun copyPaymentOption(cardBinOption: PaymentOption, responseCardBin: PaymentOption,) {
        // Only these five fields move to the new UPI or wallet instance. Its other fields keep
        // their defaults.
        cardBinOption.bankName = responseCardBin.bankName
        cardBinOption.isBankDown = responseCardBin.isBankDown
        cardBinOption.drawable = responseCardBin.drawable
        cardBinOption.otherParams = responseCardBin.otherParams
        cardBinOption.paymentType = responseCardBin.paymentType
    }

    fun setupDialogButtons(dialogView: View?) {
        val noButton = dialogView?.findViewById<Button>(R.id.btnNo)
        // "No" takes the primary background and base text color, and its tap goes to
        // onBackButtonClicked, which closes the sheet through gvLoading. "Yes" cancels the
        // payment.
        ViewUtils.updateBackgroundColor(this, noButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        ViewUtils.updateButtonTextColor(noButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        noButton?.setOnClickListener { onBackButtonClicked(this, it) }

        dialogView?.findViewById<TextView>(R.id.tvYes)?.setOnClickListener { onNavigateBackClicked(this, it) }
    }

    private fun updateHeaderAlpha(positionOffset: Float) {
        // Offsets from 0.15 to 1 fade the amount to (1 - offset) × 0.35; for example, 0.5 gives
        // 0.175 and 1 gives 0. The logo side is merchantLogoHeight × (1 - offset); for example,
        // 120 px at 0.4 gives 72. Sizes are written only below 1. An offset of exactly 0.15 takes
        // this branch.
        if (positionOffset >= 0.15f && positionOffset <= 1.0f) {
            amountText?.let {
                if (it.visibility != View.VISIBLE) {
                    it.visibility = View.VISIBLE
                }
                it.alpha = (1 - positionOffset) * 0.35f
            }
            headerIcon?.let {
                val logoSize = merchantLogoHeight - merchantLogoHeight * positionOffset
                it.requestLayout()
                if (positionOffset < 1) {
                    val layoutParams = it.layoutParams
                    // roundToInt rounds to the nearest pixel; for example, 71.6 gives 72.
                    layoutParams.height = logoSize.roundToInt()
                    layoutParams.width = logoSize.roundToInt()
                }
            }
        } else if (positionOffset >= 0.0f && positionOffset <= 0.15f) {
            amountText?.alpha = 1.0f
            headerIcon?.let {
                it.alpha = 1.0f
                // Only an offset of exactly 0 restores the full logo size. Offsets between 0 and
                // 0.15 keep the size last written above.
                if (positionOffset == 0.0f) {
                    val layoutParams = it.layoutParams
                    if (layoutParams.height != merchantLogoHeight.toInt()) {
                        layoutParams.height = merchantLogoHeight.toInt()
                        layoutParams.width = merchantLogoHeight.toInt()
                        it.layoutParams = layoutParams
                    }

                }

            }
        }
    }

    /**
     * The order-details sheet starts with the payment amount as subtotal and the convenience fee
     * and GST rows. It then overlays a valid selected offer, then EMI offer info, or otherwise
     * interest alone, followed by SI details and the cart list. A later section can overwrite the
     * labels and values set by an earlier one.
     */
    fun updateOrderSummary(view: View?) {
        // order summary
        view?.findViewById<TextView>(R.id.tvTxn)?.let {
            it.text = String.format(
                getString(R.string.payu_txn_id_s),
                SdkUiInitializer.apiLayer?.payUPaymentParams?.transactionId
            )
        }
        val tvSubTotal = view?.findViewById<TextView>(R.id.tvSubtotalAmount)
        val tvSubTotalValue = view?.findViewById<TextView>(R.id.tvSubtotalAmountValue)
        val tvNoConvenienceFeeValue = view?.findViewById<TextView>(R.id.tvConvenienceFeeValue)
        val tvNoConvenienceFeeGstValue = view?.findViewById<TextView>(R.id.tvGSTValue)
        val tvNoConvenienceFeeGst = view?.findViewById<Group>(R.id.tvGstView)
        val tvNoConvenienceFeeView = view?.findViewById<Group>(R.id.tvConvenienceFeeView)
        val tvInstantOfferDiscountValue = view?.findViewById<TextView>(R.id.tvOfferDiscountValue)
        val tvOfferCashBackValue = view?.findViewById<TextView>(R.id.tvOfferCashBackValue)
        val lvOfferCashBackView = view?.findViewById<ConstraintLayout>(R.id.lvOfferCashBackView)
        val lvTotalAmountView = view?.findViewById<Group>(R.id.lvTotalamtView)
        val tvTotalAmtValue = view?.findViewById<TextView>(R.id.tvTotalAmtValue)
        val tvTotalAmt = view?.findViewById<TextView>(R.id.tvTotalAmt)
        val lvInterestChargedView = view?.findViewById<Group>(R.id.lvInterestView)
        val tvInterestChargedValue = view?.findViewById<TextView>(R.id.tvInterestChargedValue)
        val lvNoCostEmiDiscountView = view?.findViewById<Group>(R.id.lvNoCostDiscountView)
        val tvNoCostInstantDiscountValue = view?.findViewById<TextView>(R.id.tvNoCostDiscountValue)
        val lvNoCostOfferCashBackView = view?.findViewById<Group>(R.id.lvNoCostCashBackView)
        val tvNoCostOfferCashBackValue = view?.findViewById<TextView>(R.id.tvNoCostCashBackValue)
        val lvNoCostOfferDiscountView = view?.findViewById<ConstraintLayout>(R.id.lvOfferDiscountView)
        // The amount text is parsed and shown with two decimals; for example, "1000" becomes
        // 1000.00.
        tvSubTotalValue?.text =
            getString(
                R.string.payu_amount_with_rupee_symbol,
                "%.2f".format(SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull())
            )

        // The fee row hides only when baseAmount is null or exactly "0.0".
        if (viewModel?.baseAmount != "0.0" && viewModel?.baseAmount != null) {
            tvNoConvenienceFeeValue?.text =
                getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format(viewModel?.baseAmount?.toDouble())
                )
        } else {
            tvNoConvenienceFeeView?.visibility = View.GONE
        }

        // The GST percentage is appended; for example, gstAmount "18.0" and gstText "18" give
        // 18.00(18%).
        if (viewModel?.gstAmount != "0.0" && viewModel?.gstAmount != null) {
            tvNoConvenienceFeeGstValue?.text =
                getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format(viewModel?.gstAmount?.toDouble())
                            + "(${viewModel?.gstText}%)"
                )
        } else {
            tvNoConvenienceFeeGst?.visibility = View.GONE
        }

        lvTotalAmountView?.visibility = View.GONE

        // A valid selected offer resets the breakdown rows and shows the total as amount minus
        // instant discount plus interest; for example, 1000 - 100 + 25 gives 925.00. The instant
        // and cashback rows appear only for nonzero values, and interest relabels the subtotal as
        // payable now.
        if (InternalConfig.selectedOfferInfo != null && InternalConfig.selectedOfferInfo?.isValid == true) {
            lvNoCostOfferDiscountView?.visibility = View.GONE
            lvOfferCashBackView?.visibility = View.GONE
            lvInterestChargedView?.visibility = View.GONE
            lvNoCostEmiDiscountView?.visibility = View.GONE
            lvNoCostOfferCashBackView?.visibility = View.GONE
            lvTotalAmountView?.visibility = View.VISIBLE
            tvTotalAmt?.text = getString(R.string.payu_total_amount)
            tvSubTotalValue?.text =
                getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format((SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()))
                )
            tvTotalAmtValue?.text =
                getString(
                    R.string.payu_amount_with_rupee_symbol, "%.2f".format(
                        SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()
                            ?.minus((InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0))
                            ?.plus((InternalConfig.interestCharged ?: 0.0))
                    )
                )

            val instantDiscount = InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
            val cashbackDiscount = InternalConfig.selectedOfferInfo?.totalCashbackDiscount ?: 0.0

            if (instantDiscount != 0.0) {
                lvTotalAmountView?.visibility = View.VISIBLE
                lvNoCostOfferDiscountView?.visibility = View.VISIBLE
                tvInstantOfferDiscountValue?.text = getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format(InternalConfig.selectedOfferInfo?.totalInstantDiscount)
                )
            }

            if (cashbackDiscount != 0.0) {
                lvTotalAmountView?.visibility = View.VISIBLE
                lvOfferCashBackView?.visibility = View.VISIBLE
                tvOfferCashBackValue?.text = getString(
                    R.string.payu_amount_with_rupee_symbol,
                    "%.2f".format(InternalConfig.selectedOfferInfo?.totalCashbackDiscount)
                )
            }

            if (InternalConfig.interestCharged != null && InternalConfig.interestCharged != 0.0) {
                lvInterestChargedView?.visibility = View.VISIBLE
                tvInterestChargedValue?.text = getString(
                    R.string.payu_amount_with_plus_rupee_symbol,
                    "%.2f".format(InternalConfig.interestCharged)
                )
                tvSubTotal?.text = getString(R.string.payu_payable_now)
            }
        }

        // EMI offer info redraws the breakdown from the summed no-cost and offer discounts. The
        // subtotal is the amount minus the total instant discount; for example, 100 + 50 from 1000
        // gives 850.00. The total is the bank's totalPayableAmount.
        if (InternalConfig.emiOfferInfo != null) {
            lvNoCostOfferDiscountView?.visibility = View.GONE
            lvOfferCashBackView?.visibility = View.GONE
            lvInterestChargedView?.visibility = View.GONE
            lvNoCostEmiDiscountView?.visibility = View.GONE
            lvNoCostOfferCashBackView?.visibility = View.GONE

            val offerDiscount: NceDiscount? = InternalConfig.emiOfferInfo?.offerDiscount
            val nceDiscount: NceDiscount? = InternalConfig.emiOfferInfo?.nceDiscount

            val totalInstantDiscount =
                (nceDiscount?.instant ?: 0.0) + (offerDiscount?.instant ?: 0.0)
            val totalCashbackDiscount =
                (nceDiscount?.cashback ?: 0.0) + (offerDiscount?.cashback ?: 0.0)

            tvSubTotal?.text = getString(R.string.payu_payable_now)
            tvSubTotalValue?.text = getString(
                R.string.payu_amount_with_rupee_symbol,
                "%.2f".format(
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(totalInstantDiscount)
                )
            )
            tvTotalAmt?.text = getString(R.string.payu_total_payable_cost_to_bank)
            tvTotalAmtValue?.text = getString(
                R.string.payu_amount_with_rupee_symbol, "%.2f".format(
                    InternalConfig.emiOfferInfo?.totalPayableAmount
                )
            )

            // Zero parts are set to null, so the let blocks below skip their rows. The totals were
            // summed above, before this, and the nulls are written into the shared emiOfferInfo
            // objects.
            if (nceDiscount?.instant == 0.0) {
                nceDiscount.instant = null
            }
            if (nceDiscount?.cashback == 0.0) {
                nceDiscount.cashback = null
            }
            if (offerDiscount?.instant == 0.0) {
                offerDiscount.instant = null
            }
            if (offerDiscount?.cashback == 0.0) {
                offerDiscount.cashback = null
            }

            // A zero total hides the total and interest rows. A null total is not equal to 0.0, so
            // it keeps the total row visible.
            if (InternalConfig.emiOfferInfo?.totalPayableAmount != 0.0) {
                lvTotalAmountView?.visibility = View.VISIBLE
            } else {
                lvTotalAmountView?.visibility = View.GONE
                lvInterestChargedView?.visibility = View.GONE
            }

            if (totalInstantDiscount != 0.0) {
                // Each row shows only when its own part is non-null. For example, no-cost instant
                // 100 with offer instant 0 shows only the no-cost discount row.
                offerDiscount?.instant?.let {
                    lvNoCostOfferDiscountView?.visibility = View.VISIBLE
                    tvInstantOfferDiscountValue?.text =
                        getString(
                            R.string.payu_amount_with_minus_rupee_symbol,
                            "%.2f".format(it)
                        )
                }
                nceDiscount?.instant?.let {
                    tvNoCostInstantDiscountValue?.text =
                        getString(
                            R.string.payu_amount_with_minus_rupee_symbol,
                            "%.2f".format(nceDiscount.instant)
                        )
                    lvNoCostEmiDiscountView?.visibility = View.VISIBLE
                }
            }

            if (totalCashbackDiscount != 0.0) {
                offerDiscount?.cashback?.let {
                    lvOfferCashBackView?.visibility = View.VISIBLE
                    tvOfferCashBackValue?.text =
                        getString(
                            R.string.payu_amount_with_minus_rupee_symbol,
                            "%.2f".format(it)
                        )
                }
                nceDiscount?.cashback?.let {
                    lvNoCostOfferCashBackView?.visibility = View.VISIBLE
                    tvNoCostOfferCashBackValue?.text =
                        getString(
                            R.string.payu_amount_with_minus_rupee_symbol,
                            "%.2f".format(nceDiscount.cashback)
                        )
                }
            }

            // The raw Double is compared, as in the offer block above, so interest under 1, such
            // as 0.5, still shows the row.
            if (InternalConfig.interestCharged != 0.0 && InternalConfig.interestCharged != null) {
                lvInterestChargedView?.visibility = View.VISIBLE
                tvInterestChargedValue?.text = getString(
                    R.string.payu_amount_with_plus_rupee_symbol,
                    "%.2f".format(InternalConfig.interestCharged)
                )
                lvTotalAmountView?.visibility = View.VISIBLE
            }
        } else {
            // Without EMI offer info, nonzero interest relabels the subtotal and sets the total to
            // amount plus interest; for example, 1000 + 25 gives 1025.00. This replaces any total
            // written by the selected-offer block.
            if (InternalConfig.interestCharged != 0.0 && InternalConfig.interestCharged != null) {
                lvInterestChargedView?.visibility = View.VISIBLE
                tvSubTotal?.text = getString(R.string.payu_payable_now)
                tvInterestChargedValue?.text = getString(
                    R.string.payu_amount_with_plus_rupee_symbol,
                    "%.2f".format(InternalConfig.interestCharged)
                )
                lvTotalAmountView?.visibility = View.VISIBLE
                tvTotalAmt?.text = getString(R.string.payu_total_payable_cost_to_bank)
                tvTotalAmtValue?.text = getString(
                    R.string.payu_amount_with_rupee_symbol, "%.2f".format(
                        SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                            ?.plus((InternalConfig.interestCharged ?: 0.0))
                    )
                )
            }
        }

        val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams

        // The SI rows appear only with SI params. The billing amount is shown as given, and both
        // dates are reformatted to the dd_MM_yyyy pattern.
        if (payUSIParams != null) {
            view?.findViewById<Group>(R.id.llSiOrderDetails)?.visibility = View.VISIBLE

            val tvAmountValue = view?.findViewById<TextView>(R.id.tv_amount_value)
            val tvStartDateValue = view?.findViewById<TextView>(R.id.tv_start_date_value)
            val tvEndDateValue = view?.findViewById<TextView>(R.id.tv_end_date_value)

            tvAmountValue?.text = getString(
                R.string.payu_amount_with_rupee_symbol,
                payUSIParams.billingAmount
            )

            tvStartDateValue?.text =
                Utils.formatDate(payUSIParams.paymentStartDate, newFormat = Utils.DATE_FORMAT_dd_MM_yyyy)

            tvEndDateValue?.text =
                Utils.formatDate(payUSIParams.paymentEndDate, newFormat = Utils.DATE_FORMAT_dd_MM_yyyy)
        }

        val savedCardTextView = view?.findViewById<TextView>(R.id.tvSavedCardTxt)
        val recyclerView = view?.findViewById<RecyclerView>(R.id.rcvCardDetails)

        // The cart list and its heading show only when orderDetailsList has entries. An empty or
        // null list hides both.
        if (orderDetailsList.isNullOrEmpty().not()) {
            recyclerView?.visibility = View.VISIBLE
            savedCardTextView?.visibility = View.VISIBLE
            recyclerView?.layoutManager = LinearLayoutManager(this)
            val adapter = OrderDetailsListAdapter(orderDetailsList!!)
            recyclerView?.adapter = adapter
        } else {
            recyclerView?.visibility = View.GONE
            savedCardTextView?.visibility = View.GONE
        }

        view?.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener {
            onCloseClicked(this, it)
        }

    }

    internal fun bindOfferViews(v: View?) {
        // The close icon and the payment option icon both just dismiss the sheet, and a toolbar
        // tap only takes focus.
        v?.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener {
            onCancelClicked(this, it)
        }
        v?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.setOnClickListener {
            onDismissClicked(this, it)
        }
        v?.findViewById<ConstraintLayout>(R.id.rlOfferToolbar)?.let { offerToolbar ->
            offerToolbar.setOnClickListener {
                requestLayoutFocus(offerToolbar, it)
            }
        }
        val tvPayuOffer = v?.findViewById<TextView>(R.id.tvPaymentOffer)
        val tvSkuOffer = v?.findViewById<TextView>(R.id.tvSkuOffer)
        // Tabs appear only when both offer lists are non-empty, starting on payment offers.
        // Otherwise the tab row is hidden and the payment list is shown when it is non-empty, or
        // else the SKU list. showOffersFragment does nothing for a null list.
        if (!offerDetails?.payuOfferArrayList.isNullOrEmpty() && !offerDetails?.payuSkuOfferList.isNullOrEmpty()) {
            v?.findViewById<ConstraintLayout>(R.id.llOffersTab)?.visibility = View.VISIBLE
            showOffersFragment(offerDetails?.payuOfferArrayList, tvPayuOffer, tvSkuOffer)
            tvPayuOffer?.setOnClickListener {
                // Each handler passes the clicked tab first, so showOffersFragment paints that tab
                // with the primary background.
                onPayuOfferTabClicked(this, v!!, tvPayuOffer, tvSkuOffer, it)
            }
            tvSkuOffer?.setOnClickListener {
                onSkuOfferTabClicked(this, v!!, tvSkuOffer, tvPayuOffer, it)
            }

        } else {
            if (!offerDetails?.payuOfferArrayList.isNullOrEmpty()) {
                v?.findViewById<ConstraintLayout>(R.id.llOffersTab)?.visibility = View.GONE
                showOffersFragment(offerDetails?.payuOfferArrayList, tvPayuOffer, tvSkuOffer)
            } else {
                v?.findViewById<ConstraintLayout>(R.id.llOffersTab)?.visibility = View.GONE
                showOffersFragment(offerDetails?.payuSkuOfferList, tvPayuOffer, tvSkuOffer)
            }
        }
    }

    fun bindPaymentOption(paymentOption: PaymentOption, mDialogView: View?) {
        val payBySectionImageParams = ImageParam(paymentOption, false, R.drawable.payu_credit_debit_cards)
        // The bank logo arrives through the listener, which holds this sheet's view. The button
        // shows "pay by" with the bank name.
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(payBySectionImageParams, BankLogoImageListener(mDialogView))

        val paymentOptionButton = mDialogView?.findViewById<Button>(R.id.btnPayBy)
        offerText = mDialogView?.findViewById(R.id.tvOfferView)
        ViewUtils.updateBackgroundColor(
            this,
            paymentOptionButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        
        ViewUtils.updateButtonTextColor(paymentOptionButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        paymentOptionButton?.text = getString(R.string.payu_pay_by, paymentOption.bankName)
        // The "pg" and "bankCode" values are read from otherParams, which is cast to a HashMap.
        val pgData = Utils.getValueFromPaymentOption(
            "pg", paymentOption.otherParams as HashMap<String, Any?>
        ) as String?
        val bankCode = Utils.getValueFromPaymentOption(
            "bankCode", paymentOption.otherParams as HashMap<String, Any?>
        ) as String?
        if (bankCode != "TEZ") {
            // Applies the offer for this bank's category after a short delay
            val bankType = Utils.getCategoryForOffer(pgData)
            // Except for bank code "TEZ", the offer category derived from pg is applied with
            // fetchConvenienceFee on the main looper 300 ms later.
            val handler = Handler()
            handler.postDelayed({ applyCouponCode(this, bankType, bankCode) }, 300L)
        }
        // The button tap goes through onPaymentOptionClicked, with its one-second repeat guard and
        // internet check.
        paymentOptionButton?.setOnClickListener {
            onPaymentOptionClicked(this, paymentOption, it)
        }
    }

    fun bindSavedCardOption(savedCardOption: SavedCardOption, mDialogView: View?) {
        // Card BIN info is requested only when SI params are present, a view model exists and the
        // saved card has a BIN number.
        SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.takeIf { it != null }?.let {
            // The BIN info result goes to the view model, where siSupportedLiveData later drives
            // updateErrorState.
            viewModel?.let { vm ->
                savedCardOption.cardBinInfo?.binNumber?.let { SdkUiInitializer.apiLayer?.getCardBinInfo(it, vm) }
            }
        }

        // Every view field below is rebound to this sheet, replacing views from any earlier sheet.
        // The error and consent texts start hidden until updateErrorState shows them.
        cardErrorText = mDialogView?.findViewById(R.id.tv_card_error)
        consentText = mDialogView?.findViewById(R.id.tv_consent_text)
        cardErrorText?.visibility = View.GONE
        consentText?.visibility = View.GONE
        val tvBankName = mDialogView?.findViewById<TextView>(R.id.tvBankName)
        // The bank name comes from the view model's selected option, not from the card passed in.
        tvBankName?.text = viewModel?.selectedPaymentOption?.bankName
        val tvPaymentOption = mDialogView?.findViewById<TextView>(R.id.tvPaymentOption)
        tvPaymentOption?.text = savedCardOption.cardBinInfo?.cardType?.typeName
        val tvPaymentOptionDetail = mDialogView?.findViewById<TextView>(R.id.tvPaymentOptionDetail)
        tvPaymentOptionDetail?.text =
            Utils.getFormattedString(
                savedCardOption.cardNumber,
                savedCardOption.cardBinInfo?.cardScheme
            )
        val cardImageParam = ImageParam(savedCardOption, true, R.drawable.payu_credit_debit_cards)
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(cardImageParam, PaymentOptionImageListener(mDialogView))
        payButton = mDialogView?.findViewById(R.id.btnPay)
        ViewUtils.updateBackgroundColor(
            this,
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        bottomLayout = mDialogView?.findViewById(R.id.rlSavedCardBottomSheet)
        cvvEditText = mDialogView?.findViewById(R.id.etCvv)
        offerIcon = mDialogView?.findViewById(R.id.ivOffer)
        offerDescriptionText = mDialogView?.findViewById(R.id.tvOfferText)
        offerTextLayout = mDialogView?.findViewById(R.id.llOfferText)

        viewModel?.let {
            // The offer text shows only when an offer is selected and the card's issuing bank,
            // scheme and type qualify. A null BIN info or issuing bank skips the check.
            if (Utils.isOfferSelected() &&
                (savedCardOption.cardBinInfo != null && savedCardOption.cardBinInfo?.issuingBank != null &&
                        Utils.isOfferAvailableForCards(
                            savedCardOption.cardBinInfo?.issuingBank!!, "${savedCardOption.cardBinInfo?.cardScheme}",
                            savedCardOption.cardBinInfo?.cardType
                        ))
            ) {
                it.showOfferText.value = true
            }

            // For schemes that need a CVV, cvvInputLength receives the scheme's CVV input
            // length. CVV-less schemes set gvEnabled instead.
            if (!Utils.isCvvLessCard(savedCardOption.cardBinInfo?.cardScheme)) {
                // The length reaches setupCvvInput through its observer, which caps the field and
                // enables pay at that exact length. CVV-less cards instead set
                // payButtonStateLiveData true, which enables pay while cardErrorText is GONE.
                it.cvvInputLength.value = Utils.getCvvInputLength(savedCardOption.cardBinInfo?.cardScheme)
            } else {
                it.payButtonStateLiveData.value = true
            }
        }

        payButton?.setOnClickListener {
            payWithSavedCard(savedCardOption, it)
        }
        arrowImage = mDialogView?.findViewById(R.id.ivToolTipCvv)
        arrowImage?.setOnClickListener {
            showCvvTooltip(savedCardOption, it)
        }
        bottomSheetView = mDialogView?.findViewById(R.id.transparentView)
        bottomSheetView?.setOnClickListener(this)
        // Cleared so getInflatedView does not bind the same restored card into a later sheet.
        this.savedCardOption = null
        // The CVV field reports focus to onFocusChange, which sets the highlighted background
        // resource.
        cvvEditText?.onFocusChangeListener = this
    }

    fun bindSodexoCardOption(sodexoCardOption: SodexoCardOption, mDialogView: View?) {
        mDialogView?.findViewById<TextView>(R.id.tvBankName)?.text = viewModel?.selectedPaymentOption?.bankName
        // Food cards always show the fixed "FOOD CARD" label, and the card balance text is shown
        // as given.
        mDialogView?.findViewById<TextView>(R.id.tvPaymentOption)?.text = "FOOD CARD"
        mDialogView?.findViewById<TextView>(R.id.tvPaymentOptionDetail)?.text =
            Utils.getFormattedString(
                sodexoCardOption.cardNumber,
                sodexoCardOption.cardBinInfo?.cardScheme
            )
        mDialogView?.findViewById<TextView>(R.id.tvAmount)?.text = sodexoCardOption.balance

        val cardImageParam = ImageParam(sodexoCardOption, true, R.drawable.payu_credit_debit_cards)
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(cardImageParam, PaymentIconImageListener(mDialogView))
        payButton = mDialogView?.findViewById(R.id.btnPay)
        ViewUtils.updateBackgroundColor(
            this,
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        bottomLayout = mDialogView?.findViewById(R.id.rlSavedCardBottomSheet)
        // No CVV is needed, so the pay button works as soon as the sheet is bound.
        payButton?.setOnClickListener {
            payWithSodexoCard(sodexoCardOption, it)
        }
        bottomSheetView = mDialogView?.findViewById(R.id.transparentView)
        bottomSheetView?.setOnClickListener(this)
        // Cleared here too, so a pending restored card is not bound after a food card sheet.
        savedCardOption = null
    }

    fun setupPhoneVerificationView(rootView: View?) {
        otpErrorText = rootView?.findViewById(R.id.tvOTPErrorTextGv)
        inputField = rootView?.findViewById(R.id.etPhoneNumberGv)
        confirmButton = rootView?.findViewById(R.id.btnVerifyGv)
        otpInfoText = rootView?.findViewById(R.id.tvOTPInfoGv)
        checkIcon = rootView?.findViewById(R.id.iv_phonecodeiconGv)

        // The field is prefilled with the current number and validated at once, so
        // isPhoneNumberValid sets the confirm button state before any typing.
        inputField?.text = Editable.Factory.getInstance().newEditable(phoneNumber)
        viewModel?.validatePhone(phoneNumber)

        inputField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Each change hides the error, updates phoneNumber and revalidates. The check icon
            // shows only for non-empty text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                otpErrorText?.visibility = View.GONE
                phoneNumber = s.toString()
                if (phoneNumber.isNotEmpty()) {
                    checkIcon?.visibility = View.VISIBLE
                } else {
                    checkIcon?.visibility = View.GONE
                }
                viewModel?.validatePhone(s)
            }
        })

        ViewUtils.updateTextColor(this, confirmButton,
            SdkUiInitializer.apiLayer?.config?.baseTextColor,
            R.color.one_payu_baseTextColor)
        ViewUtils.updateBackgroundColor(this, confirmButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary)
        confirmButton?.setOnClickListener { submitPhoneNumber(it) }

        val skipText = rootView?.findViewById<TextView>(R.id.tvSkipGv)
        skipText?.setOnClickListener { skipOtpAuthentication(it) }
        // This is the same view as checkIcon, so the visible icon acts as the clear button.
        val clearIcon = rootView?.findViewById<ImageView>(R.id.iv_phonecodeiconGv)
        clearIcon?.setOnClickListener { clearPhoneNumber(it) }
    }

    fun setupAccountOptions(rootView: View?) {
        rootView?.findViewById<ConstraintLayout>(R.id.rlChangePhoneNumber)?.setOnClickListener {
            // Change number goes back to the vault sheet, logout clears the stored token, and
            // manage options shows the cards.
            confirmOtpCancel(it)
        }
        rootView?.findViewById<ConstraintLayout>(R.id.rlLogout)?.setOnClickListener {
            removeSavedUserToken(it)
        }
        rootView?.findViewById<ConstraintLayout>(R.id.rlManagePaymentOption)
            ?.setOnClickListener { requestCancel(it) }
    }

    fun setupOtpView(rootView: View?, isGlobalVault: Boolean) {
        val globalVaultOtpView =
            rootView?.findViewById<ConstraintLayout>(R.id.llGlobalVaultOTPVerification)
        val phoneNumberView =
            rootView?.findViewById<ConstraintLayout>(R.id.llGlobalVaultPhoneNumberVerification)

        // These fields are rebound to this sheet's views. updateOtpTimer, setupOtpInput, resendOtp
        // and showErrorMessage use them afterwards.
        resendOtpErrorText = rootView?.findViewById(R.id.tvResendOTPErrorGv)
        verifyOtpErrorText = rootView?.findViewById(R.id.tvVerifyOTPErrorGv)
        otpProgressBar = rootView?.findViewById<ProgressBar>(R.id.pbOtpReadGv)
        footerText = rootView?.findViewById(R.id.tvResendOtpGv)
        otpEditText = rootView?.findViewById(R.id.etOtpGv)
        submittingLayout = rootView?.findViewById(R.id.rlSubmitting_btnGv)
        verifyButtonsGroup = rootView?.findViewById(R.id.llVerifyBtnsGv)
        progressBar = rootView?.findViewById(R.id.pbSubmittingGv)
        otpLimitErrorText = rootView?.findViewById(R.id.tvOTPVerificationLimitError)

        // Show either the OTP entry or the phone number entry
        if (isGlobalVault) {
            globalVaultOtpView?.visibility = View.VISIBLE
            phoneNumberView?.visibility = View.GONE
        } else {
            globalVaultOtpView?.visibility = View.GONE
            phoneNumberView?.visibility = View.VISIBLE
            // The phone entry view resets the submit state, so the verify buttons show instead of
            // the submitting group.
            submittingLayout?.visibility = View.GONE
            verifyButtonsGroup?.visibility = View.VISIBLE
        }
        resendOtpErrorText?.text = ""
        verifyOtpErrorText?.text = ""

        rootView?.findViewById<TextView>(R.id.tvCancelGv)?.setOnClickListener {
            dismissView(it)
        }

        val verifyButton = rootView?.findViewById<TextView>(R.id.btnVerifyOTPGv)
        ViewUtils.updateTextColor(
            this, verifyButton,
            SdkUiInitializer.apiLayer?.config?.baseTextColor,
            R.color.one_payu_baseTextColor
        )
        ViewUtils.updateBackgroundColor(
            this, verifyButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        // Each tap on verify runs setupOtpInput, which submits only a 6-character OTP.
        verifyButton?.setOnClickListener { setupOtpInput(it) }

        rootView?.findViewById<TextView>(R.id.tvResendOtpGv)?.setOnClickListener { resendOtp(it) }
    }

    fun showProgressDialog(isCancel: Boolean) {
        // The dialog is created once and reused. isCancel applies only when a new dialog is
        // created.
        if (progressDialog == null) {
            progressDialog = PayUProgressDialog(this, null, isCancel)
        }
        progressDialog!!.show()
    }

    fun dismissProgressDialog() {
        // Only a dialog that is showing is dismissed and dropped. The next showProgressDialog then
        // creates a new one with its own cancel flag.
        if (progressDialog != null && progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    fun showOffersFragment(
        offers: ArrayList<OfferInfo>?, paymentTab: TextView?,
        skuTab: TextView?
    ) {
        // A null list changes nothing. Otherwise the tab passed as paymentTab takes the primary
        // background and skuTab turns white.
        if (offers != null) {
            ViewUtils.updateBackgroundColor(
                this,
                paymentTab,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            ViewUtils.updateBackgroundColor(this, skuTab, null, R.color.payu_color_ffffff)

            // The offers fragment replaces offersContainer inside the current sheet. With no
            // sheet, nothing is committed.
            val transaction = bottomSheet?.childFragmentManager?.beginTransaction()
            transaction?.replace(
                R.id.offersContainer,
                NetBankingFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList("offersList", offers)
                        // true only when the list handed in is the SKU offers list; payment
                        // offers pass false into the same fragment class.
                        putSerializable("isSkuOffer", offers === offerDetails?.payuSkuOfferList)
                    }
                },
                "BankFragment"
            )?.commit()
        }
    }

    fun setOfferTextColors(view: View, skuColor: Int, paymentColor: Int) {
        // The tabs are found by their fixed ids inside view, whichever tab was clicked.
        view.findViewById<TextView>(R.id.tvSkuOffer)?.setTextColor(
            ContextCompat.getColor(
                applicationContext,
                skuColor
            )
        )
        view.findViewById<TextView>(R.id.tvPaymentOffer)?.setTextColor(
            ContextCompat.getColor(
                applicationContext,
                paymentColor
            )
        )
    }

    fun setupOfferBreakupView(rootView: View?) {
        // Both icons only dismiss the sheet.
        rootView?.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener {
            dismissOtpDialog(it)
        }
        rootView?.findViewById<ImageView>(R.id.ivPaymentOptionIcon)?.setOnClickListener {
            dismissPaymentSheet(it)
        }
        rootView?.findViewById<TextView>(R.id.tvOfferAndDiscounts)?.text =
            applicationContext.getString(R.string.payu_detailed_offer_breakup)

        val costView = rootView?.findViewById<ConstraintLayout>(R.id.rlTotalAmt)
        costView?.visibility = View.VISIBLE

        ViewUtils.updateBackgroundColor(
            this, costView, R.color.payu_color_99DBE9F9.toString(),
            R.color.payu_color_99DBE9F9
        )

        // The total is the amount minus the selected offer's instant discount; for example, 1000 -
        // 100 gives 900, formatted by Utils.getFormattedAmount.
        rootView?.findViewById<TextView>(R.id.tvTotalSkuAmtValue)?.text =
            Utils.getFormattedAmount(
                SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(
                    InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
                ), this
            )

        val skuOffers = arrayListOf<OfferInfo>()
        // Every offer in the selected offer's map is listed in the map's iteration order. A null
        // map leaves the list empty.
        InternalConfig.selectedOfferInfo?.offerMap?.forEach {
            skuOffers.add(it.value)
        }

        val fragmentManager = bottomSheet?.childFragmentManager
        fragmentManager?.beginTransaction()?.let {
            // The breakdown list always goes into skuContainer with isSkuOffer true, inside the
            // current sheet's child fragment manager.
            it.replace(R.id.skuContainer, NetBankingFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList("offersList", skuOffers)
                    putSerializable("isSkuOffer", true)
                }
            }, "BankFragment").commit()
        }
    }
}
