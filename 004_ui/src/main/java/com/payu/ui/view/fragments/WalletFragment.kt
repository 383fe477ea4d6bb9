/*
 * Shows a wallet payment screen where the user enters a phone number or handle, verifies it and
 * pays. onCreate reads the PaymentModel from the fragment arguments. onCreateView then binds the
 * views and takes the activity-scoped PaymentViewModel. It builds a fragment-scoped
 * PaymentInputViewModel from that model and calls observeViewModel, which routes each LiveData to
 * a setter that changes one view. Clicks on verify and pay call into the input view model, with an
 * optional offer check that comes back through onValidateOfferResponse. The phone-number hint
 * picker returns through onActivityResult. Views and view models must exist before
 * observeViewModel runs, because every observer writes to those fields.
 */
package com.payu.ui.view.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.auth.api.credentials.HintRequest
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
import com.payu.base.models.ValidateOfferInfo
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.ChipListAdapter
import com.payu.ui.model.managers.ConnectivityReceiverHolder
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.HexColorValidator
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.viewmodel.BankDetailsViewModelFactory
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.PaymentInputViewModel
import com.payu.ui.viewmodel.PaymentViewModel

/**
 * The fragment is its own click, focus and offer-validation listener, so a single instance handles
 * all three kinds of callback, told apart by view id or by callback method.
 */
class WalletFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener, OnValidateOfferListener {

    /**
     * Set only from the "paymentModel" argument in onCreate; onCreateView dereferences it with !!,
     * so the fragment must be created with that argument.
     */
    private var paymentModel: PaymentModel? = null
    /**
     * Created in onCreateView only while the host activity is neither finishing nor destroyed, and
     * scoped to this fragment rather than the activity.
     */
    private var walletViewModel: PaymentInputViewModel? = null
    /**
     * Taken from the activity's ViewModelProvider, so it is the same instance the host activity
     * and its other fragments get.
     */
    private var paymentViewModel: PaymentViewModel? = null
    private var walletNameText: TextView? = null
    private var phoneLabelText: TextView? = null
    private var verifyNumberText: TextView? = null
    private var verifiedText: TextView? = null
    private var offerAppliedText : TextView? = null
    private var gpayMessageLayout: RelativeLayout? = null
    private var footerWalletNameText: TextView? = null
    private var payButton: Button? = null
    private var walletFooterLayout: LinearLayout? = null
    private var phoneNumberLayout: RelativeLayout? = null
    private var walletImage: ImageView? = null
    private var phoneEditText: EditText? = null
    private var verifyProgressBar: ProgressBar? = null
    private var verifiedIcon: ImageView? = null
    private var siSummaryTitleText: TextView? = null
    private var siSummaryTitleLayout: RelativeLayout? = null
    private var offerTitleText: TextView? = null
    private var offerDetailsText: TextView? = null
    private var changeOfferButton: TextView? = null
    private var changeOfferOptionLayout: RelativeLayout? = null
    /**
     * Request code passed to startIntentSenderForResult for the hint picker; onActivityResult
     * ignores results that carry any other code.
     */
    private val hintRequestCode = 1000
    private var offersList: RecyclerView? = null
    private var pendingInput: String = ""
    /**
     * elapsedRealtime of the last pay tap that was accepted, used to drop repeat taps within one
     * second.
     */
    private var lastClickTime: Long = 0
    private var consentText: TextView? = null
    private var verifyNumberLayout: RelativeLayout? = null
    /**
     * Filled only by updateBankCodeVisibility when exitAllowed emits true; the pay click's offer
     * branch checks it for null first.
     */
    private var bankCode: String? = null
    /**
     * Replaced in onCreateView by the input view model's upiHandles and handed to the chip adapter
     * as the initial list.
     */
    private var vpaList: ArrayList<String> = ArrayList()

    companion object


    /**
     * All observers are bound to viewLifecycleOwner, so they are removed with the view. Several
     * LiveData names differ from what their setters do, and the setter decides the effect: for
     * example, loaderVisible drives the footer and footerVisible drives the keyboard.
     */
    private fun observeViewModel() {
        // ----------------Observing the viewModel LiveData-----------------
        walletViewModel?.vpaHandleLive?.observe(viewLifecycleOwner) { it1 -> setPhoneText(it1) }
        walletViewModel?.bankNameTitle?.observe(viewLifecycleOwner) { it1 -> setWalletName(it1) }
        walletViewModel?.bankNameDetail?.observe(viewLifecycleOwner) { it1 -> setFooterWalletName(it1) }
        walletViewModel?.phoneHint?.observe(viewLifecycleOwner) { it1 -> setPhoneLabel(it1) }
        walletViewModel?.loaderVisible?.observe(viewLifecycleOwner) { it1 -> setFooterVisible(it1) }
        walletViewModel?.imageDetails?.observe(viewLifecycleOwner) { it1 -> setWalletImage(it1) }
        walletViewModel?.titleResId?.observe(viewLifecycleOwner) { it1 -> setPhoneInputType(it1) }
        walletViewModel?.payEnabled?.observe(viewLifecycleOwner) { it1 -> setPayButtonEnabled(it1) }
        walletViewModel?.inputValid?.observe(viewLifecycleOwner) { it1 -> setVerifyNumberState(it1) }
        walletViewModel?.verifying?.observe(viewLifecycleOwner) { it1 -> setVerifyProgressVisible(it1) }
        walletViewModel?.verifiedFlag?.observe(viewLifecycleOwner) { it1 -> setVerifiedIconVisible(it1) }
        walletViewModel?.errorVisible?.observe(viewLifecycleOwner) { it1 -> setVerifyNumberVisible(it1) }
        walletViewModel?.colorLive?.observe(viewLifecycleOwner) { it1 -> setPhoneLayoutBorder(it1) }
        // A true value opens the phone-number hint picker; false does nothing.
        walletViewModel?.confirmVisible?.observe(viewLifecycleOwner) { it1 -> handleHintRequest(it1)  }
        walletViewModel?.messageLive?.observe(viewLifecycleOwner) { it1 -> setVerifiedText(it1) }
        walletViewModel?.messageColor?.observe(viewLifecycleOwner) { it1 -> setVerifiedTextColor(it1) }
        // true hides the soft keyboard and false forces it open; onActivityResult posts false when
        // the picker is cancelled, which brings the keyboard up.
        walletViewModel?.footerVisible?.observe(viewLifecycleOwner) { it1 -> toggleKeyboard(it1) }
        walletViewModel?.successVisible?.observe(viewLifecycleOwner) { it1 -> setVerifiedTextVisible(it1) }
        walletViewModel?.emptyInputLive?.observe(viewLifecycleOwner) { it1 -> setGpayMessageVisible(it1) }
        walletViewModel?.phoneNumberText?.observe(viewLifecycleOwner) { it1 -> setPhoneTextAndCursor(it1) }
        walletViewModel?.maxLengthLive?.observe(viewLifecycleOwner) { it1 -> setPhoneMaxLength(it1) }
        walletViewModel?.siEnabledLive?.observe(viewLifecycleOwner) { it1 -> setConsentVisible(it1) }
        walletViewModel?.suggestionText?.observe(viewLifecycleOwner) { it1 -> setConsentText(it1) }
        // The value is used as a color resource id for the consent text.
        walletViewModel?.keyboardTypeLive?.observe(viewLifecycleOwner) { it1 -> setConsentTextColor(it1) }
        walletViewModel?.customNoteLive?.observe(viewLifecycleOwner) { it1 -> setSiSummaryTitle(it1) }
        // Each true value plays the shake animation on the verified-status text once.
        walletViewModel?.paramsLive?.observe(viewLifecycleOwner) { it1 -> shakeVerifiedText(it1) }
        walletViewModel?.suggestionVisible?.observe(viewLifecycleOwner) { suggestionVisible ->
            setOffersListVisible(
                suggestionVisible
            )
        }
        walletViewModel?.cursorPosition?.observe(viewLifecycleOwner) {cursorPoint ->setPhoneCursor(cursorPoint)}
        // These observers use viewLifecycleOwner and are dropped when the view is destroyed. The
        // walletViewModel observers above use viewLifecycleOwner as well.
        paymentViewModel?.amountEditable?.observe(viewLifecycleOwner) { change -> setChangeOfferVisible(change) }
        // Any cancel event submits whatever is in the phone field; the event's contents are not
        // read.
        paymentViewModel?.cancelEvent?.observe(viewLifecycleOwner) { event -> submitPhoneNumber(event) }
        // Recomputes the bank code and whether the offer-applied label is shown.
        paymentViewModel?.exitAllowed?.observe(viewLifecycleOwner) { showBankCode -> updateBankCodeVisibility(showBankCode)}

    }

    fun setPhoneText(phoneNumber: String?) {
        phoneEditText?.setText(phoneNumber)
    }

    fun setWalletName(bankName: String?) {
        walletNameText?.text = bankName
    }

    fun setFooterWalletName(bankName: String?) {
        footerWalletNameText?.text = bankName
    }

    fun setPhoneLabel(phoneHint: String?) {
        phoneLabelText?.text = phoneHint
    }

    fun setFooterVisible(isVisible: Boolean) {
        if (isVisible) walletFooterLayout?.visibility = View.VISIBLE
        else walletFooterLayout?.visibility = View.GONE
    }

    /**
     * Only Bitmap and PictureDrawable images are handled; any other DrawableType leaves the
     * current image unchanged.
     */
    fun setWalletImage(imageDetails: ImageDetails) {
        walletImage?.let {
            if (imageDetails.type == DrawableType.Bitmap) {
                it.setImageBitmap(imageDetails.image as Bitmap?)
            } else if (imageDetails.type == DrawableType.PictureDrawable) {
                // Picture-based drawables are drawn on a software layer because drawing a Picture
                // is not supported on hardware-accelerated canvases on older platform versions.
                walletImage?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                walletImage?.setImageDrawable(imageDetails.image as Drawable?)
            }
        }
    }

    /**
     * The int is applied as the EditText's InputType flags.
     */
    fun setPhoneInputType(title: Int) {
        phoneEditText?.inputType = title
    }

    /**
     * A disabled button is also drawn at half opacity, so it looks inactive as well as ignoring
     * taps.
     */
    fun setPayButtonEnabled(enabled: Boolean) {
        if (enabled) {
            payButton?.alpha = 1f
            payButton?.isEnabled = true
        } else {
            payButton?.alpha = 0.5f
            payButton?.isEnabled = false
        }
    }

    /**
     * Valid input enables the verify text in the configured primary color if that string is a
     * valid hex color, else in the default primary resource. Invalid input disables it and greys
     * it out.
     */
    fun setVerifyNumberState(isValid: Boolean) {
        if (isValid) {
            verifyNumberText?.isEnabled = true
            val context = requireContext()
            val colorCode = SdkUiInitializer.apiLayer?.config?.primaryColor
            if (!colorCode.isNullOrEmpty() && HexColorValidator.isValidHexColor(colorCode)) {
                verifyNumberText?.setTextColor(Color.parseColor(colorCode))
            } else {
                verifyNumberText?.setTextColor(
                    ContextCompat.getColor(context, R.color.one_payu_colorPrimary)
                )
            }
        } else {
            verifyNumberText?.isEnabled = false
            verifyNumberText?.setTextColor(
                ContextCompat.getColor(context!!, R.color.payu_color_8f9dbd)
            )
        }
    }

    /**
     * The spinner is tinted only when the configured primary color is a valid hex value; otherwise
     * it keeps its layout tint.
     */
    fun setVerifyProgressVisible(isVisible: Boolean) {
        if (isVisible) {
            verifyProgressBar?.visibility = View.VISIBLE
            val colorCode = SdkUiInitializer.apiLayer?.config?.primaryColor
            if(!colorCode.isNullOrEmpty()) {
                if (HexColorValidator.isValidHexColor(colorCode)) {
                    verifyProgressBar?.indeterminateTintList = ColorStateList.valueOf(Color.parseColor(colorCode))
                }
            }

        }
        else verifyProgressBar?.visibility = View.GONE
    }

    fun setVerifiedIconVisible(isVisible: Boolean) {
        if (isVisible) verifiedIcon?.visibility = View.VISIBLE
        else verifiedIcon?.visibility = View.GONE
    }

    fun setVerifyNumberVisible(isVisible: Boolean) {
        if (isVisible) verifyNumberText?.visibility = View.VISIBLE
        else verifyNumberText?.visibility = View.GONE
    }

    /**
     * A String value means "use the primary color": the configured hex color if valid, otherwise
     * the default primary resource. Any other value is treated as a color resource id. The
     * background is cast to GradientDrawable and mutated, so the 3 px stroke change does not
     * spread to other views that share the same drawable state.
     */
    fun setPhoneLayoutBorder(colorRes: Any?) {
        if (colorRes is String) {
            val context = requireActivity()
            val layout = phoneNumberLayout
            val colorCode = SdkUiInitializer.apiLayer?.config?.primaryColor
            if (!colorCode.isNullOrEmpty() && layout != null && layout.background != null && HexColorValidator.isValidHexColor(colorCode)) {
                val shape = layout.background as GradientDrawable
                shape.mutate()
                shape.setStroke(3, Color.parseColor(colorCode))
            } else {
                if (layout != null && layout.background != null) {
                    val shape = layout.background as GradientDrawable
                    shape.mutate()
                    shape.setStroke(
                        3,
                        ContextCompat.getColor(context, R.color.one_payu_colorPrimary)
                    )
                }
            }
        } else {
            val context = requireContext()
            val layout = phoneNumberLayout
            val colorId = colorRes as Int
            if (layout != null && layout.background != null) {
                val shape = layout.background as GradientDrawable
                shape.mutate()
                shape.setStroke(3, ContextCompat.getColor(context, colorId))
            }
        }
    }

    fun handleHintRequest(enabled: Boolean) {
        if (enabled) showHintPicker()
    }

    fun setVerifiedText(message: String?) {
        verifiedText?.text = message
    }

    fun setVerifiedTextColor(colorRes: Int) {
        verifiedText?.setTextColor(
            ContextCompat.getColor(context!!, colorRes)
        )
    }

    /**
     * true hides the keyboard using the phone field's window token; false forces it to show. Both
     * branches return early while the activity is finishing or destroyed.
     */
    fun toggleKeyboard(isHide: Boolean) {
        if (isHide) {
            val context = activity!!
            val editText = phoneEditText
            if (context.isFinishing || context.isDestroyed) return
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText?.windowToken, 0)
        } else {
            val context = activity!!
            if (context.isFinishing || context.isDestroyed) return
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
        }
    }

    fun setVerifiedTextVisible(isVisible: Boolean) {
        if (isVisible) verifiedText?.visibility = View.VISIBLE
        else verifiedText?.visibility = View.GONE
    }

    fun setGpayMessageVisible(visible: Boolean) {
        if (visible) gpayMessageLayout?.visibility = View.VISIBLE
        else gpayMessageLayout?.visibility = View.GONE
    }

    /**
     * Puts the cursor after the last character, e.g. "98765" gives selection 5, so further typing
     * appends.
     */
    fun setPhoneTextAndCursor(text: String) {
        phoneEditText?.setText(text)
        phoneEditText?.setSelection(text.length)
    }

    /**
     * Replaces all existing input filters with a single length filter.
     */
    fun setPhoneMaxLength(length: Int) {
        phoneEditText?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(length))
    }

    fun setConsentVisible(isVisible: Boolean) {
        if (isVisible) consentText?.visibility = View.VISIBLE
        else consentText?.visibility = View.GONE
    }

    /**
     * A null or empty text hides the consent view, and a non-empty one shows it, so this also
     * overrides setConsentVisible.
     */
    fun setConsentText(text: String?) {
        if (text.isNullOrEmpty()) {
            consentText?.visibility = View.GONE
        } else {
            consentText?.visibility = View.VISIBLE
            consentText?.text = text
        }
    }

    fun setConsentTextColor(colorRes: Int) {
        consentText?.setTextColor(ContextCompat.getColor(context!!, colorRes))
    }

    /**
     * Only ever shows the summary title; a null or empty title leaves the layout as it was.
     */
    fun setSiSummaryTitle(title: String?) {
        if (!title.isNullOrEmpty()) {
            siSummaryTitleLayout?.visibility = View.VISIBLE
            siSummaryTitleText?.text = title
        }
    }

    /**
     * Moves the view up to 25 px right over 80 ms, with 3 reversing repeats: four passes of about
     * 320 ms in all, ending back where it started.
     */
    fun shakeVerifiedText(shouldAnimate: Boolean) {
        if (shouldAnimate) {
            val view = verifiedText!!

            val shake = TranslateAnimation(0f, 25f, 0f, 0f).apply {
                duration = 80
                repeatCount = 3
                repeatMode = android.view.animation.Animation.REVERSE
            }
            view.startAnimation(shake)
        }
    }

    /**
     * A new adapter is built from filteredHandles each time the list is shown, so the chips match
     * the current filter rather than the full vpaList.
     */
    fun setOffersListVisible(isVisible: Boolean) {
        if (isVisible) {
            offersList?.adapter = ChipListAdapter(
                walletViewModel!!.filteredHandles, walletViewModel!!
            )
            offersList?.visibility = View.VISIBLE
        } else {
            offersList?.visibility = View.GONE
        }

    }

    /**
     * Negative positions are ignored, which leaves the cursor where it is.
     */
    fun setPhoneCursor(position: Int) {
        if (position >= 0) {
            phoneEditText?.setSelection(position)
        }
    }

    /**
     * Title and description are read from InternalConfig.offerInfo when shown; hiding leaves the
     * old texts in place.
     */
    fun setChangeOfferVisible(isVisible: Boolean) {
        if(isVisible){
            changeOfferOptionLayout?.visibility = View.VISIBLE
            offerTitleText?.text = InternalConfig.offerInfo?.title
            offerDetailsText?.text = InternalConfig.offerInfo?.description
        } else {
            changeOfferOptionLayout?.visibility = View.GONE
        }
    }

    /**
     * Reads "bankCode" from the payment option's extra parameters. The offer-applied label is
     * shown only when offer info exists and PaymentUtils reports an offer for that bank and
     * payment type. Otherwise the label is hidden.
     */
    fun updateBankCodeVisibility(showBankCode: Boolean) {
        if(showBankCode) {
            val params = paymentModel?.paymentOption?.otherParams as? HashMap<String, String>
            bankCode = PaymentUtils.getMapValue("bankCode", params).toString()
            if (PaymentUtils.hasOfferInfo() && paymentModel?.paymentOption?.paymentType?.let { PaymentUtils.isOfferAvailableForBank(
                    bankCode!!, it
                )
                } == true
            ) {
                offerAppliedText?.visibility = View.VISIBLE
            } else {
                offerAppliedText?.visibility = View.GONE
            }
        } else {
            offerAppliedText?.visibility = View.GONE
        }
    }

    /**
     * The event is not inspected; each emission submits the phone field's current text.
     */
    fun submitPhoneNumber(it: Event){
        it.let {
            walletViewModel?.submitInput(phoneEditText?.text.toString())
        }
    }

    /**
     * Runs before onCreateView, so paymentModel is ready when the view models are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        val fragmentView = inflater.inflate(R.layout.fragment_wallet, container, false)

        walletNameText = fragmentView.findViewById(R.id.tvWalletName)
        phoneLabelText = fragmentView.findViewById(R.id.tvPhoneNumberLabel)
        verifyNumberText = fragmentView.findViewById(R.id.tvVerifyNumber)
        verifiedText = fragmentView.findViewById(R.id.tvVerifiedText)
        offerAppliedText = fragmentView.findViewById(R.id.tvOfferAppliedView)
        footerWalletNameText = fragmentView.findViewById(R.id.tvFooterWalletName)
        payButton = fragmentView.findViewById(R.id.btnPay)
        walletFooterLayout = fragmentView.findViewById(R.id.llWalletFooter)
        walletImage = fragmentView.findViewById(R.id.ivWallet)
        val saveWalletSwitch: SwitchCompat? = fragmentView.findViewById(R.id.switchSaveWallet)
        verifyProgressBar = fragmentView.findViewById(R.id.pbVerify)
        verifiedIcon = fragmentView.findViewById(R.id.ivVerified)
        phoneNumberLayout = fragmentView.findViewById(R.id.rlPhoneNumber)
        phoneEditText = fragmentView.findViewById(R.id.etPhone)
        siSummaryTitleText = fragmentView.findViewById(R.id.tv_si_summary_title)
        verifyNumberLayout = fragmentView.findViewById(R.id.rlVerifyNumber)
        siSummaryTitleLayout = fragmentView.findViewById(R.id.tv_si_summary_title_layout)
        offerTitleText = fragmentView.findViewById(R.id.tvOfferTitle)
        offerDetailsText = fragmentView.findViewById(R.id.tvOfferDetails)
        changeOfferButton = fragmentView.findViewById(R.id.changeOfferButton)
        changeOfferOptionLayout = fragmentView.findViewById(R.id.changeOfferOption)
        changeOfferButton?.setOnClickListener(this)

        phoneEditText?.onFocusChangeListener = this
        verifyNumberText?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        gpayMessageLayout = fragmentView.findViewById(R.id.rlGpayMessage)

        // Tints the pay button with the configured primary color, with the one_payu_colorPrimary
        // resource as the fallback.
        SnackbarHelper.applyBackgroundTint(
            requireContext(),
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )

        // Applies the configured base text color to the pay button's label.
        val buttonTextColorCode = SdkUiInitializer.apiLayer?.config?.baseTextColor
        SnackbarHelper.applyButtonTextColor(payButton, buttonTextColorCode)

        phoneEditText?.addTextChangedListener(VpaTextWatcher(this))
        consentText = fragmentView.findViewById(R.id.tv_consent_text)

        // Activity-scoped; an Exception is thrown when the fragment has no activity, which stops
        // view creation.
        val paymentViewModelsLoading = activity?.let { ViewModelProvider(it) }?.get(PaymentViewModel::class.java)
            ?: throw Exception("Invalid Activity")

        paymentViewModelsLoading.let { paymentViewModel ->

            this.paymentViewModel = paymentViewModel
            val additionalFee = paymentModel?.paymentOption?.additionalCharge
            val gstAmount = paymentModel?.paymentOption?.gst
            // Passes the option's additional charge and GST to the shared view model before the
            // screen is shown.
            paymentViewModel.updateAmount(additionalFee, gstAmount)

            // Create a HashMap with payment model data
            val paymentIntentData = HashMap<String, Any?>()
            // The factory receives the payment model inside this map under the "paymentModel" key.
            paymentIntentData["paymentModel"] = paymentModel!!

// Initialize walletViewModel with proper context and data
            activity?.let { currentActivity ->
                if (!currentActivity.isFinishing && !currentActivity.isDestroyed) {
                    val walletViewModelFactory = BankDetailsViewModelFactory(
                        currentActivity.application,
                        paymentIntentData
                    )
                    // Keyed to this fragment, so a new fragment instance gets its own input state.
                    walletViewModel = ViewModelProvider(this, walletViewModelFactory)
                        .get(PaymentInputViewModel::class.java)
                }
            }

            // Screen name is "L3 " followed by the payment type name, the same label used later
            // for click tracking.
            paymentViewModel.setScreenName("L3 ${paymentModel?.paymentOption?.paymentType}")
        }
        // Focus goes to the phone field, and the button color is set to its focused state to
        // match, since the focus listener may not fire for this first focus.
        phoneEditText?.requestFocus()
        walletViewModel?.updateButtonColor(true)
        // Retrieve the payment parameters from the payment model
        val paymentParams = paymentModel?.paymentOption?.otherParams as HashMap<String, String>

// Handle specific bank code logic
        if (paymentParams["bankCode"] == "TWID") {
            // A "TWID" bank code hides the whole verify-number row.
            verifyNumberLayout?.visibility = View.GONE
        }

// Set up observers and retrieve the list of VPAs
        observeViewModel()
        // observeViewModel runs before this, so the observers are in place before the list and
        // adapter are set.
        vpaList = walletViewModel!!.upiHandles

// Configure the RecyclerView for payment handles
        offersList = fragmentView.findViewById(R.id.list)
        // Horizontal layout, so the handle chips scroll sideways under the input.
        offersList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        offersList?.adapter = ChipListAdapter(vpaList, walletViewModel!!)
        // Hidden until suggestionVisible emits true, which swaps in a filtered adapter.
        offersList?.visibility = View.GONE

        return fragmentView
    }

    /**
     * Verify and pay both check the network first; when offline they register a connectivity
     * receiver, show a snackbar and stop.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.tvVerifyNumber -> {
                // Focus moves off the phone field, so onFocusChange reports the field as
                // unfocused.
                phoneNumberLayout?.requestFocus()
                if (!SnackbarHelper.isNetworkAvailable(context!!)) {
                    registerNetworkReceiver()
                    return
                }
                SnackbarHelper.dismissSnackbar()
                // The check runs in the view model; its result comes back through the observed
                // LiveData.
                walletViewModel?.validateInput(phoneEditText?.text.toString())
            }
            R.id.btnPay -> {
                // Debounce: taps at 10000 ms and 10400 ms are 400 ms apart, which is under 1000,
                // so the second is dropped. Only accepted taps update lastClickTime.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
                lastClickTime = SystemClock.elapsedRealtime()
                if (!SnackbarHelper.isNetworkAvailable(context!!)) {
                    registerNetworkReceiver()
                    return
                }
                SnackbarHelper.dismissSnackbar()


                // Click tracking runs only when a payment option is selected and the activity is
                // not finishing.
                val selectedOption = walletViewModel?.selectedOption
                    if (selectedOption != null && activity != null && !activity!!.isFinishing) {
                        CtaTracker.trackClick(activity!!.applicationContext,
                            selectedOption,"L3 ${selectedOption.paymentType}","New VPA" )
                }

                // Offer info, with an offer for this bank, starts an async offer check whose
                // answer arrives in onValidateOfferResponse. Offer info with no offer for this
                // bank shows the offer sheet and does not submit. Without offer info the input is
                // submitted at once.
                if (PaymentUtils.hasOfferInfo()) {
                    if (bankCode != null && paymentModel?.paymentOption?.paymentType?.let { paymentType ->
                            PaymentUtils.isOfferAvailableForBank(bankCode!!, paymentType) } == true) {
                        val type = PaymentUtils.toPaymentGroup(paymentModel?.paymentOption?.paymentType?.name)
                        type?.let {
                            val payuAPI = SdkUiInitializer.apiLayer
                            payuAPI?.validateOfferDetails(it, null, bankCode, null, this)
                        }
                    } else {
                        paymentViewModel?.showOfferBottomSheet(false)
                    }
                } else {
                    walletViewModel?.submitInput(phoneEditText?.text.toString())
                }
            }
            R.id.changeOfferButton -> {
                // Opens the offer details through the shared view model.
                paymentViewModel?.showOfferDetails()
            }
        }

    }

    /**
     * Only the phone field reports focus here; its focus state sets the button color.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (v?.id) {
            R.id.etPhone -> {
                walletViewModel?.updateButtonColor(hasFocus)
            }
        }
    }

    /**
     * The receiver is stored in ConnectivityReceiverHolder.receiver, replacing any earlier one. It
     * is registered on the application context, so its lifetime is not tied to this fragment, and
     * it listens for CONNECTIVITY_ACTION.
     */
    private fun registerNetworkReceiver() {
        val appContext = context!!.applicationContext
        val receiver = ConnectivityReceiverHolder.ConnectivityReceiver()
        ConnectivityReceiverHolder.receiver = receiver
        appContext?.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        SnackbarHelper.showSnackbar(context!!.resources.getString(R.string.payu_no_internet_connection),
            R.drawable.payu_no_internet, activity!!)
    }

    /**
     * The picker opens only while mobileEligibilityFlag is false. The flag is set true after a
     * launch, so more confirmVisible emissions do not open it again until onActivityResult clears
     * the flag.
     */
    private fun showHintPicker() {
        val context = context
        val hintRequest = HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build()
        val credentialsOptions = CredentialsOptions.Builder().forceEnableSaveDialog().build()
        walletViewModel?. let {
            if (!it.mobileEligibilityFlag && context != null) {
                val intent = Credentials.getClient(context, credentialsOptions).getHintPickerIntent(hintRequest)
                try {
                    // If the intent cannot be sent, the flag stays false and the exception is
                    // printed, so a later trigger can try again.
                    startIntentSenderForResult(intent.intentSender, hintRequestCode, null, 0, 0, 0, null)
                    walletViewModel?.mobileEligibilityFlag = true
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The eligibility flag is cleared on any hint result. A successful result with a non-empty
     * credential id is passed to onPhoneTextChanged. An OK result without a credential does
     * nothing more. A cancelled result clears phoneHintPending and posts footerVisible false,
     * which forces the keyboard open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == hintRequestCode) {
            walletViewModel?.mobileEligibilityFlag = false
            if (resultCode == Activity.RESULT_OK && data != null) {
                val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                if (credential != null) {
                    val phoneText = credential.id
                    if (phoneText.isNotEmpty()) {
                        walletViewModel?.onPhoneTextChanged(credential.id)
                    }
                }
            } else {
                walletViewModel?.let {
                    it.phoneHintPending = false
                    it.footerVisible.value = false
                }
            }
        }
    }

    /**
     * A null response or isValid true submits the phone text. isValid false shows the offer sheet
     * with false. isValid null does nothing, because the let block is skipped.
     */
    override fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?) {
        if (validateOfferInfo != null && validateOfferInfo.isValid != true) {
            validateOfferInfo.isValid?.let { paymentViewModel?.showOfferBottomSheet(it) }
        }
        else {
           walletViewModel?.submitInput(phoneEditText?.text.toString())
        }
    }
}
