/*
 * Runs the checkout screen where the user enters a phone number or UPI ID for a wallet, UPI, EMI
 * or BNPL payment, then submits it. onCreate reads the PaymentModel from the arguments.
 * onCreateView binds the views, takes the activity-scoped CheckoutViewModel2, builds a
 * fragment-scoped UpiViewModel from that model, and calls observeViewModel, which ties each
 * LiveData to the views it drives. Typing, verify taps and pay taps go to the UpiViewModel;
 * handlePayButtonClick writes the number into the selected option and hands a payment model to the
 * API layer. Offer state comes from InternalConfig, and global vault state comes from the shared
 * CheckoutViewModel2.
 */
package com.payu.ui.view.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender.SendIntentException
import android.os.Bundle
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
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
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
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
import com.payu.ui.view.customViews.MandateBottomSheetListener
import com.payu.ui.view.customViews.OfferAppliedDialog
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.UpiViewModel
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * fragment class to handle wallet operations
 */
class WalletFragment : Fragment(), View.OnClickListener,
    View.OnFocusChangeListener {

    /**
     * Used as the fragment tag when the mandate bottom sheet is shown from the pay button.
     */
    private val TAG = this::class.java.simpleName

    private companion object {
        var sInstanceCount = 0
    }

    /**
     * Set in onCreate from the "paymentModel" argument and null when there are no arguments; it
     * feeds the view model factory, the fee and tax fields in updateOfferAmounts, and the screen
     * name.
     */
    private var paymentModel: PaymentModel? = null
    /**
     * Fragment-scoped and created only while the activity is neither finishing nor destroyed, so
     * every use goes through a safe call; it owns the selected option, hintPending and most of the
     * LiveData observed here.
     */
    @JvmField var viewModel: UpiViewModel? = null
    /**
     * Activity-scoped, so it is shared with the other checkout screens; it holds amounts, offer
     * state and the global vault state.
     */
    private var paymentViewModel: CheckoutViewModel2? = null

    @JvmField var walletNameView: TextView? = null
    private var phoneLabelView: TextView? = null
    internal var verifyNumberView: TextView? = null
    @JvmField var verifiedTextView: TextView? = null
    private var offerAppliedView: TextView? = null
    private var gpayMessageLayout: RelativeLayout? = null
    @JvmField var footerWalletNameView: TextView? = null
    internal var payButton: Button? = null
    internal var walletFooterLayout: LinearLayout? = null
    internal var phoneNumberLayout: View? = null
    @JvmField var walletImage: ImageView? = null
    @JvmField var phoneEditText: EditText? = null
    internal var verifyProgressBar: ProgressBar? = null
    internal var verifiedImage: ImageView? = null

    private var siSummaryTitleView: TextView? = null
    private var siSummaryTitleLayout: ConstraintLayout? = null
    private var offerTitleView: TextView? = null
    private var offerDetailsView: TextView? = null
    private var removeOfferButton: TextView? = null
    private var changeOfferLayout: ConstraintLayout? = null
    /**
     * Request code for the phone-number hint picker; onActivityResult only handles results
     * carrying this code.
     */
    private val hintRequestCode = 1000
    private var horizontalList: RecyclerView? = null
    internal var pendingText = ""
    private var offerDiscountView: TextView? = null

    private var saveCardLayout: RelativeLayout? = null
    private var saveCardCheckBox: CheckBox? = null
    private var tpvAccountLayout: ConstraintLayout? = null
    private var tpvInfoView: TextView? = null
    private var recommendedList: RecyclerView? = null
    internal var consentTextView: TextView? = null
    /**
     * Starts empty and is replaced by the view model's upiHandles in onCreateView before it is
     * given to the horizontal handle adapter.
     */
    private var recommendedOptions: ArrayList<String> = ArrayList()
    /**
     * Bound in onCreateView; the global vault methods look it up again from the root view when it
     * is still null.
     */
    private var globalVaultView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateView, because the model read here is put into the factory map
        // that builds the UpiViewModel.
        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    /**
     * The order of the steps matters: views are bound first, then paymentViewModel is obtained,
     * then amounts are updated, then the UpiViewModel is created, and only then are observers
     * attached, because the observers write into the views and read both view models.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        inflater.inflate(R.layout.fragment_wallet, container, false).run {
            walletNameView = findViewById(R.id.tvWalletName)
            phoneLabelView = findViewById(R.id.tvPhoneNumberLabel)
            verifyNumberView = findViewById(R.id.tvVerifyNumber)
            verifiedTextView = findViewById(R.id.tvVerifiedText)
            offerAppliedView = findViewById(R.id.tvOfferAppliedView)
            footerWalletNameView = findViewById(R.id.tvFooterWalletName)
            payButton = findViewById(R.id.btnPay)
            walletFooterLayout = findViewById(R.id.llWalletFooter)
            walletImage = findViewById(R.id.ivWallet)
            val save = findViewById<SwitchCompat>(R.id.switchSaveWallet)
            verifyProgressBar = findViewById(R.id.pbVerify)
            verifiedImage = findViewById(R.id.ivVerified)
            phoneNumberLayout = findViewById(R.id.rlPhoneNumber)
            phoneEditText = findViewById(R.id.etPhone)
            siSummaryTitleView = findViewById(R.id.tv_si_summary_title)
            siSummaryTitleLayout = findViewById(R.id.tv_si_summary_title_layout)
            offerTitleView = findViewById(R.id.tvOfferTitle)
            offerDetailsView = findViewById(R.id.tvOfferDetails)
            removeOfferButton = findViewById(R.id.tvRemoveOfferButton)
            changeOfferLayout = findViewById(R.id.changeOfferOption)
            offerDiscountView = findViewById(R.id.tvOfferDisc)
            saveCardLayout = findViewById(R.id.rlSwitchSaveCard)
            saveCardCheckBox = findViewById(R.id.switchSaveCard)
            // Each of these goes to onClick, which dispatches on the tapped view's id.
            removeOfferButton?.setOnClickListener(this@WalletFragment)
            offerDetailsView?.setOnClickListener(this@WalletFragment)
            // Focus changes on the phone field recolour the pay button through onFocusChange.
            phoneEditText?.onFocusChangeListener = this@WalletFragment
            verifyNumberView?.setOnClickListener(this@WalletFragment)
            payButton?.setOnClickListener(this@WalletFragment)
            gpayMessageLayout = findViewById(R.id.rlGpayMessage)
            tpvAccountLayout = findViewById(R.id.tpvAccountOptions)
            tpvInfoView = findViewById(R.id.tvTpvInfo)
            // Looked up inside the recommendedOption container, so it stays null when that
            // container is missing; it is filled only when paymentStatus emits true.
            recommendedList =
                findViewById<ConstraintLayout>(R.id.recommendedOption)
                    ?.findViewById(R.id.rvrecommendedoptions)

            // Uses the configured primary colour when the API layer provides one, otherwise it
            // falls back to the SDK's default primary colour resource.
            ViewUtils.updateBackgroundColor(
                requireContext(),
                payButton,
                SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor,
                R.color.one_payu_colorPrimary
            )
            ViewUtils.updateButtonTextColor(
                payButton,
                SdkUiInitializer.getApiLayer()?.getConfig()?.baseTextColor
            )
            // Edits to the phone field are reported through an InputTextWatcher that holds this
            // fragment.
            phoneEditText?.addTextChangedListener(InputTextWatcher(this@WalletFragment))
            consentTextView = findViewById(R.id.tv_consent_text)
            globalVaultView = findViewById(R.id.rlGlobalVaultPhoneStting)
            // Needs globalVaultView from the line above; when that lookup returns null, no vault
            // click listeners are ever attached.
            bindGlobalVaultListeners()

            val activity = activity
            // Throws when the fragment has no activity, so later code can rely on paymentViewModel
            // being set.
            paymentViewModel = activity?.let {
                ViewModelProvider(it).get(CheckoutViewModel2::class.java)
            } ?: throw Exception("Invalid Activity")
            // Placed after paymentViewModel is assigned because it calls updateAmounts on it.
            updateOfferAmounts()
            // The factory receives the payment model under "paymentModel"; with no model, the map
            // is empty.
            val hashMap: HashMap<String, Any?> = hashMapOf()
            paymentModel?.let {
                hashMap["paymentModel"] = it
            }
            // When the activity is finishing or destroyed, viewModel stays null, and the
            // observers, handle list and pay logic below become no-ops through safe calls.
            if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                viewModel = ViewModelProvider(
                    this@WalletFragment,
                    CheckoutViewModelFactory(requireActivity().application, hashMap)
                ).get(UpiViewModel::class.java)
            }
            // The screen name is "L3 " followed by the payment type, for example "L3 WALLET"; with
            // no payment model, the template prints "L3 null".
            paymentViewModel?.screenNameLiveData?.value =
                "L3 ${paymentModel?.paymentOption?.paymentType}"

            // The field gets focus first and the button is coloured for the focused state, which
            // matches what onFocusChange would apply.
            phoneEditText?.requestFocus()
            viewModel?.applyButtonColor(true)
            observeViewModel()
            // The handle suggestions list is created hidden and is shown or rebuilt only when
            // fetchLiveData emits.
            viewModel?.let { upiViewModel ->
                recommendedOptions = upiViewModel.upiHandles
                horizontalList = findViewById(R.id.list)
                horizontalList?.layoutManager = LinearLayoutManager(
                    this@WalletFragment.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
                horizontalList?.adapter =
                    HorizontalAdapter(recommendedOptions, VpaHandleUpdater(this@WalletFragment))
                horizontalList?.visibility = View.GONE
            }

            return this
        }
    }


    /**
     * Applies the configured protected-screen setting to the host activity while this fragment is
     * attached; with no config, protection is off.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        CommonUIViewUtils.updateLayoutSecurity(
            requireActivity(),
            SdkUiInitializer.getApiLayer()?.getConfig()
                ?.isProtectedScreen(requireActivity().applicationContext) ?: false
        )
    }

    /**
     * Turns layout protection off again for the activity when the fragment leaves it.
     */
    override fun onDetach() {
        super.onDetach()
        CommonUIViewUtils.updateLayoutSecurity(
            requireActivity(),
            false
        )
    }

    /**
     * Subscribes the vault row to timer updates, then fills it at once from the current timer
     * value. With a null or empty timer it returns after subscribing and leaves the row as it is,
     * so only later emissions update it. Called at the end of observeViewModel.
     */
    private fun refreshGlobalVault() {

        if (globalVaultView == null)
            globalVaultView = view?.findViewById(R.id.rlGlobalVaultPhoneStting)
        paymentViewModel?.globalVaultStateLiveData?.observe(viewLifecycleOwner) {
            updateGlobalVaultInfo(it)
        }

        val value = paymentViewModel?.globalVaultStateLiveData?.value
        if (value.isNullOrEmpty()) {
            return
        }

        val tvTimer = globalVaultView?.findViewById<TextView>(R.id.tvTimer)
        val gvPhone = globalVaultView?.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)
        val rightArrow = globalVaultView?.findViewById<ImageView>(R.id.ivGvSettings)
        tvTimer?.text = value

        val vaultNumber = paymentViewModel?.getVaultUserToken()
        gvPhone?.text = vaultNumber
        // A non-empty token such as "abc" shows both the number and the settings arrow; a null or
        // empty token hides both.
        val isVaultNumberAdded = vaultNumber.isNullOrEmpty().not()
        gvPhone?.visibility = if (isVaultNumberAdded) View.VISIBLE else View.GONE
        rightArrow?.visibility = if (isVaultNumberAdded) View.VISIBLE else View.GONE
        // Here the row is always shown, because this point is reached only when the timer is
        // non-empty.
        globalVaultView?.visibility = View.VISIBLE
    }

    /**
     * Observer for the vault timer. Unlike refreshGlobalVault, it can also hide the whole row:
     * with an empty timer and no vault token the row goes GONE, and with an empty timer and a
     * token it stays VISIBLE.
     */
    private fun updateGlobalVaultInfo(timer: String?) {
        val tvTimer = globalVaultView?.findViewById<TextView>(R.id.tvTimer)
        val gvPhone = globalVaultView?.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)
        val rightArrow = globalVaultView?.findViewById<ImageView>(R.id.ivGvSettings)
        tvTimer?.text = timer

        val vaultNumber = paymentViewModel?.getVaultUserToken()
        gvPhone?.text = vaultNumber
        val isVaultNumberAdded = vaultNumber.isNullOrEmpty().not()
        gvPhone?.visibility = if (isVaultNumberAdded) View.VISIBLE else View.GONE
        rightArrow?.visibility = if (isVaultNumberAdded) View.VISIBLE else View.GONE

        // the vault row stays visible while a timer runs or a vault number is known
        globalVaultView?.visibility = when {
            !timer.isNullOrEmpty() -> View.VISIBLE
            isVaultNumberAdded -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Tapping either the vault phone number or its arrow opens the shared view model's vault
     * logout sheet; bound once, from onCreateView.
     */
    private fun bindGlobalVaultListeners() {
        val gvPhone = globalVaultView?.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)
        val gvRightArrow = globalVaultView?.findViewById<ImageView>(R.id.ivGvSettings)

        gvPhone?.setOnClickListener {
            paymentViewModel?.showGlobalVaultLogoutSheet()
        }
        gvRightArrow?.setOnClickListener {
            paymentViewModel?.showGlobalVaultLogoutSheet()
        }
    }

    /**
     * Launches the hint picker only when the view model and context exist and no picker is already
     * pending. hintPending is set only after a successful launch and is cleared in
     * onActivityResult, so repeated walletSim emissions do not open stacked pickers.
     */
    internal fun requestPhoneHint() {
        val upiViewModel = viewModel
        val context = this.context
        if (upiViewModel != null && !upiViewModel.hintPending && context != null) {

            // Asks the credentials hint picker for phone-number identifiers only.
            val request = HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()
            val credentialsOptions = CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build()

            val credentialsClient = Credentials.getClient(
                context, credentialsOptions
            )

            val intent = credentialsClient.getHintPickerIntent(request)
            try {
                // Launched from the fragment, so the result returns to this fragment's
                // onActivityResult with hintRequestCode.
                startIntentSenderForResult(
                    intent.intentSender, hintRequestCode, null,
                    0, 0, 0, null
                )
                viewModel?.hintPending = true

            } catch (e: SendIntentException) {
                // On failure hintPending stays false, so a later walletSim emission can try again.
                e.printStackTrace()
            }
        }
    }

    /**
     * Recomputes the shared amounts. When the selected offer has a total discounted amount, that
     * amount is passed with isOfferApplied true; otherwise no amount is passed. In both branches a
     * null GST flat value is sent as 0.0, and the additional charge and GST percentage come from
     * the payment model's option.
     */
    private fun updateOfferAmounts() {
        if (InternalConfig.selectedOfferInfo?.totalDiscountedAmount != null) {
            paymentViewModel?.updateAmounts(
                amount =
                    InternalConfig.selectedOfferInfo?.totalDiscountedAmount,
                cfFromRes = paymentModel?.paymentOption?.additionalCharge,
                taxValFlat = paymentModel?.paymentOption?.gstValue ?: 0.0,
                taxValPer = paymentModel?.paymentOption?.gstPercentageValue,
                isOfferApplied = true
            )

        } else
            paymentViewModel?.updateAmounts(
                cfFromRes = paymentModel?.paymentOption?.additionalCharge,
                taxValFlat = paymentModel?.paymentOption?.gstValue ?: 0.0,
                taxValPer = paymentModel?.paymentOption?.gstPercentageValue
            )
    }

    /**
     * Attaches every observer to viewLifecycleOwner, so each one is removed when the view is
     * destroyed and re-attached on the next onCreateView. It also sets the save-card row once and
     * finishes by filling the global vault row.
     */
    private fun observeViewModel() {
        // Token and phone emissions both replace the field text; only phoneLiveData also moves the
        // cursor to the end.
        viewModel?.tokenLiveData?.observe(viewLifecycleOwner) {
            phoneEditText?.setText(it)
        }

        viewModel?.titleLiveData?.observe(viewLifecycleOwner) {
            walletNameView?.text = it
        }

        viewModel?.subtitleLiveData?.observe(viewLifecycleOwner) {
            footerWalletNameView?.text = it
        }

        viewModel?.hintLiveData?.observe(viewLifecycleOwner) {
            phoneLabelView?.text = it
        }

        viewModel?.resetLiveData?.observe(viewLifecycleOwner) {
            walletFooterLayout?.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel?.walletImageLiveData?.observe(viewLifecycleOwner) { imageDetails ->
            ImageViewUtils.setImage(walletImage, imageDetails)
        }

        viewModel?.inputTypeLiveData?.observe(viewLifecycleOwner) {
            phoneEditText?.inputType = it
        }

        // The global flag is set first because onOffersChanged and onOfferStateChanged read it.
        // The option is then reported without a fee fetch, amounts are recomputed, and the
        // convenience fee is updated with eligibility false using the current field text.
        viewModel?.optionSetupDoneLiveData?.observe(viewLifecycleOwner) {
            if (it) {
                InternalConfig.isPaymentOptionSelected = true
                paymentViewModel?.onPaymentOptionSelected(
                    paymentOption = viewModel?.selectedOption,
                    fetchConvenienceFee = false
                )
                updateOfferAmounts()
                viewModel?.updateConvenienceFee(
                    textFieldValue = phoneEditText?.text.toString(),
                    eligibility = false
                )
            }
        }

        // Disabling the pay button also hides the offer-applied label; enabling it does not show
        // the label again, since onOfferStateChanged decides that.
        viewModel?.verifyEnabledLiveData?.observe(viewLifecycleOwner) {
            if (it)
                ViewUtils.enableView(payButton)
            else {
                ViewUtils.disableView(payButton)
                offerAppliedView?.visibility = View.GONE
            }
        }

        // The verify text is enabled and given the configured primary colour, or disabled and
        // greyed.
        viewModel?.numberProcessingLiveData?.observe(viewLifecycleOwner) {
            if (it) {
                verifyNumberView?.isEnabled = true
                ViewUtils.updateTextColor(
                    requireContext(),
                    verifyNumberView,
                    SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                verifyNumberView?.isEnabled = false
                verifyNumberView?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.payu_color_8f9dbd
                    )
                )
            }
        }

        viewModel?.verifyingLiveData?.observe(viewLifecycleOwner) {
            if (it) {
                verifyProgressBar?.visibility = View.VISIBLE
                // The progress bar is tinted only when a non-empty primary colour is configured;
                // otherwise it keeps its layout colour.
                if (!SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor.isNullOrEmpty()) {
                    ViewUtils.changeProgressBarColor(
                        verifyProgressBar,
                        SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor
                    )
                }
            } else {
                verifyProgressBar?.visibility = View.GONE
            }
        }

        viewModel?.verifiedLiveData?.observe(viewLifecycleOwner) {
            verifiedImage?.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel?.progressLiveData?.observe(viewLifecycleOwner) {
            verifyNumberView?.visibility = if (it) View.VISIBLE else View.GONE
        }

        // A String value means the field outline uses the configured primary colour with the
        // default resource as fallback; any other value is cast to Int and passed as is, and a
        // value that is neither type would throw ClassCastException.
        viewModel?.colorLiveData?.observe(viewLifecycleOwner) {
            if (it is String) {
                ViewUtils.updateStrokeColor(
                    requireActivity(),
                    phoneNumberLayout,
                    SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            } else {
                ViewUtils.updateStrokeColor(
                    requireContext(),
                    phoneNumberLayout,
                    it as Int
                )
            }
        }

        // A true emission opens the phone-number hint picker; false does nothing.
        viewModel?.walletSimLiveData?.observe(viewLifecycleOwner) {
            if (it) requestPhoneHint()
        }

        viewModel?.messageLiveData?.observe(viewLifecycleOwner) {
            verifiedTextView?.text = it
        }

        viewModel?.messageColorLiveData?.observe(viewLifecycleOwner) {
            verifiedTextView?.setTextColor(ContextCompat.getColor(requireContext(), it))
        }

        // The keyboard is hidden while a payment is loading and shown again when loading ends.
        viewModel?.paymentLoading?.observe(viewLifecycleOwner) {
            if (it)
                ViewUtils.hideSoftKeyboardFromToken(requireActivity(), phoneEditText)
            else
                ViewUtils.showSoftKeyboard(requireActivity())
        }

        viewModel?.errorVisibleLiveData?.observe(viewLifecycleOwner) {
            verifiedTextView?.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel?.siAvailableLiveData?.observe(viewLifecycleOwner) {
            gpayMessageLayout?.visibility = if (it) View.VISIBLE else View.GONE
        }

        // Puts the cursor after the last character, so the user can keep typing at the end of the
        // set number.
        viewModel?.phoneLiveData?.observe(viewLifecycleOwner) {
            phoneEditText?.setText(it)
            phoneEditText?.setSelection(it.length)
        }

        // Replaces all filters on the field with a single length limit.
        viewModel?.inputLengthLiveData?.observe(viewLifecycleOwner) {
            phoneEditText?.filters = arrayOf<InputFilter>(LengthFilter(it!!))
        }

        // Consent visibility is written by both this stream and customNoteLiveData, so whichever
        // emits last decides it; an empty custom note hides the consent even after a VPA is
        // verified.
        viewModel?.vpaVerifiedLiveData?.observe(viewLifecycleOwner) {
            consentTextView?.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel?.customNoteLiveData?.observe(viewLifecycleOwner) {
            if (it.isNullOrEmpty()) {
                consentTextView?.visibility = View.GONE
            } else {
                consentTextView?.visibility = View.VISIBLE
                consentTextView?.text = it
            }
        }

        viewModel?.consentColorLiveData?.observe(viewLifecycleOwner) {
            consentTextView?.setTextColor(ContextCompat.getColor(requireContext(), it))
        }

        // A non-empty summary shows the SI title row; an empty one does not hide a row that is
        // already shown.
        viewModel?.siSummaryLiveData?.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                siSummaryTitleLayout?.visibility = View.VISIBLE
                siSummaryTitleView?.text = it
            }
        }

        // Shakes the message view on an SI error to draw attention to it.
        viewModel?.siErrorLiveData?.observe(viewLifecycleOwner) {
            if (it) ViewUtils.shakeAnimationInView(verifiedTextView!!)
        }

        // On true the adapter is rebuilt from upiHandlesCopy rather than the list given in
        // onCreateView, then the list is shown; on false the list is hidden.
        viewModel?.fetchLiveData?.observe(viewLifecycleOwner) {
            if (it) {
                horizontalList?.adapter =
                    HorizontalAdapter(viewModel!!.upiHandlesCopy, VpaHandleUpdater(this))
                horizontalList?.visibility = View.VISIBLE
            } else {
                horizontalList?.visibility = View.GONE
            }
        }

        // Negative positions are ignored, so the cursor is moved only for valid indexes.
        viewModel?.cursorPositionLiveData?.observe(viewLifecycleOwner) {
            if (it >= 0) phoneEditText?.setSelection(it)
        }

        // Offer visibility and offer status from the shared view model drive the change-offer row
        // and the offer-applied label.
        paymentViewModel?.showChangeOfferLiveData?.observe(viewLifecycleOwner) {
            onOffersChanged(it)
        }
        paymentViewModel?.offerStatus?.observe(viewLifecycleOwner) {
            onOfferStateChanged(it)
        }
        // infoLiveData is set to true when Pay is tapped with no selected option. Any emission
        // shows the generic payment-option error.
        viewModel?.infoLiveData?.observe(viewLifecycleOwner) {
            showPaymentOptionError()
        }

        // The event's content is read once; an already handled event gives null, which is passed
        // as false.
        viewModel?.offerApplied?.observe(viewLifecycleOwner) { isAlreadyApplied ->
            paymentViewModel?.showChangeOfferView(
                isAlreadyApplied.getContentIfNotHandled() ?: false,
                false
            )
        }

        // The offer-applied dialog opens only for an unhandled event whose content is true.
        viewModel?.offerApplicable?.observe(viewLifecycleOwner) {
            if (it.getContentIfNotHandled() == true) {
                OfferAppliedDialog(requireContext()).showOfferAppliedDialog(
                    paymentViewModel?.selectedPaymentOption
                )
            }
        }

        // The failure reason is read before selectedOfferInfo is cleared; reversing the two steps
        // would always show the generic not-applicable text.
        viewModel?.offerMessage?.observe(viewLifecycleOwner) { (offerError) ->
            offerError.getContentIfNotHandled()?.let {
                val failureReason = InternalConfig.selectedOfferInfo?.failureReason
                InternalConfig.selectedOfferInfo = null
                ViewUtils.showSnackBar(
                    failureReason
                        ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this),
                    R.drawable.verification,
                    requireActivity(),
                    R.color.payu_color_FCE9E9
                )
            }
        }

        // On true, the account tiles from the shared view model fill the TPV row in a horizontal
        // list; a null tile list becomes an empty one. False leaves the row unchanged.
        paymentViewModel?.paymentStatus?.observe(
            viewLifecycleOwner
        ) {
            if (it) {
                val userAccountTiles =
                    paymentViewModel?.getUserAccountTiles() ?: ArrayList()
                tpvAccountLayout?.visibility = View.VISIBLE
                tpvInfoView?.text =
                    requireContext().getString(R.string.payu_tpv_info_summary)
                recommendedList?.layoutManager =
                    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                val horizontalTilesAdapter = HorizontalTilesAdapter(userAccountTiles)
                recommendedList?.adapter = horizontalTilesAdapter
            }
        }

        // Runs once for each observeViewModel call, not per emission. The save-card toggle is
        // shown and pre-checked only when quick pay and its bottom sheet are both enabled and the
        // transaction is not SI.
        if (InternalConfig.isQuickPayEnabled && InternalConfig.isQuickPayBottomSheetEnabled && !Utils.isSiTxn()) {
            saveCardLayout?.visibility = View.VISIBLE
            saveCardCheckBox?.isChecked = true
        } else {
            saveCardLayout?.visibility = View.GONE
            saveCardCheckBox?.isChecked = false
        }

        // Recomputes the amounts when the fee details for the chosen option arrive; a null option
        // is ignored.
        viewModel?.feeLiveData?.observe(viewLifecycleOwner) { paymentOption ->
            if (paymentOption != null) {
                val isMerchantPassedConvFeeOBJ = Utils.isAdditionalChargePassedByMerchant()
                val feeCombinations = paymentOption.feeCombinations
                when {
                    (feeCombinations != null && !isMerchantPassedConvFeeOBJ) -> {
                        // Fee combinations are used only when the merchant did not pass an
                        // additional charge themselves. Only the first convenience-fee entry
                        // counts, and an empty list sends a null convenienceFee and convenienceFeeTax.
                        paymentViewModel?.updateAmounts(
                            amount =
                            SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.amount?.run {
                                // The payable amount is the merchant amount minus the selected
                                // offer's instant discount. For example, an amount of 500 with an
                                // instant discount of 50.0 gives 450.0. With no offer selected,
                                // 0.0 is subtracted and isOfferApplied is false.
                                toDouble() - (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
                            },
                            isOfferApplied = InternalConfig.selectedOfferInfo != null,
                            convenienceFee = feeCombinations.convenienceFeeCharges.firstOrNull()?.baseFee,
                            convenienceFeeTax = feeCombinations.convenienceFeeCharges.firstOrNull()?.taxAmount
                        )
                    }
                    (paymentOption.additionalCharge != null && paymentOption.additionalCharge != 0.0) -> {
                        // Used only when the first branch did not match and the option carries a
                        // non-zero additional charge. For example, an amount of 500 with no offer
                        // gives 500.0, and the charge is passed as cfFromRes with the flat GST.
                        // With a null or 0.0 charge in this case, the amounts are not updated.
                        paymentViewModel?.updateAmounts(
                            amount =
                            SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.amount?.run {
                                toDouble() - (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
                            },
                            isOfferApplied = InternalConfig.selectedOfferInfo != null,
                            cfFromRes = paymentOption.additionalCharge,
                            taxValFlat = paymentOption.gstValue,
                        )
                    }
                }
            }
        }

        // Login changes to the global vault redraw or hide the vault row.
        paymentViewModel?.isUserLoggedInLiveData?.observe(viewLifecycleOwner) {
            onGlobalVaultChanged(it)
        }

        // Runs last so the vault row reflects the state present when the observers are attached.
        refreshGlobalVault()
    }

    /**
     * Counts distinct offerKey values in the selected offer map. For example, entries keyed A, A
     * and B give 2, so the title shows the count and the discount line is hidden. Exactly one
     * distinct key shows the title and description of the map's first key. Zero keys hide the row.
     */
    private fun onOffersChanged(isOfferVisible: Boolean?) {
        if (isOfferVisible == true) {
            changeOfferLayout?.visibility = View.VISIBLE
            val offerKeys = HashSet<String>()
            InternalConfig.selectedOfferInfo?.offerMap?.values?.forEach { offerInfo ->
                offerInfo.offerKey?.let { offerKeys.add(it) }
            }
            val offerCount = offerKeys.size
            if (offerCount > 1) {
                offerTitleView?.text = requireContext().getString(
                    R.string.payu_offer_applied_text,
                    offerCount.toString()
                )
                offerDiscountView?.visibility = View.GONE
            } else if (offerCount == 1) {
                val offerKey = InternalConfig.selectedOfferInfo?.offerMap?.keys?.first()
                offerTitleView?.text = offerKey?.let {
                    InternalConfig.selectedOfferInfo?.offerMap?.get(it)
                }?.title
                offerDiscountView?.visibility = View.VISIBLE
                offerDiscountView?.text = offerKey?.let {
                    InternalConfig.selectedOfferInfo?.offerMap?.get(it)
                }?.description
            } else {
                changeOfferLayout?.visibility = View.GONE
            }

            // Only SKU offers show the tappable details link, which opens the SKU details through
            // onClick.
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                offerDetailsView?.visibility = View.VISIBLE
            } else {
                offerDetailsView?.visibility = View.GONE
            }

            // When a manually chosen offer has not been validated yet and an option is already
            // selected, the option is reported again with a fee fetch, so the offer can be checked
            // against it.
            if (InternalConfig.selectedOfferInfo?.isAutoApply == false &&
                InternalConfig.selectedOfferInfo?.isValidated == false &&
                InternalConfig.isPaymentOptionSelected
            ) {
                paymentViewModel?.onPaymentOptionSelected(
                    paymentOption = viewModel?.selectedOption,
                    fetchConvenienceFee = true
                )
            }
        } else {
            changeOfferLayout?.visibility = View.GONE
        }
    }

    /**
     * The offer-applied label is shown only when an offer is selected, the offer is valid or
     * auto-applied, and a payment option is selected; any other state hides it.
     */
    private fun onOfferStateChanged(isOfferApplied: Boolean) {
        if (isOfferApplied) {
            Utils.getValueFromPaymentOption(
                "bankCode",
                paymentModel?.paymentOption?.otherParams as? HashMap<String, Any?>
            ).toString()
            if (Utils.isOfferSelected() &&
                (InternalConfig.selectedOfferInfo?.isValid == true ||
                        InternalConfig.selectedOfferInfo?.isAutoApply == true) &&
                InternalConfig.isPaymentOptionSelected
            ) {
                offerAppliedView?.visibility = View.VISIBLE
            } else {
                offerAppliedView?.visibility = View.GONE
            }
        } else {
            offerAppliedView?.visibility = View.GONE
        }
    }

    private fun showPaymentOptionError() {
        // A null activity fails both comparisons, so the snackbar is skipped when the fragment is
        // detached as well as when the activity is finishing or destroyed.
        if (activity?.isDestroyed == false && activity?.isFinishing == false) {
            ViewUtils.showSnackBar(
                getString(R.string.payu_payment_option_error_message),
                R.drawable.payu_emi,
                activity
            )
        }
    }

    /**
     * True redraws the vault row from the token and timer. False shows the row only while a timer
     * value is present, then clears the selected option's error.
     */
    private fun onGlobalVaultChanged(isChanged: Boolean) {
        if (isChanged) {
            updateGlobalVaultView()
        } else {
            if (globalVaultView == null)
                globalVaultView = view?.findViewById(R.id.rlGlobalVaultPhoneStting)
            if (!paymentViewModel?.globalVaultStateLiveData?.value.isNullOrEmpty()) {
                globalVaultView?.visibility = View.VISIBLE
                updateGlobalVaultView()
            } else {
                globalVaultView?.visibility = View.GONE
            }
            // The selected option's error is cleared and the option is re-posted, so observers of
            // bankItemError (the bank list's item-error stream) redraw it. With no selected
            // option, null is posted.
            paymentViewModel?.let { checkoutViewModel ->
                checkoutViewModel.bankItemError.value =
                    checkoutViewModel.selectedPaymentOption?.apply { error = "" }
            }
        }
    }

    /**
     * Writes the vault token into the phone text and shows the settings arrow only for a non-empty
     * token. The row stays visible while a timer value is present; otherwise, for example with a
     * null timer and an empty token, it is hidden.
     */
    private fun updateGlobalVaultView() {
        if (globalVaultView == null)
            globalVaultView = view?.findViewById(R.id.rlGlobalVaultPhoneStting)

        val token = paymentViewModel?.getVaultUserToken()
        val tvPhone = globalVaultView?.findViewById<TextView>(R.id.tvGlobalVaultPhoneNumber)
        val ivSetting = globalVaultView?.findViewById<ImageView>(R.id.ivGvSettings)

        tvPhone?.text = token
        ivSetting?.visibility = if (token.isNullOrEmpty()) View.GONE else View.VISIBLE

        val timer = paymentViewModel?.globalVaultStateLiveData?.value
        if (timer.isNullOrEmpty()) {
            globalVaultView?.visibility = if (!token.isNullOrEmpty()) View.VISIBLE else View.GONE
        } else {
            globalVaultView?.visibility = View.VISIBLE
        }
    }

    //region click listeners
    private fun submitPayment(isSaveCard: Boolean) {
        // The payment event is logged with the label "L3 " plus the option's type and "New VPA",
        // and only when the view model, option and activity exist and the activity is not
        // finishing. Submission then happens even if logging was skipped.
        val option = viewModel?.selectedOption

        if (viewModel != null && option != null && activity != null && !requireActivity().isFinishing)
            AnalyticsUtils.logMakePaymentEvent(
                requireActivity().applicationContext,
                option,
                "L3 ${option.paymentType}",
                "New VPA"
            )
        viewModel?.let {
            it.handlePayButtonClick(
                phoneEditText?.text.toString(),
                isSaveCard
            )
        }
    }

    /**
     * An extension on UpiViewModel, so selectedOption, paymentType, paymentFlowState, application
     * and infoLiveData are the view model's own. Taps too close together are ignored. With no
     * selected option, infoLiveData becomes true and its observer shows the payment-option error.
     * The branch follows the view model's paymentType, not the option's.
     */
    private fun UpiViewModel.handlePayButtonClick(number: String, isSaveCard: Boolean) {

        if (MultipleClickHandler.isSafeOnClickListener()) {
            val trimmedNumber = number.trim()
            if (selectedOption != null) {

                when (paymentType) {
                    PaymentType.WALLET -> {
                        // Requires the selected option to be a WalletOption, because the cast is
                        // unchecked.
                        val option = selectedOption as WalletOption
                        option.phoneNumber = trimmedNumber
                        SdkUiInitializer.getApiLayer()?.updatePaymentState(
                            Utils.getPaymentModel(option, paymentFlowState),
                            ViewUtils.getToolbar(application, option.additionalCharge)
                        )
                    }
                    // Unlike the other branches, UPI checks the option's type and shows an error
                    // for any other type.
                    PaymentType.UPI -> {
                        val option = selectedOption
                        if (option is UPIOption) {
                            option.shouldSaveCard = isSaveCard

                            // Text containing '@' is treated as a UPI ID; for example,
                            // "name@handle " is stored as vpa "name@handle". Text without '@' is
                            // stored as a phone number with a fixed bank code and pg "UPI".
                            if (number.contains('@')) {
                                option.vpa = trimmedNumber
                            } else {
                                // This replaces the option's whole otherParams map, so any earlier
                                // entries are dropped on the phone-number path.
                                val otherParams: HashMap<String, Any?> = hashMapOf()
                                otherParams["bankCode"] = "TEZOMNI"
                                otherParams["pg"] = "UPI"
                                option.phoneNumber = trimmedNumber
                                option.otherParams = otherParams
                            }
                            SdkUiInitializer.getApiLayer()?.updatePaymentState(
                                Utils.getPaymentModel(option, paymentFlowState),
                                ViewUtils.getToolbar(application, option.additionalCharge)
                            )
                        } else {
                            showError(
                                application.getString(R.string.payu_please_try_another_payment)
                            )
                        }
                    }
                    PaymentType.EMI -> {
                        val option = selectedOption as EMIOption
                        option.phoneNumber = trimmedNumber
                        SdkUiInitializer.getApiLayer()?.updatePaymentState(
                            Utils.getPaymentModel(option, paymentFlowState),
                            ViewUtils.getToolbar(application, option.additionalCharge)
                        )
                    }
                    // The payment state is updated only when the option, its payment model and the
                    // API layer all exist; otherwise the tap has no effect.
                    PaymentType.BNPL -> {
                        selectedOption?.phoneNumber = trimmedNumber

                        val option = selectedOption
                        val paymentModel =
                            option?.let { Utils.getPaymentModel(it, paymentFlowState) }
                        val apiLayer = SdkUiInitializer.getApiLayer()
                        if (option != null && paymentModel != null && apiLayer != null) {
                            apiLayer.updatePaymentState(
                                paymentModel,
                                ViewUtils.getToolbar(
                                    application,
                                    selectedOption?.additionalCharge
                                )
                            )
                        }
                    }
                    else -> {
                    }
                }
            } else
                infoLiveData.value = true
        }

    }
    //endregion

    //region onActivityResult
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result for the hint code clears hintPending, whether the user picked a number or
        // cancelled.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == hintRequestCode) {
            viewModel?.hintPending = false
            if (resultCode == Activity.RESULT_OK && data != null) {
                val credential =
                    data.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential")
                // An empty credential id is ignored. Otherwise the id is trimmed and cut to its
                // last 10 characters, so "+15550001234" becomes "5550001234". That value is
                // posted, which fills the field with the cursor at the end, and is then checked
                // through onNumberChanged.
                credential?.id
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { id ->
                        viewModel?.let {
                            it.isNumberEdited = false
                            it.phoneLiveData.value = id.trim().takeLast(10)
                            it.onNumberChanged(it.phoneLiveData.value!!)
                        }
                    }
            } else {
                // On cancel or missing data, paymentLoading becomes false, and its observer shows
                // the soft keyboard again.
                viewModel?.let {
                    it.isNumberEdited = false
                    it.paymentLoading.value = false
                }
            }
        }
    }

    override fun onClick(view: View?) {
        // Verify and pay both need a network connection; without one they register the network
        // receiver and show a no-internet snackbar instead.
        when (view?.id) {
            R.id.tvVerifyNumber -> {
                phoneNumberLayout?.requestFocus()
                if (ViewUtils.isInternetAvailable(requireContext())) {
                    ViewUtils.dismissSnackBar()
                    viewModel?.onNumberChanged(phoneEditText?.text.toString())
                } else {
                    NetworkManager
                        .registerReceiver(requireContext().applicationContext)
                    ViewUtils.showSnackBar(
                        requireContext().resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        requireActivity()
                    )
                }
            }
            R.id.btnPay -> {
                if (ViewUtils.isInternetAvailable(requireContext())) {
                    ViewUtils.dismissSnackBar()

                    val merchantPreAuth =
                        SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.payUSIParams
                            ?.isPreAuthTxn
                    // For pre-authorised SI transactions, payment goes through the mandate bottom
                    // sheet, whose proceed button submits without saving; other transactions
                    // submit at once.
                    if (merchantPreAuth == true) {
                        val childFragmentManager = this.childFragmentManager

                        val mandateListener = MandateBottomSheetListener(
                            childFragmentManager,
                            TAG
                        ).also {
                            it.privacyClickListener = View.OnClickListener { v -> onPrivacyClick(v) }
                            it.proceedClickListener = View.OnClickListener { v -> onNewVpaClick(v) }
                        }
                        val bottomSheet = RoundedCornerBottomSheet.newInstance(
                            R.layout.upi_otm_details_bottom_sheet
                        )
                        bottomSheet.setListener(mandateListener)
                        bottomSheet.show(mandateListener.fragmentManager, mandateListener.tag)
                    } else {
                        // A missing checkbox counts as unchecked.
                        val isSaveCard = saveCardCheckBox?.isChecked == true
                        submitPayment(isSaveCard)
                        // The tapped pay button is disabled after submitting, which blocks a
                        // second submission from repeat taps.
                        view?.isEnabled = false
                    }
                    // Layout protection is switched off once pay is tapped with a connection, on
                    // both the mandate and the direct path.
                    CommonUIViewUtils.updateLayoutSecurity(
                        requireActivity(),
                        false
                    )

                } else {
                    NetworkManager
                        .registerReceiver(requireContext().applicationContext)
                    ViewUtils.showSnackBar(
                        requireContext().resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        requireActivity()
                    )
                }
            }
            R.id.tvRemoveOfferButton -> {
                // Removing an offer hides the change-offer row and reruns the convenience fee with
                // eligibility true; repeat taps are ignored.
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    paymentViewModel?.showChangeOfferView(false)
                    viewModel?.updateConvenienceFee(
                        textFieldValue = phoneEditText?.text.toString(),
                        eligibility = true
                    )
                }
            }
            R.id.tvOfferDetails -> {
                paymentViewModel?.showSkuDetails(true)
            }
        }
    }

    //endregion
    //region other listeners
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Only focus changes on the phone field recolour the pay button.
        if (view?.id == R.id.etPhone) {
            viewModel?.applyButtonColor(hasFocus)
        }
    }
    //endregion

    private fun onPrivacyClick(view: View) {
        // Opens the privacy link from the mandate bottom sheet in the host activity.
        ViewUtils.openPrivacyUrl(requireActivity())
    }

    /**
     * Proceeding from the mandate bottom sheet always submits with saving off.
     */
    private fun onNewVpaClick(view: View) {
        submitPayment(false)
    }
}
