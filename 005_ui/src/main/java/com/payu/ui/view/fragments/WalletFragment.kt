/*
 * Shows the phone or VPA entry screen for wallet, UPI, EMI and BNPL payments, with number
 * verification, offers, charges, a third-party account list and a saved-number panel, then passes
 * the filled-in option on for payment. onCreate reads the payment model from the arguments.
 * onCreateView binds the views, takes an activity-scoped PaymentViewModel and a fragment-scoped
 * WalletViewModel built from that model, and calls observeViewModel, whose LiveData observers
 * drive almost every view change. User input goes back to the view models through the click, focus
 * and text listeners. The pay button ends in submitPayment, which writes the entered number into
 * the current option and hands a payment model to SdkUiInitializer.apiLayer. Offer, selection and
 * quick-pay state is read from and written to InternalConfig, which other screens also use.
 */
package com.payu.ui.view.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.app.PendingIntent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.auth.api.credentials.HintRequest
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.base.models.WalletOption
import com.payu.commonui.utils.CommonUIViewUtils
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.HorizontalAdapter
import com.payu.ui.model.adapters.HorizontalTilesAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.customViews.OfferDetailsSheet
import com.payu.ui.view.customViews.OtmBottomSheetBuilder
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.WalletViewModel

/**
 * The fragment is its own click and focus listener. onClick dispatches on the view id for verify,
 * pay, remove offer and offer details, and onFocusChange reacts only to the phone input.
 */
class WalletFragment : Fragment(), View.OnClickListener, View.OnFocusChangeListener {

    private val TAG = WalletFragment::class.java.simpleName
    /**
     * Set in onCreate from the "paymentModel" argument. It stays null when that argument is
     * absent, and then the view model factory gets an empty map and the charge fields fall back to
     * null or 0.0.
     */
    private var paymentModel: PaymentModel? = null
    /**
     * Created only when the activity is neither finishing nor destroyed at view creation. Because
     * every use goes through ?., no observers, options or submission run while it is null.
     */
    private var viewModel: WalletViewModel? = null
    /**
     * Scoped to the hosting activity, so other fragments of that activity share it. It holds offer
     * visibility, charges, the third-party account result and the saved-number state.
     */
    private var sharedViewModel: PaymentViewModel? = null
    private var walletName: TextView? = null
    private var phoneNumberLabel: TextView? = null
    private var verifyNumber: TextView? = null
    private var verifiedText: TextView? = null
    private var offerAppliedView: TextView? = null
    private var footerWalletName: TextView? = null
    private var gpayMessage: RelativeLayout? = null
    private var payButton: Button? = null
    private var walletFooter: LinearLayout? = null
    private var phoneNumberLayout: View? = null
    private var walletImage: ImageView? = null
    private var phoneInput: EditText? = null
    private var verifyProgress: ProgressBar? = null
    private var verifiedIcon: ImageView? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryTitleLayout: ConstraintLayout? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var removeOfferButton: TextView? = null
    private var changeOfferOption: ConstraintLayout? = null
    /**
     * Passed to startIntentSenderForResult for the phone hint picker. onActivityResult handles
     * only results carrying this code.
     */
    private val hintRequestCode = 1000
    private var optionsList: RecyclerView? = null
    private var label: String = ""
    private var offerDiscount: TextView? = null
    private var saveCardLayout: RelativeLayout? = null
    private var saveCardCheckBox: CheckBox? = null
    private var tpvAccountOptions: ConstraintLayout? = null
    private var tpvInfo: TextView? = null
    private var recommendedOptions: RecyclerView? = null
    private var consentText: TextView? = null
    /**
     * Points at the view model's paymentOptions list. It feeds the horizontal list, which starts
     * hidden.
     */
    private var optionList: ArrayList<PaymentOption> = ArrayList()
    /**
     * Bound in onCreateView. The saved-number methods look it up again from the view when it is
     * still null.
     */
    private var globalVaultView: View? = null

    /**
     * Runs before onCreateView, so paymentModel is already set when it is put into the view model
     * factory map.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            paymentModel = bundle.getParcelable("paymentModel")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_wallet, container, false)

        // All view fields are bound before observeViewModel runs, because its observers write
        // straight into these fields.
        walletName = rootView.findViewById(R.id.tvWalletName)
        phoneNumberLabel = rootView.findViewById(R.id.tvPhoneNumberLabel)
        verifyNumber = rootView.findViewById(R.id.tvVerifyNumber)
        verifiedText = rootView.findViewById(R.id.tvVerifiedText)
        offerAppliedView = rootView.findViewById(R.id.tvOfferAppliedView)
        footerWalletName = rootView.findViewById(R.id.tvFooterWalletName)
        payButton = rootView.findViewById(R.id.btnPay)
        walletFooter = rootView.findViewById(R.id.llWalletFooter)
        walletImage = rootView.findViewById(R.id.ivWallet)
        val saveWalletSwitch: SwitchCompat? = rootView.findViewById(R.id.switchSaveWallet)
        verifyProgress = rootView.findViewById(R.id.pbVerify)
        verifiedIcon = rootView.findViewById(R.id.ivVerified)
        phoneNumberLayout = rootView.findViewById(R.id.rlPhoneNumber)
        phoneInput = rootView.findViewById(R.id.etPhone)
        siSummaryTitle = rootView.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = rootView.findViewById(R.id.tv_si_summary_title_layout)
        offerTitle = rootView.findViewById(R.id.tvOfferTitle)
        offerDetails = rootView.findViewById(R.id.tvOfferDetails)
        removeOfferButton = rootView.findViewById(R.id.tvRemoveOfferButton)
        changeOfferOption = rootView.findViewById(R.id.changeOfferOption)
        offerDiscount = rootView.findViewById(R.id.tvOfferDisc)
        saveCardLayout = rootView.findViewById(R.id.rlSwitchSaveCard)
        saveCardCheckBox = rootView.findViewById(R.id.switchSaveCard)
        // Each of these views routes to onClick, which tells them apart by id.
        removeOfferButton?.setOnClickListener(this)
        offerDetails?.setOnClickListener(this)
        phoneInput?.onFocusChangeListener = this
        verifyNumber?.setOnClickListener(this)
        payButton?.setOnClickListener(this)

        gpayMessage = rootView.findViewById(R.id.rlGpayMessage)
        tpvAccountOptions = rootView.findViewById(R.id.tpvAccountOptions)
        tpvInfo = rootView.findViewById(R.id.tvTpvInfo)
        // The RecyclerView is looked up inside the recommendedOption container. It is null when
        // that container is missing, and showTpvAccounts then only changes the outer layout and
        // info text.
        recommendedOptions = rootView.findViewById<ConstraintLayout>(R.id.recommendedOption)
            ?.findViewById(R.id.rvrecommendedoptions)

        // Uses the configured primary colour when one is set, otherwise the SDK's own primary
        // colour resource.
        ViewUtils.updateBackgroundColor(requireContext(), payButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        // Every text change in the phone field goes to a PaymentInputWatcher that is given this
        // fragment.
        phoneInput?.addTextChangedListener(PaymentInputWatcher(this))
        consentText = rootView.findViewById(R.id.tv_consent_text)
        globalVaultView = rootView.findViewById(R.id.rlGlobalVaultPhoneStting)
        // Only click handlers are attached here. They read sharedViewModel when clicked, not now,
        // so assigning it further down is early enough.
        setupGlobalVaultListeners()
        // Throws when the fragment is not attached, because both view models need an activity.
        val activity = activity ?: throw Exception("Invalid Activity")
        // ViewModelProvider(activity) returns the same instance to every fragment in this
        // activity.
        sharedViewModel = ViewModelProvider(activity).get(PaymentViewModel::class.java)
        // Must follow the sharedViewModel assignment. Otherwise the ?. calls inside would skip the
        // charge update.
        updatePaymentAmounts()
        val map = HashMap<String, Any?>()
        paymentModel?.let { map["paymentModel"] = it }
        if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
            // CheckoutViewModelFactory receives the application and the map, which holds
            // "paymentModel" only when one was passed in.
            viewModel = ViewModelProvider(
                this,
                CheckoutViewModelFactory(requireActivity().application, map)
            ).get(WalletViewModel::class.java)
        }

        sharedViewModel?.let {
            // Gives, for example, "L3 " followed by the payment type, or "L3 null" when there is
            // no payment model.
            it.screenName.setValue("L3 ${paymentModel?.paymentOption?.paymentType}")
        }
        // The view model is told about the focus directly as well, so its focus-driven state is
        // set from the start.
        phoneInput?.requestFocus()
        viewModel?.onPhoneFocusChanged(true)
        observeViewModel()
        //Show Options
        viewModel?.let {
            // The first adapter pairs the view model's options with a VpaHandleAppender.
            // setOptionsVisible later swaps in an adapter over topOptions when showTopOptions
            // becomes true.
            optionList = it.paymentOptions
            optionsList = rootView.findViewById(R.id.list)
            optionsList?.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            optionsList?.adapter = HorizontalAdapter(optionList, VpaHandleAppender(it))
            optionsList?.visibility = View.GONE
        }
        return rootView
    }

    /**
     * Turns screen protection on only when the config's isProtectedScreen is true. onDetach and a
     * successful pay click turn it off again.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        CommonUIViewUtils.updateLayoutSecurity(
            requireActivity(),
            SdkUiInitializer.apiLayer?.config?.isProtectedScreen == true
        )
    }

    override fun onDetach() {
        super.onDetach()
        CommonUIViewUtils.updateLayoutSecurity(requireActivity(), false)
    }

    /**
     * Both the saved phone number text and the settings icon call handleTopAction on the shared
     * view model, through onTopButtonClick and onCancelClick.
     */
    private fun setupGlobalVaultListeners() {
        val tvGlobalVaultChange = globalVaultView?.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)
        val btnCancel = globalVaultView?.findViewById<ImageView>(R.id.ivGvSettings)

        tvGlobalVaultChange?.let {
            it.setOnClickListener { onTopButtonClick(it) }
        }
        btnCancel?.let {
            it.setOnClickListener { onCancelClick(it) }
        }
    }

    private fun onTopButtonClick(view: View?) {
        sharedViewModel?.handleTopAction()
    }

    private fun onCancelClick(view: View?) {
        sharedViewModel?.handleTopAction()
    }

    /**
     * Opens the Google credentials phone-number hint picker. The view model's hintBlocked flag
     * stops a second picker from opening until onActivityResult clears it. The flag is set only
     * after the intent is sent, so a SendIntentException leaves it false and a later request can
     * try again.
     */
    private fun requestPhoneHint() {
        viewModel?.let {
            if (!it.hintBlocked) {
                val context = context ?: return
                val request =
                    HintRequest.Builder().setPhoneNumberIdentifierSupported(true)
                        .build()
                val gCredentialsOptions: CredentialsOptions =
                    CredentialsOptions.Builder().forceEnableSaveDialog().build()
                val intent: PendingIntent =
                    Credentials.getClient(context, gCredentialsOptions)
                        .getHintPickerIntent(request)
                try {
                    startIntentSenderForResult(
                        intent.intentSender,
                        hintRequestCode,
                        null,
                        0,
                        0,
                        0,
                        null
                    )
                    viewModel?.hintBlocked = true
                } catch (e: IntentSender.SendIntentException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result with this code clears hintBlocked, whether the user picked a number or
        // cancelled.
        if (requestCode == hintRequestCode) {
          viewModel?.let {
                it.hintBlocked = false
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val resultCredential =
                        data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                    // The credential id holds the chosen number. Posting it to phoneNumber also
                    // updates the input through setPhoneNumberAndCursor.
                    resultCredential?.let {
                        val phoneNumber = it.id
                        if (phoneNumber.isNotEmpty()) {
                            viewModel?.let { it1 ->
                                it1.hintInProgress = false
                                // Keeps the last 10 characters after trimming: "+919876543210"
                                // becomes "9876543210". A shorter value is kept whole, and spaces
                                // inside the number are not removed.
                                it1.phoneNumber.value = phoneNumber.trim().takeLast(10)
                                it1.verifyPhone(it1.phoneNumber.value!!)
                            }
                        }
                    }
                } else {
                    // On cancel or missing data, cardProcessing false reaches toggleKeyboard,
                    // which shows the keyboard again for manual entry.
                    it.let { it.hintInProgress = false
                        it.cardProcessing.value = false
                    }
                }
            }
        }
    }

    /**
     * With a selected offer that has a discounted total, that amount is passed with offerApplied =
     * true. Otherwise the amount is left out and only the option's additional charge, GST and GST
     * percentage are sent. In both cases a missing GST value becomes 0.0.
     */
    private fun updatePaymentAmounts() {
        if (InternalConfig.selectedOfferInfo?.totalDiscountedAmount != null) {
            sharedViewModel?.updateCharges(
                InternalConfig.selectedOfferInfo?.totalDiscountedAmount,
                paymentModel?.paymentOption?.additionalCharge,
                paymentModel?.paymentOption?.gstValue ?: 0.0,
                paymentModel?.paymentOption?.gstPercentageValue,
                offerApplied = true
            )
        } else {
            sharedViewModel?.updateCharges(
                additionalCharge = paymentModel?.paymentOption?.additionalCharge,
                gst = paymentModel?.paymentOption?.gstValue ?: 0.0,
                gstPercentage = paymentModel?.paymentOption?.gstPercentageValue
            )
        }
    }

    /**
     * Every observer is tied to viewLifecycleOwner, so all of them are dropped when the view is
     * destroyed. It must run after the view fields and viewModel are set, because a null viewModel
     * registers none of its own observers.
     */
    private fun observeViewModel() {
        viewModel?.prefilledPhoneNumber?.observe(viewLifecycleOwner, ::showPhoneNumber)
        viewModel?.walletNameText?.observe(viewLifecycleOwner, ::setWalletName)
        viewModel?.footerWalletNameText?.observe(viewLifecycleOwner, ::setFooterWalletName)
        viewModel?.phoneNumberLabelText?.observe(viewLifecycleOwner, ::setPhoneLabel)
        viewModel?.walletFooterVisible?.observe(viewLifecycleOwner, ::setWalletFooterVisible)
        viewModel?.walletImageDetails?.observe(viewLifecycleOwner, ::loadWalletImage)
        viewModel?.phoneInputType?.observe(viewLifecycleOwner, ::setPhoneInputType)
        viewModel?.paymentOptionSelected?.observe(viewLifecycleOwner, ::onPaymentOptionSelected)
        viewModel?.payButtonEnabled?.observe(viewLifecycleOwner, ::setPayButtonEnabled)
        viewModel?.verifyNumberEnabled?.observe(viewLifecycleOwner, ::setVerifyEnabled)
        viewModel?.verifyProgressVisible?.observe(viewLifecycleOwner, ::setVerifyProgressVisible)
        viewModel?.verifiedIconVisible?.observe(viewLifecycleOwner, ::setVerifiedIconVisible)
        viewModel?.verifyNumberVisible?.observe(viewLifecycleOwner, ::setVerifyVisible)
        viewModel?.phoneStrokeColor?.observe(viewLifecycleOwner, ::updateInputStroke)
        viewModel?.showPhoneHint?.observe(viewLifecycleOwner, ::onRequestHintChanged)
        viewModel?.verifiedTextMessage?.observe(viewLifecycleOwner, ::setVerifiedText)
        viewModel?.verifiedTextColor?.observe(viewLifecycleOwner, ::setVerifiedTextColor)
        viewModel?.cardProcessing?.observe(viewLifecycleOwner, ::toggleKeyboard)
        viewModel?.verifiedTextVisible?.observe(viewLifecycleOwner, ::setVerifiedTextVisible)
        viewModel?.gpayMessageVisible?.observe(viewLifecycleOwner, ::setGpayMessageVisible)
        viewModel?.phoneNumber?.observe(viewLifecycleOwner, ::setPhoneNumberAndCursor)
        viewModel?.phoneMaxLength?.observe(viewLifecycleOwner, ::setPhoneMaxLength)
        viewModel?.consentVisible?.observe(viewLifecycleOwner, ::setConsentVisible)
        viewModel?.consentMessage?.observe(viewLifecycleOwner, ::setConsentText)
        viewModel?.consentTextColor?.observe(viewLifecycleOwner, ::setConsentTextColor)
        viewModel?.siSummaryTitleText?.observe(viewLifecycleOwner, ::setSiSummaryTitle)
        viewModel?.verifiedTextShake?.observe(viewLifecycleOwner, ::shakeVerifiedText)
        viewModel?.showTopOptions?.observe(viewLifecycleOwner, ::setOptionsVisible)
        viewModel?.phoneCursorPosition?.observe(viewLifecycleOwner, ::setPhoneCursor)

        //OFFERS
        sharedViewModel?.offerViewVisible?.observe(viewLifecycleOwner, ::onOffersChanged)
        // Offer applicability comes from the shared view model, while the error, applied, result
        // and message events come from the wallet view model.
        sharedViewModel?.offerApplicable?.observe(viewLifecycleOwner, ::onOfferApplicableChanged)
        viewModel?.paymentOptionError?.observe(viewLifecycleOwner, ::showPaymentOptionError)
        viewModel?.offerApplied?.observe(viewLifecycleOwner, ::onShowChangeOffer)
        viewModel?.offerResult?.observe(viewLifecycleOwner, ::onShowOfferDetails)
        viewModel?.offerMessage?.observe(viewLifecycleOwner, ::onOfferFailure)

        //Tpv
        sharedViewModel?.resultState?.observe(viewLifecycleOwner, ::showTpvAccounts)
        // The save option is shown and pre-checked only when quick pay and its bottom sheet are
        // both enabled and the transaction is not SI. Otherwise it is hidden and unchecked. The
        // checked state becomes isWalletChecked in submitPayment.
        if (InternalConfig.isQuickPayEnabled &&
            InternalConfig.isQuickPayBottomSheetEnabled && !Utils.isSiTxn()) {
            saveCardLayout?.visibility = View.VISIBLE
            saveCardCheckBox?.isChecked = true
        } else {
            saveCardLayout?.visibility = View.GONE
            saveCardCheckBox?.isChecked = false
        }
        viewModel?.optionChanged?.observe(viewLifecycleOwner, ::onPaymentOptionChanged)
        sharedViewModel?.globalVaultChanged?.observe(viewLifecycleOwner, ::onGlobalVaultChanged)
        // Run last so the saved-number panel is filled from the current shared state once all
        // other observers are in place.
        observeGlobalVault()
    }


    private fun showPhoneNumber(number: String?) {
        phoneInput?.setText(number)
    }

    private fun setWalletName(name: String?) {
        walletName?.text = name
    }

    private fun setFooterWalletName(name: String?) {
        footerWalletName?.text = name
    }

    private fun setPhoneLabel(label: String?) {
        phoneNumberLabel?.text = label
    }

    private fun setWalletFooterVisible(visible: Boolean) {
        walletFooter?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun loadWalletImage(imageDetails: ImageDetails?) {
        ImageViewUtils.setImage(walletImage, imageDetails)
    }

    private fun setPhoneInputType(type: Int) {
        phoneInput?.inputType = type
    }

    /**
     * When the option is selected, sets the shared selection flag, refreshes the offer prompt
     * without forcing it, recomputes charges and resubmits the current input with removeOffer
     * false. A false or null value does nothing.
     */
    private fun onPaymentOptionSelected(selected: Boolean?) {
        if (selected == true) {
            InternalConfig.isPaymentOptionSelected = true
            sharedViewModel?.updateOfferPrompt(viewModel?.currentOption, false)
            updatePaymentAmounts()
            viewModel?.submitPhoneNumber(phoneInput?.text.toString(), false)
        }
    }

    /**
     * Disabling the pay button also hides the offer-applied label. Enabling it does not show the
     * label again, since onOfferApplicableChanged alone decides that.
     */
    private fun setPayButtonEnabled(enabled: Boolean?) {
        if (enabled == true) ViewUtils.enableView(payButton)
        else {
            ViewUtils.disableView(payButton)
            offerAppliedView?.visibility = View.GONE
        }
    }

    private fun setVerifyEnabled(enabled: Boolean?) {
        // An enabled verify link takes the configured primary colour, and a disabled one is shown
        // in a fixed grey.
        if (enabled == true) {
            verifyNumber?.isEnabled = true
            ViewUtils.updateTextColor(
                requireContext(),
                verifyNumber,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            verifyNumber?.isEnabled = false
            verifyNumber?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.payu_color_8f9dbd)
            )
        }
    }

    private fun setVerifyProgressVisible(visible: Boolean?) {
        if (visible == true) {
            verifyProgress?.visibility = View.VISIBLE
            // The progress bar is recoloured only when a primary colour is configured. Otherwise
            // it keeps its default colour.
            if (!SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
                ViewUtils.changeProgressBarColor(verifyProgress, primaryColor)
            }
        } else {
            verifyProgress?.visibility = View.GONE
        }
    }

    private fun setVerifiedIconVisible(visible: Boolean?) {
        verifiedIcon?.visibility = if (visible == true) View.VISIBLE else View.GONE
    }

    private fun setVerifyVisible(visible: Boolean?) {
        verifyNumber?.visibility = if (visible == true) View.VISIBLE else View.GONE
    }

    /**
     * A String value is only a signal: the configured primary colour, or the SDK default, is used
     * and the string itself is ignored. Any other value is cast to Int and used as the stroke
     * colour, so the view model must post either a String or an Int here.
     */
    private fun updateInputStroke(color: Any?) {
        if (color is String) {
            ViewUtils.updateStrokeColor(
                requireActivity(),
                phoneNumberLayout,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary)
        } else {
            ViewUtils.updateStrokeColor(requireContext(), phoneNumberLayout, (color as Int))
        }
    }

    /**
     * Only true launches the picker. requestPhoneHint then checks hintBlocked before opening it.
     */
    private fun onRequestHintChanged(show: Boolean?) {
        if (show == true) requestPhoneHint()
    }

    private fun setVerifiedText(message: String?) {
        verifiedText?.text = message
    }

    /**
     * The value is a colour resource id, resolved through ContextCompat for the current theme.
     */
    private fun setVerifiedTextColor(color: Int) {
        verifiedText?.setTextColor(
            ContextCompat.getColor(
                requireContext(), color
            )
        )
    }

    /**
     * cardProcessing true hides the keyboard from the phone input. False or null shows it again.
     */
    private fun toggleKeyboard(disableToken: Boolean?) {
        if (disableToken == true) {
            ViewUtils.hideSoftKeyboardFromToken(requireActivity(), phoneInput)
        } else {
            ViewUtils.showSoftKeyboard(requireActivity())
        }
    }

    private fun setVerifiedTextVisible(visible: Boolean?) {
        verifiedText?.visibility = if (visible == true) View.VISIBLE else View.GONE
    }

    private fun setGpayMessageVisible(visible: Boolean?) {
        gpayMessage?.visibility = if (visible == true) View.VISIBLE else View.GONE
    }

    /**
     * Moves the cursor to the end of the new text, so "98765" puts it at position 5. The length is
     * read with !!, so the view model must never post null here.
     */
    private fun setPhoneNumberAndCursor(number: String?) {
        phoneInput?.setText(number)
        phoneInput?.setSelection(number!!.length)
    }

    /**
     * Replaces every existing input filter with one length filter. A value of 10 caps the field at
     * ten characters. A null value throws at the !!.
     */
    private fun setPhoneMaxLength(maxLength: Int?) {
        phoneInput?.filters = arrayOf(InputFilter.LengthFilter(maxLength!!))
    }

    private fun setConsentVisible(visible: Boolean?) {
        consentText?.visibility = if (visible == true) View.VISIBLE else View.GONE
    }

    /**
     * An empty or null message hides the consent text even if consentVisible showed it before. The
     * last of the two observers to fire decides.
     */
    private fun setConsentText(consent: String?) {
        if (consent.isNullOrEmpty()) {
            consentText?.visibility = View.GONE
        } else {
            consentText?.visibility = View.VISIBLE
            consentText?.text = consent
        }
    }

    private fun setConsentTextColor(color: Int) {
        consentText?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                color
            )
        )
    }

    /**
     * Shows the SI summary only for a non-empty title. An empty title leaves the layout's
     * visibility as it was.
     */
    private fun setSiSummaryTitle(title: String?) {
        if (!title.isNullOrEmpty()) {
            siSummaryTitleLayout?.visibility = View.VISIBLE
            siSummaryTitle?.text = title
        }
    }

    private fun shakeVerifiedText(shake: Boolean?) {
        if (shake == true)
            ViewUtils.shakeAnimationInView(verifiedText!!)
    }

    /**
     * Each true value builds a new adapter over the view model's topOptions with
     * OptionSelectionListener. False or null only hides the list and keeps the adapter.
     */
    private fun setOptionsVisible(visible: Boolean?) {
        if (visible == true) {
            optionsList?.adapter = HorizontalAdapter(
                viewModel!!.topOptions, OptionSelectionListener(this)
            )
            optionsList?.visibility = View.VISIBLE
        } else {
            optionsList?.visibility = View.GONE
        }
    }

    /**
     * Negative positions are ignored. Any other position is passed to setSelection as is.
     */
    private fun setPhoneCursor(position: Int?) {
        position?.let {
            if (it >= 0) phoneInput?.setSelection(it)
        }
    }

    /**
     * The verify and pay branches both check connectivity first. When offline, they register the
     * network receiver and show the no-internet snackbar instead of acting.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvVerifyNumber -> {
                // Moves focus from the phone input to its container. The input then loses focus,
                // which reaches the view model through onFocusChange before verifyPhone runs.
                phoneNumberLayout?.requestFocus()
                if (ViewUtils.isInternetAvailable(requireContext())) {
                    ViewUtils.dismissSnackBar()

                    viewModel?.verifyPhone(phoneInput?.text.toString())
                } else {
                    NetworkManager.registerReceiver(requireContext().applicationContext)
                    ViewUtils.showSnackBar(
                        requireContext().resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        requireActivity()
                    )
                }
            }

            // A pre-auth SI transaction first shows the OTM details sheet, whose settings button
            // submits through onSettingsClick. Any other transaction submits at once with the save
            // checkbox state and disables the button so the same payment is not sent twice. Screen
            // protection is turned off in both online cases.
            R.id.btnPay -> {
                if (ViewUtils.isInternetAvailable(requireContext())) {
                    ViewUtils.dismissSnackBar()
                    val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
                    if(payUSIParams?.isPreAuthTxn == true) {
                        val otmBottomSheetBuilder = OtmBottomSheetBuilder(childFragmentManager, TAG).apply {
                            this.privacyListener = View.OnClickListener { onPrivacyClick(it) }
                            this.settingsListener = View.OnClickListener { onSettingsClick(it) }
                        }
                        val roundedCornerBottomSheet =
                            RoundedCornerBottomSheet.newInstance(R.layout.upi_otm_details_bottom_sheet)
                        roundedCornerBottomSheet.setListener(otmBottomSheetBuilder)
                        roundedCornerBottomSheet.show(
                            otmBottomSheetBuilder.fragmentManager,
                            otmBottomSheetBuilder.tag
                        )
                    }
                    else {
                        submitPayment(saveCardCheckBox?.isChecked ?: false)
                        v?.isEnabled = false
                    }
                    CommonUIViewUtils.updateLayoutSecurity(requireActivity(), false)

                } else {
                    NetworkManager.registerReceiver(requireContext().applicationContext)
                    ViewUtils.showSnackBar(
                        requireContext().resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        requireActivity()
                    )
                }
            }

            R.id.tvRemoveOfferButton -> {
                // Acts only when MultipleClickHandler.isSafeOnClickListener returns true. It hides
                // the change-offer view, then resubmits the current input with removeOffer = true.
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    sharedViewModel?.showChangeOfferView(false)
                    viewModel?.submitPhoneNumber(phoneInput?.text.toString(), removeOffer = true)
                }
            }

            R.id.tvOfferDetails -> {
                sharedViewModel?.setOfferDetailsVisible(true)
            }

        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (v?.id) {
            R.id.etPhone -> {
                viewModel?.onPhoneFocusChanged(hasFocus)
            }
        }
    }

    //OFFERS CODE

    private fun onOffersChanged(offersChanged: Boolean?) {
        // Counts distinct offer keys across the selected offer map. Two entries with the same key
        // count as one, and that case shows the title and description of the first map key. More
        // than one distinct key shows a count title and hides the discount. Zero hides the offer
        // row.
        if (offersChanged == true) {
            changeOfferOption?.visibility = View.VISIBLE
            val offersSet = hashSetOf<String>()
            InternalConfig.selectedOfferInfo?.offerMap?.values?.forEach {
                it.offerKey?.let { offerKey -> offersSet.add(offerKey) }
            }
            val totalOffers = offersSet.count()
            if (totalOffers > 1) {
                offerTitle?.text = requireContext().getString(R.string.payu_offer_applied_text, totalOffers.toString())
                offerDiscount?.visibility = View.GONE
            } else if (totalOffers == 1) {
                val key = InternalConfig.selectedOfferInfo?.offerMap?.keys?.first()
                offerTitle?.text = InternalConfig.selectedOfferInfo?.offerMap?.get(key)?.title
                offerDiscount?.visibility = View.VISIBLE
                offerDiscount?.text = InternalConfig.selectedOfferInfo?.offerMap?.get(key)?.description
            } else {
                changeOfferOption?.visibility = View.GONE
            }

            // Only SKU offers show the offer details link.
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                offerDetails?.visibility = View.VISIBLE
            } else {
                offerDetails?.visibility = View.GONE
            }

            // Prompts only for an offer that is neither auto-applied nor validated, after the user
            // has chosen an option. Because the checks compare with false, a null offer or null
            // flags never prompt.
            if (InternalConfig.selectedOfferInfo?.isAutoApply == false &&
                InternalConfig.selectedOfferInfo?.isValidated == false &&
                InternalConfig.isPaymentOptionSelected && sharedViewModel != null
            ) {
                sharedViewModel?.updateOfferPrompt(viewModel?.currentOption, true)
            }
        } else {
            changeOfferOption?.visibility = View.GONE
        }
    }

    /**
     * Shows the offer-applied label only when an offer is selected, it is valid or auto-applied,
     * and a payment option has been chosen. Every other case hides it.
     */
    private fun onOfferApplicableChanged(isApplicable: Boolean?) {
        if (isApplicable == true) {
            val bankCode = Utils.getValueFromPaymentOption(
                "bankCode",
                paymentModel?.paymentOption?.otherParams as? HashMap<*, *>
            ).toString()
            if (Utils.isOfferSelected() && (InternalConfig.selectedOfferInfo?.isValid == true || InternalConfig.selectedOfferInfo?.isAutoApply == true)
                && InternalConfig.isPaymentOptionSelected
            ) {
                offerAppliedView?.visibility = View.VISIBLE
            } else offerAppliedView?.visibility = View.GONE
        } else offerAppliedView?.visibility = View.GONE
    }

    /**
     * The snackbar is shown only while the activity is neither destroyed nor finishing, so a late
     * event does not touch a closing screen.
     */
    private fun showPaymentOptionError(showError: Boolean?) {
        if (activity != null && !requireActivity().isDestroyed && activity != null && !requireActivity().isFinishing) {
            ViewUtils.showSnackBar(
                getString(R.string.payu_payment_option_error_message),
                R.drawable.payu_emi,
                requireActivity()
            )
        }
    }

    /**
     * Uses an empty list when the shared view model gives none. This only shows the account list.
     * A false value leaves it as it was.
     */
    private fun showTpvAccounts(showTvpAccounts: Boolean?) {
        if (showTvpAccounts == true) {
            val accounts = sharedViewModel?.tpvAccounts() ?: ArrayList()
            tpvAccountOptions?.visibility = View.VISIBLE
            tpvInfo?.text = requireContext().getString(R.string.payu_tpv_info_summary)
            recommendedOptions?.layoutManager =
                LinearLayoutManager(
                    context, LinearLayoutManager.HORIZONTAL, false
                )
            recommendedOptions?.adapter = HorizontalTilesAdapter(
                accounts
            )
        }
    }

    /**
     * getContentIfNotHandled gives the value only the first time. A repeat delivery of the same
     * event gives null, which is passed on as false.
     */
    private fun onShowChangeOffer(showOffer: Event<Boolean>?) {
        sharedViewModel?.let {
            it.showChangeOfferView(showOffer?.getContentIfNotHandled() ?: false, false)
        }

    }

    /**
     * Opens the offer details sheet at most once per event, for the shared view model's selected
     * payment option.
     */
    private fun onShowOfferDetails(showDetails: Event<Boolean>?) {
        if (showDetails?.getContentIfNotHandled() == true) {
            OfferDetailsSheet(requireContext())
                .showDetails(sharedViewModel?.selectedPaymentOption)
        }
    }

    /**
     * Uses the offer's failure reason, or a generic message when there is none. It then clears the
     * selected offer, so later charge updates and offer checks act as if no offer was chosen.
     */
    private fun onOfferFailure(offerResult: Pair<Event<*>?, *>?) {
        if (offerResult?.first?.getContentIfNotHandled() != null) {
            val message = InternalConfig.selectedOfferInfo?.failureReason
                ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this)
            InternalConfig.selectedOfferInfo = null
            ViewUtils.showSnackBar(
                message, R.drawable.verification, requireActivity(), R.color.payu_color_FCE9E9
            )
        }
    }

    /**
     * Fee combinations are used only when the merchant has not passed an additional charge. Then
     * the charge is the payment amount minus the instant discount, with the base fee and tax taken
     * from the first convenience-fee entry. With an amount of 500 and a discount of 50, that gives
     * 450.0.
     */
    private fun onPaymentOptionChanged(option: PaymentOption?) {
        option?.let {
            val additionalChargePassedByMerchant = Utils.isAdditionalChargePassedByMerchant
            if (it.feeCombinations != null && !additionalChargePassedByMerchant) {
                it.feeCombinations?.let { fee ->
                    sharedViewModel?.let { vm ->
                        vm.updateCharges(
                            amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
                                ?.toDouble()?.minus(InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0),
                            baseFee = fee.convenienceFeeCharges.firstOrNull()?.baseFee,
                            taxAmount = fee.convenienceFeeCharges.firstOrNull()?.taxAmount,
                            offerApplied = (InternalConfig.selectedOfferInfo != null)
                        )
                    }
                }
            } else {
                // On this path charges change only for a non-null, non-zero additional charge. A
                // zero charge leaves the previously shown charges in place.
                sharedViewModel?.let { vm ->
                    if (it.additionalCharge != null && it.additionalCharge != 0.0) {
                        vm.updateCharges(
                            amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(
                                InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
                            ),
                            additionalCharge = it.additionalCharge, gst = it.gstValue,
                            offerApplied = InternalConfig.selectedOfferInfo != null
                        )
                    }
                }
            }
        }
    }
    /**
     * The settings button of the OTM sheet submits without asking to save the option.
     */
    private fun onSettingsClick(view: View?) {
        submitPayment(isWalletChecked = false)
    }



    private fun onPrivacyClick(view: View?) {
        ViewUtils.openPrivacyUrl(requireActivity())
    }

    /**
     * Logs the make-payment analytics event whenever there is a current option and the activity is
     * alive. The submission itself runs only when MultipleClickHandler.isSafeOnClickListener
     * returns true. It writes the trimmed input into the current option according to paymentType
     * and passes the model and toolbar to updatePaymentState. Without a current option it sets
     * paymentOptionError, which shows the error snackbar.
     */
    private fun submitPayment(isWalletChecked: Boolean) {

        viewModel?.currentOption?.let { paymentOption ->
            if (activity != null && !requireActivity().isFinishing) {
                val analyticsContext: Context = requireActivity().applicationContext
                AnalyticsUtils.logMakePaymentEvent(
                    analyticsContext,
                    paymentOption,
                    "L3 ${paymentOption.paymentType}",
                    "New VPA"
                )
            }
        }
        viewModel?.let { vm ->
            val number = phoneInput?.text.toString()
            if (MultipleClickHandler.isSafeOnClickListener()) {
                val trimmedNumber = number.trim()
                // Wallet and EMI cast currentOption directly, so paymentType must match the
                // option's class. UPI checks the type and shows an error message instead. Any
                // other type does nothing.
                if (vm.currentOption != null) {
                    when (vm.paymentType) {
                        PaymentType.WALLET -> {
                            val option = vm.currentOption as WalletOption
                            option.phoneNumber = trimmedNumber
                            SdkUiInitializer.apiLayer?.updatePaymentState(
                                Utils.getPaymentModel(option, vm.paymentFlowState),
                                ViewUtils.getToolbar(vm.application, option.additionalCharge)
                            )
                        }

                        PaymentType.UPI -> {
                            val option = vm.currentOption
                            if (option is UPIOption) {
                                // Only UPI carries the save choice, taken from the checkbox or
                                // false from the OTM settings button.
                                option.shouldSaveCard = isWalletChecked
                                // A number containing '@' is a VPA, anything else is a phone number
                                if (number.contains('@')) {
                                    // The '@' test runs on the raw input but the trimmed text is
                                    // stored, so " name@bank " is saved as "name@bank".
                                    option.vpa = trimmedNumber
                                } else {
                                    // A phone-number UPI payment replaces the option's otherParams
                                    // with just these two entries.
                                    val otherParams = HashMap<String, String>()
                                    otherParams["bankCode"] = "TEZOMNI"
                                    otherParams["pg"] = "UPI"
                                    option.phoneNumber = trimmedNumber
                                    option.otherParams = otherParams
                                }
                                SdkUiInitializer.apiLayer?.updatePaymentState(
                                    Utils.getPaymentModel(option, vm.paymentFlowState),
                                    ViewUtils.getToolbar(vm.application, option.additionalCharge)
                                )
                            } else {
                                vm.showErrorMessage(
                                    vm.application.getString(R.string.payu_please_try_another_payment)
                                )
                            }
                        }

                        PaymentType.EMI -> {
                            val option = vm.currentOption as EMIOption
                            option.phoneNumber = trimmedNumber
                            SdkUiInitializer.apiLayer?.updatePaymentState(
                                Utils.getPaymentModel(option, vm.paymentFlowState),
                                ViewUtils.getToolbar(vm.application, option.additionalCharge)
                            )
                        }

                        PaymentType.BNPL -> {
                            // BNPL uses the base option type without a cast and submits only when
                            // a payment model is built.
                            vm.currentOption?.phoneNumber = trimmedNumber
                            vm.currentOption?.let { Utils.getPaymentModel(it, vm.paymentFlowState) }?.let { model ->
                                SdkUiInitializer.apiLayer?.updatePaymentState(
                                    model,
                                    ViewUtils.getToolbar(vm.application, vm.currentOption?.additionalCharge)
                                )
                            }
                        }

                        else -> {
                        }
                    }
                } else {
                    vm.paymentOptionError.value = true
                }
            }
        }
    }

    /**
     * Observes timer changes for later updates, then renders the current value right away so the
     * panel is filled without waiting for the observer. With an empty timer it leaves the panel's
     * visibility unchanged.
     */
    private fun observeGlobalVault() {
        if (globalVaultView == null) {
            globalVaultView = view?.findViewById(R.id.rlGlobalVaultPhoneStting)
        }

        sharedViewModel?.globalVaultNumber?.observe(viewLifecycleOwner) { timeText ->
           updateGlobalVaultView(timeText)
        }

        val timeText =  sharedViewModel?.globalVaultNumber?.value
        if (!timeText.isNullOrEmpty()) {
            val tvTimer = globalVaultView?.findViewById<TextView>(R.id.tvTimer)
            val tv_global_vault_phone_number = globalVaultView?.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)
            val ivGV_settings = globalVaultView?.findViewById<ImageView>(R.id.ivGvSettings)
            tvTimer?.text = timeText

            val storedUserToken = sharedViewModel?.getStoredUserToken()
            tv_global_vault_phone_number?.text = storedUserToken

            // The number text and settings icon show only for a non-empty stored token. The panel
            // itself is shown whenever the timer text is non-empty.
            if(storedUserToken.isNullOrEmpty()) {
                tv_global_vault_phone_number?.visibility = View.GONE
                ivGV_settings?.visibility = View.GONE
            } else {
                tv_global_vault_phone_number?.visibility = View.VISIBLE
                ivGV_settings?.visibility = View.VISIBLE
            }
            globalVaultView?.visibility = View.VISIBLE
        }
    }

    /**
     * True refreshes the panel from the stored token. False sets the panel's visibility from the
     * timer text, then clears the selected option's error and posts the option again to
     * selectedOptionLive so its observers redraw it.
     */
    private fun onGlobalVaultChanged(globalVaultChanged: Boolean) {
        if (globalVaultChanged) {
            updateGlobalVaultState()
        } else {
            if (globalVaultView == null) {
                globalVaultView = view?.findViewById(R.id.rlGlobalVaultPhoneStting)
            }

            val timeText = sharedViewModel?.globalVaultNumber?.value
            if (!timeText.isNullOrEmpty()) {
                globalVaultView?.visibility = View.VISIBLE
                updateGlobalVaultState()
            } else {
                globalVaultView?.visibility = View.GONE
            }
            sharedViewModel?.let { vm->
                val live = vm.selectedOptionLive
                val cardOption = vm.selectedPaymentOption
                cardOption?.let {
                    it.error = ""
                }
                live.value = cardOption
            }
        }
    }
    /**
     * With no timer text, the panel shows for any non-null saved token, even an empty one, but
     * hides for null. With timer text it always shows. The settings icon shows only for a
     * non-empty token.
     */
    private fun updateGlobalVaultState() {
        if (globalVaultView == null) {
            globalVaultView = view?.findViewById(R.id.rlGlobalVaultPhoneStting)
        }
        val savedPhoneNumber = sharedViewModel?.getStoredUserToken()
        val tvPhoneNumber = globalVaultView?.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)
        val ivGvSettings = globalVaultView?.findViewById<ImageView>(R.id.ivGvSettings)
        tvPhoneNumber?.text = savedPhoneNumber
        ivGvSettings?.apply {
            visibility = if (savedPhoneNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        val timeText = sharedViewModel?.globalVaultNumber?.value
        if (timeText.isNullOrEmpty()){
            if (savedPhoneNumber != null){
                globalVaultView?.visibility = View.VISIBLE
            }else{
                globalVaultView?.visibility = View.GONE
            }
        }else{
            globalVaultView?.visibility = View.VISIBLE
        }
    }

    /**
     * Called by the timer observer. The panel shows when either the timer text or the stored token
     * is non-empty. Unlike updateGlobalVaultState, an empty token with no timer hides it.
     */
    fun updateGlobalVaultView(timeText: String?) {
        val tvTimer = globalVaultView?.findViewById<TextView>(R.id.tvTimer)
        val tv_global_vault_phone_number = globalVaultView?.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)
        val ivGV_settings = globalVaultView?.findViewById<ImageView>(R.id.ivGvSettings)
        tvTimer?.text = timeText

        val storedUserToken = sharedViewModel?.getStoredUserToken()
        tv_global_vault_phone_number?.text = storedUserToken

        if(storedUserToken.isNullOrEmpty()) {
            tv_global_vault_phone_number?.visibility = View.GONE
            ivGV_settings?.visibility = View.GONE
        } else {
            tv_global_vault_phone_number?.visibility = View.VISIBLE
            ivGV_settings?.visibility = View.VISIBLE
        }

        globalVaultView?.visibility = if(!timeText.isNullOrEmpty() || !storedUserToken.isNullOrEmpty()) View.VISIBLE else View.GONE

    }

    companion object {
        /**
         * Lives in the companion object, so every instance of this fragment shares the one value.
         */
        var requestCodeBase = 0
    }

}
