/*
 * Collects card details for a checkout and hands them to a payment view model. onCreate reads the
 * EMI list, payment state and origin from the arguments. onCreateView then picks one of three view
 * model classes, attaches a CardInputFormatter to each EditText and subscribes observer objects to
 * the view model's LiveData. Typing, focus and click callbacks write input into the view model and
 * trigger its validation, and the observers push the resulting state back into the views held in
 * this fragment's fields. Pressing pay hides the keyboard and, when the network is up, submits
 * through the view model's proceedPayment.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.nfc.PayUNFC
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenureAdapter
import com.payu.ui.model.managers.NetworkReceiverManager
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.view.CardInputFormatter
import com.payu.ui.viewmodel.CardDetailsViewModel
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.EmiViewModel
import com.payu.ui.viewmodel.CardInputViewModel
import com.payu.ui.viewmodel.PaymentViewModelFactory

/**
 * AddCardFragment
 *
 * This fragment is responsible for displaying the card addition screen to the user.
 * Users can enter card details such as card number, expiry date, CVV, and name on the card.
 * The fragment handles validations for each input field and handles payments for the entered card details.
 *
 * Responsibilities:
 * - Collect and validate card details.
 * - Handle card details input events like text change, click, focus, etc.
 * - Save card details and process payment.
 * - Show tooltips and error messages based on user interaction.
 */
class AddCardFragment : Fragment(), InputChangeListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener,
        RoundedCornerBottomSheet.OnBottomSheetListener,MonitoringEditText.OnMonitorListener {

    // Constants
    val cardNumberGroupSize = 5
    /**
     * These group sizes and the separator are passed to CardInputFormatter in onCreateView, while
     * the CVV, name, mobile and second card number formatters take a fixed group size of 6.
     */
    val expiryGroupSize = 3
    val expirySeparator = '/' // Separator for expiry date

    // UI Components
    var cardNumberEditText: MonitoringEditText? = null
    var bajajCardNumberEditText: EditText? = null
    var cardNumberLayout: RelativeLayout? = null
    @JvmField
    var cvvLayout: RelativeLayout? = null
    var expiryEditText: EditText? = null
    var nameOnCardEditText: EditText? = null
    @JvmField
    var expiryLayout: RelativeLayout? = null
    var cvvEditText: EditText? = null
    var cvvToolTipIcon: ImageView? = null
    var issuerImage: ImageView? = null
    var expiryToolTipIcon: ImageView? = null
    var offerText: TextView? = null
    @JvmField
    var expiryErrorText: TextView? = null
    @JvmField
    var cvvErrorText: TextView? = null
    var payButton: Button? = null

    // View Model for payment processing
    @JvmField
    var viewModel: EmiViewModel?= null
    /**
     * viewModel above is typed EmiViewModel yet receives CardInputViewModel and
     * CardDetailsViewModel instances in onCreateView, so both are subtypes of it. sharedViewModel
     * is scoped to the host activity rather than to this fragment.
     */
    @JvmField
    var sharedViewModel: CheckoutViewModel2? = null

    // Watchers for text input fields
    var cardNumberWatcher: CardInputFormatter? = null
    var expiryWatcher: CardInputFormatter? = null
    var cvvWatcher: CardInputFormatter? = null
    var nameOnCardWatcher: CardInputFormatter? = null
    var mobileNumberWatcher: CardInputFormatter? = null
    var bajajCardWatcher: CardInputFormatter? = null

    // UI Components related to EMI
    var emiInstallmentLayout: RelativeLayout? = null
    var emiTenuresLayout: RelativeLayout? = null
    var roundedCornerBottomSheet: RoundedCornerBottomSheet? = null
    @JvmField
    var emiList: ArrayList<PaymentOption>? = null

    // Text fields for card number, expiry, CVV, name, etc.
    @JvmField
    var cardNumberLabel: TextView? = null
    @JvmField
    var selectInstallmentText: TextView? = null
    @JvmField
    var emiInterestText: TextView? = null
    var emiTenureAdapter: EmiTenureAdapter? = null
    var consentText: TextView? = null
    /**
     * Starts false, and showNoInternetIfNeeded returns without doing anything until it is set to
     * true.
     */
    var shouldShowNoInternet = false
    @JvmField
    var nameOnCardLayout: LinearLayout? = null
    val focusDelayMillis: Long = 500L // 500ms delay for focus transfer

    // Flags and state
    @JvmField
    var isAnimating = false
    /**
     * Latches to true the first time the save-card switch is turned off and is never cleared in
     * this class, so the "will be saved" snackbar only appears on a re-check after an earlier
     * uncheck.
     */
    var saveCardUnchecked = false
    @JvmField
    var additionalCharge: Double? = 0.0
    var paymentState: PaymentState? = null
    // Where the screen was opened from: "Sodexo" takes a meal card, anything else a credit or
    // debit card.
    var initiatedFrom: String? = null
    val logTag = "AddCardFragment"
    @JvmField
    var mobileNumberLabel: TextView? = null
    var mobileNumberLayout: RelativeLayout? = null
    var cvvExpiryLayout: LinearLayout? = null
    @JvmField
    var mobileNumberErrorText: TextView? = null
    var mobileNumberEditText: EditText? = null
    var mobileNumberProgress: ProgressBar? = null
    @JvmField
    var verifyErrorLayout: RelativeLayout? = null
    @JvmField
    var verifyErrorText: TextView? = null
    var selectEmiInstallmentText: TextView? = null
    @JvmField
    var emiIcon: ImageView? = null
    @JvmField
    var footerEmiNameText: TextView? = null
    var emiFooterLayout: LinearLayout? = null
    @JvmField
    var addNewCardText: TextView? = null
    var saveCardSwitch: SwitchCompat? = null

    // Layout views
    var addCardLayout: LinearLayout? = null  // Main layout container
    var addCardScrollView: NestedScrollView? = null
    var activityScrollView: NestedScrollView? = null
    /**
     * onDestroy removes this from addCardLayout's ViewTreeObserver, so any listener stored here
     * must have been registered on that same observer.
     */
    var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Clicks on this overlay hide the tooltip and raise inputChanged; see onClick.
     */
    var transparentOverlay: View? = null

    companion object {}

    /**
     * onCreate
     *
     * Called when the fragment is first created. Retrieves arguments like EMI list and payment state.
     * @param savedInstanceState State of the fragment or null if it is being created fresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each value is read with a safe cast, so a missing key or a value of another type leaves
        // the field null. With no arguments at all, emiList stays null and onCreateView takes the
        // plain card entry path.
        arguments?.let {
            emiList = it.getParcelableArrayList<PaymentOption>("emiList")
            paymentState = it.get("paymentState") as? PaymentState
            initiatedFrom = it.get("initiated_from") as? String
        }
    }

    /**
     * onCreateView
     *
     * This method is called to create the view hierarchy for the fragment. It inflates the layout and sets up
     * the necessary event listeners, observers, and view models for the fragment.
     *
     * @param inflater The LayoutInflater object used to inflate the layout.
     * @param container The parent view in which the layout will be inflated.
     * @param savedInstanceState A Bundle containing the fragment's previously saved state, if available.
     *
     * @return The inflated view for the fragment.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.add_card_layout, container, false)

        // Initialize UI components
        consentText = view.findViewById(R.id.tv_consent_text)
        cardNumberEditText = view.findViewById(R.id.et_add_card)
        bajajCardNumberEditText = view.findViewById(R.id.et_bajaj_card_no)
        cardNumberLayout = view.findViewById(R.id.rlCardNumber)
        cvvLayout = view.findViewById(R.id.rlCvv)
        expiryEditText = view.findViewById(R.id.etExpiry)
        nameOnCardEditText = view.findViewById(R.id.etNameOnCard)
        expiryLayout = view.findViewById(R.id.rlExpiry)
        saveCardSwitch = view.findViewById(R.id.switchSaveCard)
        cvvEditText = view.findViewById(R.id.etCvv)
        cvvToolTipIcon = view.findViewById(R.id.ivToolTipCvv)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        expiryToolTipIcon = view.findViewById(R.id.ivToolTipExpiry)
        expiryErrorText = view.findViewById(R.id.tvErrorExpiry)
        cvvErrorText = view.findViewById(R.id.tvErrorCvv)
        offerText = view.findViewById(R.id.tvOfferText)
        addNewCardText = view.findViewById(R.id.tvAddNewCard)
        payButton = view.findViewById(R.id.btnPay)
        transparentOverlay=view.findViewById(R.id.transparentView)
        addCardLayout=view.findViewById(R.id.llAddCard)
        addCardScrollView = view.findViewById(R.id.scrollViewAddCard)
        // Looked up in the host activity's view hierarchy, not in this fragment's inflated layout,
        // so it is null if the activity has no view with that id.
        activityScrollView = activity?.findViewById(R.id.scrollViewActivity)
        emiInstallmentLayout = view.findViewById(R.id.rlEmiInstallment)
        emiTenuresLayout = view.findViewById(R.id.rlEmiTenuresLayout)
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        mobileNumberLabel = view.findViewById(R.id.tvMobileNumberLabel)
        mobileNumberLayout = view.findViewById(R.id.rlMobileNumber)
        cvvExpiryLayout = view.findViewById(R.id.llCvvExpiry)
        mobileNumberErrorText = view.findViewById(R.id.tvMobileNumberError)
        mobileNumberEditText = view.findViewById(R.id.etMobileNumber)
        // The phone field is prefilled from the payment params held by the SDK's API layer; a null
        // layer or phone sets empty text.
        mobileNumberEditText?.setText(SdkUiInitializer.getApiLayer()?.payUPaymentParams?.phone)
        selectInstallmentText = view.findViewById(R.id.tvSelectInstallment)
        emiInterestText = view.findViewById(R.id.tvEmiInterest)
        nameOnCardLayout = view.findViewById(R.id.llNameOnCard)
        mobileNumberProgress = view.findViewById(R.id.pbMobileNumber)
        verifyErrorLayout = view.findViewById(R.id.rlVerifyError)
        verifyErrorText = view.findViewById(R.id.tvVerifyError)
        selectEmiInstallmentText = view.findViewById(R.id.tvSelectEmiInstallment)
        emiIcon = view.findViewById(R.id.ivEmiIcon)
        footerEmiNameText = view.findViewById(R.id.tvFooterEmiName)
        emiFooterLayout = view.findViewById(R.id.llEMItFooter)

        // Set listeners
        transparentOverlay?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        expiryToolTipIcon?.setOnClickListener(this)
        cvvToolTipIcon?.setOnClickListener(this)
        cardNumberEditText?.onFocusChangeListener = this
        mobileNumberEditText?.onFocusChangeListener = this
        bajajCardNumberEditText?.onFocusChangeListener = this
        cardNumberEditText?.onMonitorListener = this
        expiryEditText?.onFocusChangeListener = this
        cvvEditText?.onFocusChangeListener = this
        // The switch is checked before its listener is attached, so the initial state raises no
        // onCheckedChanged and no snackbar. This matches the setShouldSaveCard(true) call made
        // once the view model exists.
        saveCardSwitch?.isChecked = true
        saveCardSwitch?.setOnCheckedChangeListener(this)
        emiInstallmentLayout?.setOnClickListener(this)

        // Everything below needs an attached activity; when there is none, the else branch throws.
        val activity = activity
        if (activity != null) {
            // Initialize shared view model
            sharedViewModel = ViewModelProvider(activity)[CheckoutViewModel2::class.java]

            // Initialize view model factory and payment view model
            val viewModelFactoryParams = HashMap<String, Any?>()

            // The view model class depends on the arguments. No EMI list gives CardInputViewModel,
            // an EMI list with state EMI gives EmiViewModel, and any other non-null state gives
            // CardDetailsViewModel. Each is obtained through ViewModelProvider with this fragment
            // as owner, so it survives this fragment's configuration changes.
            if (emiList.isNullOrEmpty()) {
                // Focus moves to the card number field at once, and the keyboard is asked for
                // after focusDelayMillis; see requestFocusWithDelay.
                requestFocusWithDelay(cardNumberEditText)
                viewModel = ViewModelProvider(
                        this, PaymentViewModelFactory(requireActivity().application, viewModelFactoryParams)
                )[CardInputViewModel::class.java]
            } else {
                when (paymentState) {
                    null -> {
                    }

                    PaymentState.EMI -> {
                        requestFocusWithDelay(cardNumberEditText)
                        viewModelFactoryParams["emiList"] =
                                emiList
                        // Only the EMI list goes into the factory params here, while the
                        // CardDetailsViewModel branch also passes paymentState.
                        viewModel = ViewModelProvider(
                                this, PaymentViewModelFactory(requireActivity().application, viewModelFactoryParams)
                        )[EmiViewModel::class.java]
                    }

                    else -> {
                        viewModelFactoryParams["emiList"] =
                                emiList
                        viewModelFactoryParams["paymentState"] =
                                paymentState
                        viewModel = ViewModelProvider(
                                this, PaymentViewModelFactory(requireActivity().application, viewModelFactoryParams)
                        )[CardDetailsViewModel::class.java]
                    }
                }
            }

            (viewModel as? CardInputViewModel)?.paymentMode = if (initiatedFrom == "Sodexo") "Sodexo" else "Cards"

            // paymentMode exists only on CardInputViewModel. An initiatedFrom of "Sodexo" selects
            // "Sodexo", and any other value, including null, selects "Cards". Saving starts
            // enabled to match the switch's default checked state.
            viewModel?.cardOption?.setShouldSaveCard(true)

            // Initialize watchers for text input fields
            cardNumberWatcher = CardInputFormatter(
                    cardNumberEditText!!, cardNumberGroupSize, viewModel!!.whitespace[0], this
            ) // Initialize card number watcher

            // Every formatter gets this fragment as its InputChangeListener, and onInputChanged
            // tells the fields apart by resource id. The non-null assertions here and above
            // require all six EditTexts to exist in add_card_layout, or a NullPointerException is
            // thrown. The card number formatter uses the first character of viewModel.whitespace
            // as its separator.
            expiryWatcher = CardInputFormatter(expiryEditText!!, expiryGroupSize, expirySeparator, this) // Initialize expiry date watcher
            cvvWatcher = CardInputFormatter(cvvEditText!!, 6, '\u0000', this) // Initialize CVV watcher
            nameOnCardWatcher = CardInputFormatter(nameOnCardEditText!!, 6, '\u0000', this) // Initialize name on card watcher

            mobileNumberWatcher = CardInputFormatter(
                    mobileNumberEditText!!,
                    6,
                    '\u0000',
                    this
            )

            bajajCardWatcher = CardInputFormatter(
                    bajajCardNumberEditText!!,
                    6,
                    '\u0000',
                    this
            )
            cardNumberEditText?.addTextChangedListener(cardNumberWatcher)
            expiryEditText?.addTextChangedListener(expiryWatcher)
            cvvEditText?.addTextChangedListener(cvvWatcher)
            nameOnCardEditText?.addTextChangedListener(nameOnCardWatcher)
            mobileNumberEditText?.addTextChangedListener(mobileNumberWatcher)
            bajajCardNumberEditText?.addTextChangedListener(bajajCardWatcher)

            // Set up LiveData observers for view model
            viewModel?.cardScheme?.observe(this, CardSchemeImageObserver(this))
            // All observers are tied to the fragment's own lifecycle, and all but the shared
            // WidgetDismissObserver.instance are given this fragment to reach its views. LiveData
            // that only some view model classes declare is reached through as? casts and is
            // skipped for the other classes.
            viewModel?.additionalChargeLiveData?.observe(this, AmountValueObserver(this))
            viewModel?.gstCharges?.observe(this, AmountUpdateObserver(this))
            viewModel?.maxLengthLiveData?.observe(this, MaxLengthObserver2(this))
            (viewModel as? CardInputViewModel)?.cvvInputLength?.observe(this, InputLengthFilterObserver(this))
            viewModel?.cardNumberError?.observe(this, OfferBannerObserver(this))
            viewModel?.offerAppliedText?.observe(this, ErrorTextObserver(this))
            viewModel?.expiryError?.observe(this, PrimaryInputErrorObserver(this))
            viewModel?.cvvError?.observe(this, SecondaryInputErrorObserver(this))
            (viewModel as? CardInputViewModel)?.bankDownStatus?.observe(this, BankDownObserver(this))
            viewModel?.highlightBackgroundLiveData?.observe(this, HighlightBackgroundObserver(this))
            viewModel?.focusHighlightLiveData?.observe(this, FocusHighlightObserver(this))
            viewModel?.backgroundHighlightLiveData?.observe(this, BackgroundHighlightObserver(this))
            (viewModel as? CardInputViewModel)?.isSubmitEnabled?.observe(this, AlphaEnabledObserver(this))
            viewModel?.clearTextLiveData?.observe(this, ClearTextObserver(this))
            viewModel?.offerColorRes?.observe(this, TextColorObserver(this))
            viewModel?.tooltipVisible?.observe(this, LayoutObserver(this))
            viewModel?.expiryTooltip?.observe(this, TooltipObserver(this))
            viewModel?.cvvTooltip?.observe(this, ImageLoadObserver(this))

            // inputChanged is set by card number, expiry and CVV edits and by overlay taps. It
            // goes to one shared observer instance that is given no reference to this fragment.
            viewModel?.inputChanged?.observe(this, WidgetDismissObserver.instance)
            (viewModel as? CardInputViewModel)?.isBinDetailsShown?.observe(this, LayoutVisibilityObserver2(this))
            viewModel?.titleText?.observe(this, NoticeTextObserver(this))

            (viewModel as? EmiViewModel)?.apply {
                // viewModel is statically an EmiViewModel, so this cast succeeds whenever
                // viewModel is non-null, and these EMI observers are attached on all three paths.
                layoutResId.observe(this@AddCardFragment, SecondaryBottomSheetObserver(this@AddCardFragment))
                emiTenureSelected.observe(this@AddCardFragment, SheetDismissObserver(this@AddCardFragment))
                emiAmountText.observe(this@AddCardFragment, DescriptionObserver(this@AddCardFragment))
                emiSummaryVisible.observe(this@AddCardFragment, HintTextVisibilityObserver(this@AddCardFragment))
                interestText.observe(this@AddCardFragment, TitleObserver(this@AddCardFragment))
                tenureLayoutVisible.observe(this@AddCardFragment, HighlightFieldObserver(this@AddCardFragment))
                isEmptyVisible.observe(this@AddCardFragment, KeyboardHideObserver(this@AddCardFragment))
            }

            (viewModel as? CardInputViewModel)?.cardCategory?.observe(this, CardCategoryObserver(this))
            (viewModel as? CardInputViewModel)?.cardTypeLiveData?.observe(this, PaymentCardTypeObserver(this))
            viewModel?.toggleVisibilityLiveData?.observe(this, ToggleVisibilityObserver(this))
            (viewModel as? CardInputViewModel)?.isInternationalCard?.observe(this, AnimatedVisibilityObserver(this))
            (viewModel as? CardInputViewModel)?.loadingState?.observe(this, ProgressDialogObserver(this))
            (viewModel as? CardDetailsViewModel)?.apply {
                phoneNumberVisible.observe(this@AddCardFragment, PairVisibilityObserver(this@AddCardFragment))
                hideCvvExpiry.observe(this@AddCardFragment, InverseLayoutVisibilityObserver(this@AddCardFragment))
                mobileNumberMessage.observe(this@AddCardFragment, LabelTextObserver(this@AddCardFragment))
                switchVisibilityLiveData.observe(this@AddCardFragment, SwitchVisibilityObserver(this@AddCardFragment))
                phoneNumberError.observe(this@AddCardFragment, ErrorTextObserver2(this@AddCardFragment))
                phoneNumberColor.observe(this@AddCardFragment, BackgroundObserver(this@AddCardFragment))
                disableCardNumber.observe(this@AddCardFragment, EditTextStateObserver(this@AddCardFragment))
                isEligibilityLoading.observe(this@AddCardFragment, ButtonEnabledObserver(this@AddCardFragment))
                // isEligibilityLoading feeds two observers, so one value change reaches both.
                isEligibilityLoading.observe(this@AddCardFragment, ProgressBarObserver(this@AddCardFragment))
            }
            (viewModel as? EmiViewModel)?.apply {
                // This uses the same always-succeeding cast as above, so emiOptionsLiveData is
                // observed for every non-null view model.
                emiOptionsLiveData.observe(this@AddCardFragment, PaymentOptionListObserver(this@AddCardFragment))
            }
            (viewModel as? CardDetailsViewModel)?.apply {
                headerText.observe(this@AddCardFragment, CardNameObserver(this@AddCardFragment))
                isEligibilityFailed.observe(this@AddCardFragment, ClearSelectionObserver(this@AddCardFragment))
                isFormVisible.observe(this@AddCardFragment, QuickOptionsVisibilityObserver(this@AddCardFragment))
                eligibilityErrorMessage.observe(this@AddCardFragment, HelperObserver(this@AddCardFragment))
                isNumberFieldVisible.observe(this@AddCardFragment, PhoneFieldVisibilityObserver(this@AddCardFragment))
            }
            viewModel?.cardImageDetails?.observe(this, PreviewBitmapObserver(this))
            (viewModel as? CardDetailsViewModel)?.bankName?.observe(this, ErrorLabelObserver(this))
            (viewModel as? CardDetailsViewModel)?.isDetailsVisible?.observe(this, LinearLayoutVisibilityObserver(this))
            // With NFC on, a card tapped on the phone fills the card number and expiry.
            if (InternalConfig.isNfcEnabled) PayUNFC.setNFCCallback(NfcCallback(this))
            return view
        } else {
            // Reached when the view is built while the fragment has no activity.
            throw Exception("Invalid Activity")
        }
    }

    /**
     * onDestroy
     *
     * This method is called when the fragment is being destroyed. Removes the global layout listener
     * from the main layout if one was set.
     */
    override fun onDestroy() {
        super.onDestroy()
        globalLayoutListener?.let{listener ->
            addCardLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
        }
    }

    /**
     * onInputChanged
     *
     * This method is called whenever the input changes in the fields. It updates the respective card details
     * based on the input type (card number, expiry, CVV, etc.).
     *
     * @param input The text entered by the user.
     * @param fieldId The resource id of the edited field (card number, expiry, CVV, etc.).
     */

    override fun onInputChanged(input: String, fieldId: Int) {
        // Each branch maps one EditText to its view model field.
        when (fieldId) {
            // Each change re-runs validateCardNumber on the whole input string.
            R.id.et_add_card -> {
                viewModel?.run {
                    cardNumberInput = input
                    // Card number, expiry and CVV edits set inputChanged before
                    // validating. Name, mobile and card-number-two edits do not set it.
                    inputChanged.value = true
                    validateCardNumber()
                }
            }
            R.id.etExpiry -> {
                viewModel?.run {
                    expiryInput = input
                    inputChanged.value = true
                    validateExpiry()
                }
            }
            R.id.etCvv -> {
                viewModel?.run {
                    cvvInput = input
                    inputChanged.value = true
                    onCvvChanged()
                }
            }
            R.id.etNameOnCard -> {
                (viewModel as? CardInputViewModel)?.run {
                    // An empty name gives false; otherwise only letters, digits, dots and spaces
                    // are accepted. For example, "John A. Doe" gives true and "José" gives false
                    // because of the é. updateSubmitState runs after every name change.
                    domesticOnly = if (input.isEmpty()) false else input.matches("^[a-zA-Z0-9. ]+$".toRegex())
                    updateSubmitState()
                }
            }
            // Mobile and second card number edits act only on a CardDetailsViewModel and are
            // ignored for any other view model.
            R.id.etMobileNumber -> {
                (viewModel as? CardDetailsViewModel)?.apply {
                    phoneNumber = input
                    onMobileNumberChanged(input)
                }
            }
            R.id.et_bajaj_card_no -> {
                (viewModel as? CardDetailsViewModel)?.apply {
                    cardNumber = input
                    // The old card number error is cleared before onBajajCardNumberChanged runs,
                    // so a stale error does not outlive the edit unless that call sets a new one.
                    cardNumberError.value = null
                    onBajajCardNumberChanged(input)
                }
            }
        }
    }

    /**
     * onClick
     *
     * Handles click events on various UI components (pay button, tooltip icons, etc.).
     * Performs actions like showing tooltips, processing payment, or hiding the keyboard.
     *
     * @param view The clicked view.
     */
    override fun onClick(view: View?) {
        when (view?.id){
            R.id.btnPay -> {
                // activity!! throws if the button is clicked after detach. When nothing has focus,
                // a throwaway View stands in so hideSoftInputFromWindow still gets a view to take
                // a token from.
                val activity = activity!!
                // Hide the keyboard
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val inputMgr =
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    val focusedView = activity.currentFocus ?: View(activity)
                    inputMgr.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }
                // Submission happens whether or not the keyboard could be hidden.
                submitCardDetails()
            }
            R.id.ivToolTipExpiry ->{
                viewModel?.run {
                    // The visibility flag is set first, then the model holding the expiry title
                    // and description, with no third value.
                    tooltipVisible.value = true
                    expiryTooltip.value = ToolTipModel(
                        appContext.getString(R.string.payu_card_expiry),
                        appContext.getString(R.string.payu_credit_card_expiry),
                        null
                    )
                }
            }
            R.id.ivToolTipCvv ->{
                viewModel?.showCvvTooltip()
            }
            // The overlay tap closes the tooltip and sends inputChanged, the same signal that
            // typing sends.
            R.id.transparentView ->{
                viewModel?.run {
                    tooltipVisible.value = false
                    inputChanged.value = true
                }
            }
            R.id.rlEmiInstallment -> {
                // Briefly make the layout focusable so that it takes the focus
                emiInstallmentLayout?.isFocusableInTouchMode = true
                emiInstallmentLayout?.requestFocus()
                emiInstallmentLayout?.isFocusableInTouchMode = false

                (viewModel as? EmiViewModel)?.apply {
                    // The tenure sheet is opened by setting isEmptyVisible and layoutResId, which
                    // the observers attached in onCreateView react to. Because viewModel is typed
                    // EmiViewModel, both blocks here run for every non-null view model.
                    isEmptyVisible.value = true
                    layoutResId.value = R.layout.layout_emi_tenure
                }
                (viewModel as? EmiViewModel)?.apply {
                    // Fields that are not yet valid get their errors shown now, so tapping the
                    // installment row flags incomplete card details. A valid field's current error
                    // value is left as it is.
                    if (!cardNumberValid) {
                        validateCardNumber()
                    }
                    if (!expiryValid) {
                        expiryError.value = appContext.getString(R.string.payu_invalid_expiry)
                    }
                    if (!cvvValid) {
                        cvvError.value = appContext.getString(R.string.payu_cvv_error)
                    }
                }
            }
        }
    }

    /**
     * Validation is not repeated here, so proceedPayment works with whatever state the view model
     * already holds. context!! throws when the fragment is detached.
     */
    fun submitCardDetails(){
        val context = context!!
        val isNetworkAvailable = PayuUiHelper.isNetworkAvailable(context)
        if (isNetworkAvailable) {
            PayuUiHelper.dismissSnackbar()
            // The name is copied into cardOption only at submit time and trimmed, so "  Ann Lee  "
            // becomes "Ann Lee".
            viewModel?.cardOption?.setNameOnCard(nameOnCardEditText?.text.toString().trim())
            val paymentOption = viewModel?.cardOption
            val activity = activity
            // Tracking is skipped when there is no card option or the activity is missing or
            // finishing, but proceedPayment still runs.
            if (paymentOption != null && activity != null && !activity.isFinishing) {
                CheckoutEventTracker.trackPaymentOption(
                    activity.applicationContext,
                    paymentOption
                )
            }
            viewModel?.proceedPayment()
        }else {
            val applicationContext = context.applicationContext
            // An offline attempt registers a connectivity receiver on the application context
            // unless the one kept in NetworkReceiverManager.receiver is still waiting.
            if (NetworkReceiverManager.receiver == null) {
                val receiver = NetworkReceiverManager.NetworkChangeReceiver()
                NetworkReceiverManager.receiver = receiver
                applicationContext?.registerReceiver(
                    receiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
            }
            // The snackbar shows on every offline attempt, even when the receiver was already
            // registered.
            PayuUiHelper.showSnackbar(
                resources.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet,
                activity
            )
        }
    }

    /**
     * onCheckedChanged
     *
     * Handles changes in the state of the "Save Card" switch.
     * Shows a snack bar message depending on whether the card will be saved or not.
     *
     * @param buttonView The view that is being checked/unchecked (Switch).
     * @param isChecked Whether the switch is checked or not.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only the save-card switch is handled. Turning it off shows the "will not be saved"
        // message, and turning it back on later shows "will be saved". The card option receives
        // isChecked in every case.
        if (buttonView?.id == R.id.switchSaveCard) {
            if (!isChecked) {
                saveCardUnchecked = true
                addNewCardText?.text = resources.getString(R.string.payu_enter_card_details)
                PayuUiHelper.showSnackbar(resources.getString(R.string.payu_this_card_will_not_be_saved), R.drawable.payu_cards_placeholder, activity)
            } else if (saveCardUnchecked) {
                addNewCardText?.text = resources.getString(R.string.payu_add_new_card)
                PayuUiHelper.showSnackbar(resources.getString(R.string.payu_this_card_will_be_saved), R.drawable.payu_cards_placeholder, activity)
            }
            viewModel?.cardOption?.setShouldSaveCard(isChecked)
        }
    }

    /**
     * onFocusChange
     *
     * Handles focus change events for input fields like expiry, CVV, and mobile number.
     * Performs validation or shows error messages depending on whether the field has focus or not.
     *
     * @param view The view that has lost or gained focus.
     * @param hasFocus Whether the view has focus or not.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when (view?.id){
            // On gaining focus, the field is validated and highlighted only if that left no error.
            // On losing focus, expiryFocused is cleared before validateExpiry runs, and this
            // method then sets or clears the error itself from expiryValid.
            R.id.etExpiry ->{
                viewModel?.run {
                    if (hasFocus) {
                        validateExpiry()
                        expiryFocused = true
                        if (expiryError.value == null) {
                            focusHighlightLiveData.value = true
                        }
                    } else {
                        // Focus lost
                        expiryFocused = false
                        validateExpiry()
                        if (expiryValid) {
                            expiryError.value = null
                        } else {
                            expiryError.value =
                                appContext.getString(R.string.payu_invalid_expiry)
                        }
                    }
                }
            }
            // This mirrors the expiry branch, using onCvvChanged, cvvFocused, cvvValid and
            // backgroundHighlightLiveData.
            R.id.etCvv ->{
                viewModel?.run {
                    if (hasFocus) {
                        onCvvChanged()
                        cvvFocused = true
                        if (cvvError.value == null) {
                            backgroundHighlightLiveData.value = true
                        }
                    } else { // Focus lost
                        cvvFocused = false
                        onCvvChanged()
                        if (cvvValid) {
                            cvvError.value = null
                        } else {
                            cvvError.value =
                                appContext.getString(R.string.payu_cvv_error)
                        }
                    }
                }
            }
            R.id.etMobileNumber ->{
                (viewModel as? CardDetailsViewModel)?.apply {
                    // phoneValid is recomputed from the field text on every focus change. A
                    // ten-digit number starting with 6, 7, 8 or 9 passes, so "9876543210" is valid
                    // while "5876543210" and "98765" are not, and an empty field is invalid.
                    // Gaining focus clears the error; losing it picks the plain background when
                    // valid, or the red one plus error text.
                    val mobileNumber = mobileNumberEditText?.text.toString()
                    phoneValid = if (mobileNumber.isEmpty()) false else
                        mobileNumber.matches("[6789][0-9]{9}?".toRegex())

                    if (hasFocus) {
                        phoneNumberError.value = null
                        phoneNumberColor.value = R.drawable.payu_rounded_corner_image_for_edittext_highlighted
                    } else {
                        if (phoneValid) {
                            phoneNumberColor.value = R.drawable.payu_rounded_corner_image_for_edittext
                        } else {
                            phoneNumberError.value =
                                appContext.getString(R.string.payu_invalid_mobile_number)
                            phoneNumberColor.value = R.drawable.payu_rounded_corner_image_red
                        }
                    }
                }
            }
            // Losing focus while invalid re-runs validateCardNumber. When the number is already
            // valid, the error is cleared and the highlight set, just as on focus gain.
            R.id.et_bajaj_card_no -> {
                (viewModel as? CardDetailsViewModel)?.apply {
                    if (hasFocus) {
                        // Focus gained
                        cardNumberError.value = null
                        highlightBackgroundLiveData.value = true
                    } else {
                        // Focus lost
                        if (!cardNumberValid) {
                            validateCardNumber()
                        } else {
                            cardNumberError.value = null
                            highlightBackgroundLiveData.value = true
                        }
                    }
                }
            }
            R.id.et_add_card ->{
                // Gaining focus while offline calls showNoInternetIfNeeded, which does nothing
                // unless shouldShowNoInternet is true. The view model is told of every focus
                // change either way.
                if (hasFocus) {
                    val context = context!!
                    val isNetworkAvailable = PayuUiHelper.isNetworkAvailable(context)
                    if (!isNetworkAvailable) {
                        showNoInternetIfNeeded()
                    }
                }
                viewModel?.onCardNumberFocusChanged(hasFocus)
            }
        }
    }

    /**
     * onPause
     *
     * Called when the fragment is no longer in the foreground. Ensures the keyboard is hidden.
     */
    override fun onPause() {
        super.onPause()

        // Hide the keyboard
        val activity = activity
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val inputMgr =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = activity.currentFocus ?: View(activity)
            inputMgr.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * onSheetViewCreated
     *
     * Called when the bottom sheet view is created, sets up the RecyclerView for displaying EMI tenures.
     *
     * @param sheetView The created view for the bottom sheet.
     * @param roundedCornerBottomSheet The bottom sheet fragment instance.
     */
    override fun getInflatedView(sheetView: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        // The close icon gets a CloseIconListener bound to this fragment.
        val closeIcon: ImageView? = sheetView.findViewById(R.id.ivCloseIcon)
        closeIcon?.setOnClickListener(CloseIconListener(this))
        emiList?.let {
            if(it.isNotEmpty()) {
                val rv = sheetView.findViewById<RecyclerView>(R.id.rvEmiTenures)
                rv?.layoutManager = LinearLayoutManager(context)
                // The adapter is created once with the EMI view model and reused on later
                // openings, where only its list is replaced and a full refresh requested. A null
                // or empty emiList leaves the RecyclerView without an adapter.
                when (emiTenureAdapter) {
                    null -> emiTenureAdapter = EmiTenureAdapter(
                        context,
                        it,
                        (viewModel as? EmiViewModel)
                    )

                    else -> emiTenureAdapter?.run {
                        emiTenureList = it
                        notifyDataSetChanged()
                    }
                }
                rv?.adapter = emiTenureAdapter
            }
        }
    }

    /**
     * onSheetCancelled
     *
     * Called when the bottom sheet is canceled.
     */
    override fun handleBottomSheetClose() {

    }

    override fun bottomSheetDetach() {}

    override fun bottomSheetAttach() {}

    /**
     * moveCursorToEnd
     *
     * Moves the cursor to the end of the card number input field.
     */
    override fun onTextPaste() {
        // Both non-null assertions require the card number field and its text to exist. The
        // selection index equals the text length, so 19 characters gives 19, placing the cursor
        // after the last one.
        cardNumberEditText?.setSelection(cardNumberEditText!!.text!!.length)
    }

    /**
     * Focus and the view model notice happen at once. ShowKeyboardRunnable is posted on the
     * calling thread's Looper and runs after focusDelayMillis, 500 ms.
     */
    fun requestFocusWithDelay(view: View?) {
        view?.requestFocus()
        viewModel?.onCardNumberFocusChanged(true)
        Handler().postDelayed(ShowKeyboardRunnable(this), focusDelayMillis)
    }

    /**
     * Passing true dims the EMI row and its labels to half opacity, restores the placeholder text
     * and hides the interest text. Passing false restores full opacity and sets the placeholder
     * colour to color_8f9dbd only while it still shows the select installment string.
     */
    fun setEmiEnabled(enabled: Boolean) {
        if (enabled) {
            selectEmiInstallmentText?.alpha = 0.5f
            emiInstallmentLayout?.alpha = 0.5f

            selectInstallmentText?.alpha = 0.5f
            selectInstallmentText?.text = context?.getString(R.string.payu_select_installment)

            emiInstallmentLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            // Make EMI interest text disappear
            emiInterestText?.visibility = View.GONE
        } else {
            selectEmiInstallmentText?.alpha = 1.0f
            emiInstallmentLayout?.alpha = 1.0f

            // Change the text color of the placeholder
            selectInstallmentText?.alpha = 1.0f
            // With no context, the ?: return exits here, after the alphas have already been set
            // back to 1.0.
            if (selectInstallmentText?.text?.contains(
                    context?.getString(R.string.payu_select_installment) ?: return
                ) == true
            ) {
                selectInstallmentText?.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.color_8f9dbd
                    )
                )
            }
        }
    }

    /**
     * This repeats the receiver registration and snackbar from the offline branch of
     * submitCardDetails, but only when shouldShowNoInternet is true. context!! throws if the
     * fragment is detached.
     */
    fun showNoInternetIfNeeded() {
        if (!shouldShowNoInternet) return

        val applicationContext = context!!.applicationContext
        if (NetworkReceiverManager.receiver == null) {
            val receiver = NetworkReceiverManager.NetworkChangeReceiver()
            NetworkReceiverManager.receiver = receiver
            applicationContext?.registerReceiver(
                receiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }

        PayuUiHelper.showSnackbar(
            resources.getString(R.string.payu_no_internet_connection),
            R.drawable.payu_no_internet,
            activity
        )
    }
}
