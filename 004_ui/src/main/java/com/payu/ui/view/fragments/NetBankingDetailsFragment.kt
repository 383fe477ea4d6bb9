/*
 * Collects the bank account details for a net-banking payment (account number, holder name, IFSC,
 * account type and verification mode) and hands them to a payment call. onCreate reads the
 * PaymentModel from the arguments. onCreateView binds the views, sets the fragment as every
 * listener, and builds a fragment-scoped BankDetailsViewModel plus an activity-scoped
 * PaymentViewModel. observeViewModel then turns each LiveData into view state. Focus changes, text
 * edits and bottom-sheet choices flow back into the view model, which validates them and decides
 * whether the pay button is enabled. Border-color LiveData carry either a String, meaning the
 * configured primary color, or an Int color resource.
 */
package com.payu.ui.view.fragments

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.DrawableType
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.ConnectivityReceiverHolder
import com.payu.ui.model.utils.HexColorValidator
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.model.widgets.BottomSheetLayoutFragment
import com.payu.ui.viewmodel.BankDetailsViewModel
import com.payu.ui.viewmodel.BankDetailsViewModelFactory
import com.payu.ui.viewmodel.PaymentViewModel

/**
 * The fragment is its own focus, click, text and bottom-sheet listener, so each callback has to
 * work out which field or sheet fired from the view id or the sheet tag.
 */
internal class NetBankingDetailsFragment :
    Fragment(), View.OnFocusChangeListener, View.OnClickListener,
    BottomSheetLayoutFragment.BottomSheetListener, TextWatcher {

    /**
     * Read from the "paymentModel" argument in onCreate. It must be present by onCreateView, which
     * forces it with !! when building the view model's parameter map.
     */
    private var paymentModel: PaymentModel? = null

    private var etAccountNumber: EditText? = null
    private var etIfsc: EditText? = null
    private var tvIfscError: TextView? = null
    private var etAccountHolderName: EditText? = null
    private var etAccountType: EditText? = null
    private var etVerificationMode: EditText? = null
    private var ivBankImage: ImageView? = null
    /**
     * Stays null if the activity was finishing or destroyed when the view was created. Every use
     * goes through ?. and becomes a no-op in that case.
     */
    private var viewModel: BankDetailsViewModel? = null
    /**
     * Obtained from ViewModelProvider(activity), so every fragment of the same activity that asks
     * for PaymentViewModel gets this same instance for amount and offer state.
     */
    private var offerViewModel: PaymentViewModel? = null
    private var rlAccountNumber: RelativeLayout? = null
    /**
     * Holds the most recently shown sheet. Each showBottomSheet call replaces it, and the
     * dismissBottomSheet observer closes whichever one is current.
     */
    private var bottomSheet: BottomSheetLayoutFragment? = null
    private var btnPay: Button? = null
    /**
     * Text of the radio button checked in the account-type sheet. It is passed to makePayment and
     * also shown in etAccountType.
     */
    private var selectedAccountType: String? = null
    /**
     * Id of the last checked account-type radio button, kept so the choice is re-checked when the
     * sheet is opened again.
     */
    private var selectedRadioId: Int? = null
    private var tvConsentText: TextView? = null
    private var tvAccountNumberMinLengthError: TextView? = null
    private var rlAccountHolderName: RelativeLayout? = null
    private var rlIfsc: RelativeLayout? = null
    private var rlAccountType: RelativeLayout? = null
    private var pbFetchIfsc: ProgressBar? = null
    private var tvAccountNumberLabel: TextView? = null
    private var tvSiSummaryTitle: TextView? = null
    private var rlSiSummaryTitle: RelativeLayout? = null
    private var llVerificationMode: LinearLayout? = null
    private var rlVerificationMode: RelativeLayout? = null
    private var tvOfferTitle: TextView? = null
    private var tvOfferDetails: TextView? = null
    private var changeOfferButton: TextView? = null
    private var changeOfferOption: RelativeLayout? = null

    companion object


    /**
     * Only the payment model is restored here. Views and view models are set up in onCreateView,
     * which depends on this having run first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    /**
     * Inflates and binds every view, wires the listeners and view models, then starts observing.
     * The account-number field gets the initial focus.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View =
            inflater.inflate(R.layout.add_net_banking_details_layout, container, false)
        etAccountNumber = view.findViewById(R.id.et_account_number)
        etAccountHolderName = view.findViewById(R.id.et_account_holder_name)
        etIfsc = view.findViewById(R.id.etIfsc)
        // Forces upper-case letters and cuts input at 11 characters, the length of an IFSC code.
        etIfsc?.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(11))
        tvIfscError = view.findViewById(R.id.tvIfscError)
        pbFetchIfsc = view.findViewById(R.id.pbfetchIfsc)
        etAccountType = view.findViewById(R.id.et_account_type)
        ivBankImage = view.findViewById(R.id.iv_bank_image)
        rlAccountNumber = view.findViewById(R.id.rlAccountNumber)
        btnPay = view.findViewById(R.id.btnPay)
        tvConsentText = view.findViewById(R.id.tv_consent_text)
        tvAccountNumberMinLengthError = view.findViewById(R.id.tvAccountNumberMinLengthError)
        rlAccountHolderName = view.findViewById(R.id.rlAccountHolderName)
        rlIfsc = view.findViewById(R.id.rlIfsc)
        rlAccountType = view.findViewById(R.id.rlAccountType)
        tvAccountNumberLabel = view.findViewById(R.id.tvAccountNumberLabel)
        rlVerificationMode = view.findViewById(R.id.rlVerificationMode)
        llVerificationMode = view.findViewById(R.id.llVerificationMode)
        etVerificationMode = view.findViewById(R.id.et_verification_mode)
        tvSiSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        rlSiSummaryTitle = view.findViewById(R.id.tv_si_summary_title_layout)
        tvOfferTitle = view.findViewById(R.id.tvOfferTitle)
        tvOfferDetails = view.findViewById(R.id.tvOfferDetails)
        changeOfferButton = view.findViewById(R.id.changeOfferButton)
        changeOfferOption = view.findViewById(R.id.changeOfferOption)

        // The offer row's change button goes through the shared onClick and is routed to
        // offerViewModel there.
        changeOfferButton?.setOnClickListener(this)

        // The pay button starts disabled. It is enabled only when the payButtonEnabled LiveData
        // emits true.
        SnackbarHelper.disableView(btnPay)
        etAccountNumber?.onFocusChangeListener = this
        etAccountHolderName?.onFocusChangeListener = this
        etIfsc?.onFocusChangeListener = this
        etAccountType?.setOnClickListener(this)
        etVerificationMode?.setOnClickListener(this)
        btnPay?.setOnClickListener(this)
        // One watcher serves all four fields. afterTextChanged decides which field changed by
        // checking which one currently has focus.
        etAccountNumber?.addTextChangedListener(this)
        etAccountHolderName?.addTextChangedListener(this)
        etIfsc?.addTextChangedListener(this)
        // etAccountType is filled in code from the account-type sheet, so this watcher makes that
        // choice re-run validateForm as well.
        etAccountType?.addTextChangedListener(this)

        // Tints the pay button with the configured primary color, falling back to the given color
        // resource, and then applies the configured text color.
        SnackbarHelper.applyBackgroundTint(
            requireContext(), btnPay,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            com.payu.ui.R.color.one_payu_colorPrimary
        )

        SnackbarHelper.applyButtonTextColor(
            btnPay,
            SdkUiInitializer.apiLayer?.config?.baseTextColor
        )

        val map: MutableMap<String, Any?> = HashMap()

        // The map is the only input the factory receives for building BankDetailsViewModel. The !!
        // throws if the arguments carried no payment model.
        map["paymentModel"] = paymentModel!!
        val activity = activity
        // View models are created only for a live activity. Otherwise both stay null and the
        // observers registered below are skipped.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val application = activity.application
            viewModel = ViewModelProvider(
                this, BankDetailsViewModelFactory(
                    application,
                    map

                )
            )[BankDetailsViewModel::class.java]
            // Uses the activity as owner so the amount and offer state are shared. The throw can
            // only occur if the activity became null between the guard and this call.
            offerViewModel =
                this.activity?.let { ViewModelProvider(it)[PaymentViewModel::class.java] }
                    ?: throw Exception("Invalid Activity")
            // Sends the option's additional charge and GST. The last flag is true only when the
            // payment type is NB and the initializer's payment params contain SI params.
            offerViewModel!!.updateAmount(
                paymentModel?.paymentOption?.additionalCharge,
                paymentModel?.paymentOption?.gst,
                paymentModel?.paymentOption?.paymentType == PaymentType.NB && (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null)
            )
        }
        // Must come after the view model is built, since every observer is attached through
        // viewModel?. and offerViewModel?.
        observeViewModel()
        etAccountNumber?.requestFocus()
        // Tells the view model about the initial focus directly, because requestFocus during view
        // creation is not relied on to fire onFocusChange here.
        viewModel?.onAccountNumberFocusChanged(true)

        return view
    }

    /**
     * Every observer is tied to viewLifecycleOwner, so updates stop when the view is destroyed and
     * are re-attached on the next onCreateView.
     */
    private fun observeViewModel() {
        viewModel?.bankImage?.observe(viewLifecycleOwner) {
            if (ivBankImage != null) {
                // The image's type decides the cast: Bitmap goes to setImageBitmap,
                // PictureDrawable to setImageDrawable, and any other type leaves the image
                // unchanged.
                if (it.type == DrawableType.Bitmap) {
                    ivBankImage!!.setImageBitmap(it.image as Bitmap)
                } else if (it.type == DrawableType.PictureDrawable) {
                    // Switches the view to a software layer before showing the picture-based
                    // drawable.
                    ivBankImage!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    ivBankImage!!.setImageDrawable(it.image as Drawable)
                }
            }
        }

        // True toggles the soft keyboard open. False hides it using the window token of the
        // focused view, or of a new detached View when nothing has focus.
        viewModel?.showKeyboard?.observe(viewLifecycleOwner) { activeEditText: Boolean ->
            if (activeEditText) {
                val activity: Activity = activity!!

                if (!activity.isFinishing && !activity.isDestroyed) {
                    val imm: InputMethodManager? =
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
                }
            } else {
                val activity = activity!!
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    var view = activity.currentFocus
                    if (view == null) {
                        view = View(activity)
                    }
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }

        // Each border-color value is either a String, meaning use the configured primary color, or
        // an Int color resource. The apply*Border helpers below interpret it.
        viewModel?.accountNumberBorderColor?.observe(viewLifecycleOwner) { borderColor: Any ->
            applyAccountNumberBorder(borderColor)
        }

        // Both sheet LiveData carry a layout id. The tag passed along is what onSheetReady later
        // compares to decide how to wire the sheet.
        viewModel?.verificationModeBottomSheet?.observe(viewLifecycleOwner, Observer<Int> { tag: Int ->
            showBottomSheet(
                tag,
                "VerificationMode_Bottom_Sheet_Tag"
            )
        })

        viewModel?.accountTypeBottomSheet?.observe(viewLifecycleOwner) { tag: Int ->
            showBottomSheet(
                tag,
                "AccountType_Bottom_Sheet_Tag"
            )
        }

        // Dims the button to half opacity while disabled and restores full opacity when enabled,
        // keeping the look in step with isEnabled.
        viewModel?.payButtonEnabled?.observe(viewLifecycleOwner) { enable: Boolean ->
            val btnPay = btnPay
            if (enable) {
                btnPay?.alpha = 1.0f
                btnPay?.isEnabled = true
            } else {
                btnPay?.alpha = 0.5f
                btnPay?.isEnabled = false
            }
        }
        // A false value, or no sheet having been shown yet, leaves everything unchanged.
        viewModel?.dismissBottomSheet?.observe(viewLifecycleOwner) { hide: Boolean ->
            if (hide && bottomSheet != null) {
                bottomSheet!!.dismiss()
            }
        }
        viewModel?.consentTextVisible?.observe(viewLifecycleOwner) { visible: Boolean ->
            tvConsentText?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        viewModel?.minLengthErrorVisible?.observe(viewLifecycleOwner) { visible: Boolean ->
            tvAccountNumberMinLengthError?.visibility =
                if (visible) View.VISIBLE else View.GONE
        }

        viewModel?.accountHolderNameBorderColor?.observe(viewLifecycleOwner) { borderColor: Any ->
            applyAccountHolderBorder(borderColor)
        }

        viewModel?.ifscBorderColor?.observe(viewLifecycleOwner) { borderColor: Any ->
            applyIfscBorder(borderColor)
        }

        viewModel?.accountTypeBorderColor?.observe(viewLifecycleOwner) { borderColor: Any ->
            applyAccountTypeBorder(borderColor)
        }

        viewModel?.verificationModeBorderColor?.observe(viewLifecycleOwner) { borderColor: Any ->
            applyVerificationBorder(borderColor)
        }
        // The spinner is tinted only when the configured primary color passes HexColorValidator.
        // Otherwise it keeps its default tint.
        viewModel?.ifscFetchInProgress?.observe(viewLifecycleOwner) { inProgress: Boolean ->
            if (inProgress) {
                pbFetchIfsc?.visibility = View.VISIBLE
                val primaryColor: String? =
                    SdkUiInitializer.apiLayer?.config?.primaryColor
                if (!primaryColor.isNullOrEmpty()) {
                    val progressBar = pbFetchIfsc
                    val tintColor: String? = SdkUiInitializer.apiLayer?.config?.primaryColor
                    if (!tintColor.isNullOrEmpty() && HexColorValidator.isValidColorCode(tintColor) && progressBar != null) {
                        progressBar.indeterminateTintList =
                            ColorStateList.valueOf(Color.parseColor(tintColor))
                    }
                }
            } else {
                pbFetchIfsc?.visibility = View.GONE
            }
        }
        // Null hides the IFSC message line. A non-null message is shown in the same color resource
        // that onFocusChange uses for an invalid IFSC border.
        viewModel?.ifscErrorMessage?.observe(viewLifecycleOwner) { message: String? ->
            if (message != null) {
                tvIfscError?.text = message
                tvIfscError?.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.payu_color_de350b
                    )
                )
                tvIfscError?.visibility = View.VISIBLE
            } else {
                tvIfscError?.visibility = View.GONE
            }
        }

        // Shares tvIfscError with ifscErrorMessage, so whichever LiveData emits last owns the
        // text. Details are colored with a valid configured primary color, or else with a fixed
        // color resource.
        viewModel?.ifscDetailsMessage?.observe(viewLifecycleOwner) { ifscError: String? ->
            tvIfscError?.text = ifscError
            val context: Context = requireContext()
            val textView = tvIfscError
            val primaryColor: String? = SdkUiInitializer.apiLayer?.config?.primaryColor
            if (!primaryColor.isNullOrEmpty() && HexColorValidator.isValidColorCode(primaryColor)) {
                textView?.setTextColor(Color.parseColor(primaryColor))
            } else {
                textView?.setTextColor(ContextCompat.getColor(context, R.color.payu_color_0065ff))
            }
            tvIfscError?.visibility = View.VISIBLE
        }
        viewModel?.accountNumberLabel?.observe(viewLifecycleOwner) { message: String? ->
            tvAccountNumberLabel?.text = message
        }

        // The summary row is only ever made visible here. A later null or empty title leaves it as
        // it was.
        viewModel?.siSummaryTitle?.observe(viewLifecycleOwner) { title: String? ->
            if (!title.isNullOrEmpty()) {
                rlSiSummaryTitle?.visibility = View.VISIBLE
                tvSiSummaryTitle?.text = title
            }
        }

        viewModel?.verificationModeText?.observe(viewLifecycleOwner) { verificationText: String? ->
            etVerificationMode?.setText(verificationText)
        }

        viewModel?.verificationModeVisible?.observe(viewLifecycleOwner) { visible: Boolean ->
            llVerificationMode?.visibility =
                if (visible) View.VISIBLE else View.GONE
        }

        // This observer reads offer text from
        // InternalConfig.offerInfo; when that is null, the title and details are set to null.
        offerViewModel?.offerOptionVisible?.observe(
            viewLifecycleOwner
        ) { value: Boolean ->
            if (value) {
                changeOfferOption?.visibility = View.VISIBLE
                tvOfferTitle?.text = InternalConfig.offerInfo?.title
                tvOfferDetails?.text = InternalConfig.offerInfo?.description
            } else {
                changeOfferOption?.visibility = View.GONE
            }
        }
    }

    /**
     * Builds a new sheet each time and passes the layout id through its arguments. The tag given
     * here is what onSheetReady checks to tell the two sheets apart.
     */
    private fun showBottomSheet(layoutId: Int, tag: String) {
        val activity = activity
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            bottomSheet = BottomSheetLayoutFragment()
            val bundle = Bundle()
            bundle.putInt("layoutId", layoutId)

            bottomSheet!!.arguments = bundle
            bottomSheet!!.show(activity.supportFragmentManager, tag)
            // The listener is set after show(). onSheetReady reaches this fragment only if the
            // sheet calls it after this line has run.
            bottomSheet?.setBottomSheetListener(this)
        }
    }

    /**
     * Clears both sheet-field highlights on any focus change of the three text fields, then
     * updates the border and error state of the field that changed.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        viewModel?.highlightAccountType(false)
        viewModel?.highlightVerificationMode(false)
        when (v?.id) {
            R.id.et_account_number -> {
                viewModel?.onAccountNumberFocusChanged(hasFocus)
                // Validates on both gaining and losing focus, passing hasFocus so the view model
                // can treat a field still being edited differently.
                viewModel?.validateAccountNumber(etAccountNumber?.text?.toString(), hasFocus)
            }

            R.id.etIfsc -> if (viewModel != null) {
                if (hasFocus) {
                    // On gaining focus, any invalid-IFSC error is hidden so no error is shown
                    // while the user is editing. A valid IFSC keeps its details message.
                    if (!viewModel!!.isIfscValid) {
                        viewModel!!.ifscErrorMessage.value = null
                    }

                    val primaryColor: String? =
                        SdkUiInitializer.apiLayer?.config?.primaryColor

                    // Posting a String means use the configured primary color. The Int fallback is
                    // a color resource, matching what applyIfscBorder expects.
                    if (primaryColor.isNullOrEmpty()) {
                        viewModel!!.ifscBorderColor.value = R.color.one_payu_colorPrimary
                    } else {
                        viewModel!!.ifscBorderColor.value = primaryColor
                    }

                } else {
                    // On losing focus, a valid IFSC gets the neutral border resource. An invalid
                    // one gets the error message and the error border resource together.
                    if (viewModel!!.isIfscValid) {
                        viewModel!!.ifscBorderColor.value = R.color.payu_color_338f9dbd
                    } else {
                        viewModel!!.ifscErrorMessage.value = viewModel!!.appContext.getString(
                            R.string.payu_invalid_ifsc_code
                        )
                        viewModel!!.ifscBorderColor.value = R.color.payu_color_de350b
                    }
                }
            }

            // Focus on the holder-name field drives the keyboard through showKeyboard, unlike the
            // other fields, and sets the border the same way the IFSC branch does.
            R.id.et_account_holder_name -> if (viewModel != null) {
                if (hasFocus) {
                    viewModel!!.showKeyboard.value =true
                    val primaryColor: String? =
                        SdkUiInitializer.apiLayer?.config?.primaryColor

                    if (primaryColor.isNullOrEmpty()) {
                        viewModel!!.accountHolderNameBorderColor.value = R.color.one_payu_colorPrimary
                    } else {
                        viewModel!!.accountHolderNameBorderColor.value = primaryColor
                    }
                } else {
                    viewModel!!.showKeyboard.value =false
                    // The neutral or error border is decided by the view model's
                    // isAccountHolderNameValid flag, not by the text in the field.
                    if (viewModel!!.isAccountHolderNameValid) {
                        viewModel!!.accountHolderNameBorderColor.value = R.color.payu_color_338f9dbd
                    } else {
                        viewModel!!.accountHolderNameBorderColor.value = R.color.payu_color_de350b
                    }
                }
            }
        }
    }

    /**
     * Account type and verification mode are read-only fields that open sheets when tapped. The
     * pay button and the offer button trigger actions.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.et_account_type -> {
                // Focus is moved to the row container and the keyboard hidden before the sheet is
                // requested by posting its layout id, which the observer turns into
                // showBottomSheet.
                rlAccountType?.requestFocus()
                viewModel?.showKeyboard?.value=false
                viewModel?.showKeyboard?.value = false
                viewModel?.accountTypeBottomSheet?.value =
                    R.layout.account_type_bottom_sheet_layout
            }

            R.id.et_verification_mode -> {
                rlVerificationMode?.requestFocus()
                viewModel?.showKeyboard?.value=false
                viewModel?.showKeyboard?.value = false
                viewModel?.verificationModeBottomSheet?.value =
                    R.layout.mode_of_verification_type_bottom_sheet_layout
            }

            // Payment goes ahead only when SnackbarHelper reports a network. The raw field texts
            // and the chosen account type are passed as they are.
            R.id.btnPay -> {
                if (SnackbarHelper
                        .isNetworkAvailable(context!!)
                ) {
                    SnackbarHelper.dismissSnackbar()

                    viewModel?.makePayment(
                        etAccountHolderName?.text.toString(),
                        etAccountNumber?.text.toString(),
                        etIfsc?.text.toString(), selectedAccountType!!
                    )
                } else {
                    val applicationContext: Context? = context!!.applicationContext
                    // Without a network, a connectivity receiver is stored in the shared holder
                    // and registered on the application context, then a no-internet snackbar is
                    // shown.
                    val receiver = ConnectivityReceiverHolder.ConnectivityReceiver()
                    ConnectivityReceiverHolder.receiver = receiver
                    applicationContext?.registerReceiver(
                        receiver,
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                    )


                    SnackbarHelper.showSnackbar(
                        getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity
                    )
                }
            }

            // Offer details are handled by the shared PaymentViewModel rather than by this
            // fragment.
            R.id.changeOfferButton -> offerViewModel?.showOfferDetails()
        }
    }

    /**
     * Called once a sheet's layout is inflated. The tag selects verification-mode wiring, and any
     * other tag is treated as the account-type sheet.
     */
    override fun onSheetReady(view: View, sheet: BottomSheetLayoutFragment) {
        if (sheet.tag == "VerificationMode_Bottom_Sheet_Tag") {
            viewModel?.highlightAccountType(false)
            viewModel?.highlightVerificationMode(true)
            val rbNetBanking = view.findViewById<RadioButton>(R.id.rb_net_banking)
            val rbDebit = view.findViewById<RadioButton>(R.id.rb_debit_card)
            if (!TextUtils.isEmpty(viewModel?.selectedVerificationMode)) {
                // The stored mode is compared only with "NET_BANKING". Any other non-empty value
                // checks the debit-card button, and an empty value leaves both unchecked.
                if (viewModel?.selectedVerificationMode == "NET_BANKING") {
                    rbNetBanking.isChecked = true
                    rbDebit.isChecked = false
                } else {
                    rbDebit.isChecked = true
                    rbNetBanking.isChecked = false
                }
            }

            // Each radio tap reports its mode to the view model. The sheet stays open until the
            // close icon is tapped or dismissBottomSheet emits.
            rbNetBanking.setOnClickListener { viewModel?.updateVerificationMode("NET_BANKING") }
            rbDebit.setOnClickListener { viewModel?.updateVerificationMode("DEBIT_CARD") }
        } else {
            viewModel?.highlightVerificationMode(false)
            viewModel?.highlightAccountType(true)
            // Re-checks the previously chosen account type before the listener is attached, so
            // restoring the choice does not fire the change handler.
            if (selectedRadioId != null) {
                val radioGroup: RadioGroup? = view.findViewById(R.id.rg_account_type)
                radioGroup?.check(selectedRadioId!!)
            }
            val radioGroup: RadioGroup? = view.findViewById(R.id.rg_account_type)
            // On a choice, the id and text are stored, the view model is updated and the text is
            // mirrored into etAccountType, which triggers validateForm through the watcher. Then
            // the sheet is closed.
            radioGroup?.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
                this@NetBankingDetailsFragment.selectedRadioId = checkedId
                val radioButton = group?.findViewById<RadioButton>(checkedId)
                selectedAccountType = radioButton?.text?.toString()
                viewModel?.updateAccountType(selectedAccountType)
                etAccountType?.setText(selectedAccountType)
                viewModel?.closeBottomSheet()
            }
        }
        // Both sheet layouts are expected to contain ivCloseIcon. When it is missing, the sheet
        // can still close through the other paths.
        val close: ImageView? = view.findViewById(R.id.ivCloseIcon)
        close?.setOnClickListener { viewModel?.closeBottomSheet() }
    }

    override fun onSheetCancelled() {
        // Keeps the soft keyboard hidden after the user cancels a sheet.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Routes the edit to the view model by whichever text field has focus. For example, typing
     * into the IFSC field calls onIfscChanged and then validateForm, while a change to
     * etAccountType, made with no text field focused, only runs validateForm.
     */
    override fun afterTextChanged(editable: Editable?) {
        if (etAccountNumber!!.hasFocus()) {
            viewModel?.validateAccountNumber(etAccountNumber?.text?.toString(), etAccountNumber!!.hasFocus())
        } else if (etIfsc!!.hasFocus()) {
            viewModel?.onIfscChanged(etIfsc?.text.toString())
        } else if (etAccountHolderName!!.hasFocus()) {
            viewModel?.onAccountHolderNameChanged(etAccountHolderName?.text?.toString())
        }
        viewModel?.validateForm()
    }


    // A String value strokes the border with the configured primary color, an Int with that color resource.
        private fun applyAccountNumberBorder(borderColor: Any?) {
            val context: Activity = requireActivity()

            val view: View? = rlAccountNumber

            val primaryColor: String? =
                SdkUiInitializer.apiLayer?.config?.primaryColor
            val primaryColorResId: Int = R.color.one_payu_colorPrimary

            // Only the type of a String value matters; its content is ignored and the primary
            // color is read again from config. An empty or invalid hex primary color falls back to
            // the primary color resource.
            if (borderColor is String) {
                if (!primaryColor.isNullOrEmpty() && view != null && view.background != null && HexColorValidator.isValidColorCode(
                        primaryColor
                    )
                ) {
                    // The cast requires the row background to be a GradientDrawable. mutate()
                    // gives this view its own drawable state, so the stroke change does not reach
                    // other views inflated from the same resource.
                    val gradientDrawable: GradientDrawable = view.background as GradientDrawable
                    gradientDrawable.mutate()
                    // Stroke width 3 is in pixels and is not scaled for screen density.
                    gradientDrawable.setStroke(3, Color.parseColor(primaryColor))
                } else if (view != null && view.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(
                        3,
                        ContextCompat.getColor(context, primaryColorResId)
                    )
                }
            } else {
                // Any non-String value is cast to Int and used as a color resource id. A null or
                // other type would fail this cast.
                var borderColor = borderColor as Int
                val context: Context = requireContext()

                if (view != null && view.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, ContextCompat.getColor(context, borderColor))
                }
            }
        }

        /**
         * Applies the same String-or-Int border rule as applyAccountNumberBorder to the account
         * holder name row.
         */
        private fun applyAccountHolderBorder(borderColor: Any?) {
            val context1: Activity = requireActivity()


            val view1: View? = rlAccountHolderName

            val primaryColor: String? =
                SdkUiInitializer.apiLayer?.config?.primaryColor
            val primaryColorResId: Int = R.color.one_payu_colorPrimary

            if (borderColor is String) {
                if (!primaryColor.isNullOrEmpty() && view1 != null && view1.background != null && HexColorValidator.isValidColorCode(
                        primaryColor
                    )
                ) {
                    val gradientDrawable: GradientDrawable = view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, Color.parseColor(primaryColor))
                } else if (view1 != null && view1.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(
                        3,
                        ContextCompat.getColor(context1, primaryColorResId)
                    )
                }
            } else {
                var borderColor = borderColor as Int
                val context: Context = requireContext()

                if (view1 != null && view1.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, ContextCompat.getColor(context, borderColor))
                }
            }
        }

        /**
         * Applies the same border rule to the IFSC row. Its values come from both the
         * ifscBorderColor observer and onFocusChange.
         */
        private fun applyIfscBorder(borderColor: Any?) {

            val context1: Activity = requireActivity()


            val view1: View? = rlIfsc

            val primaryColor: String? =
                SdkUiInitializer.apiLayer?.config?.primaryColor
            val primaryColorResId: Int = R.color.one_payu_colorPrimary

            if (borderColor is String) {
                if (!primaryColor.isNullOrEmpty() && view1 != null && view1.background != null && HexColorValidator.isValidColorCode(
                        primaryColor
                    )
                ) {
                    val gradientDrawable: GradientDrawable = view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, Color.parseColor(primaryColor))
                } else if (view1 != null && view1.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(
                        3,
                        ContextCompat.getColor(context1, primaryColorResId)
                    )
                }
            } else {
                var borderColor = borderColor as Int

                val context: Context = requireContext()

                if (view1 != null && view1.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, ContextCompat.getColor(context, borderColor))
                }
            }
        }

        /**
         * Applies the same border rule to the account type row, whose values come from the view
         * model's account type highlighting.
         */
        private fun applyAccountTypeBorder(borderColor: Any?) {

            val context1: Activity = requireActivity()

            val view1: View? = rlAccountType

            val primaryColor: String? =
                SdkUiInitializer.apiLayer?.config?.primaryColor
            val primaryColorResId: Int = R.color.one_payu_colorPrimary

            if (borderColor is String) {
                if (!primaryColor.isNullOrEmpty() && view1 != null && view1.background != null && HexColorValidator.isValidColorCode(
                        primaryColor
                    )
                ) {
                    val gradientDrawable: GradientDrawable = view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, Color.parseColor(primaryColor))
                } else if (view1 != null && view1.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(
                        3,
                        ContextCompat.getColor(context1, primaryColorResId)
                    )
                }
            } else {
                var borderColor = borderColor as Int


                val context: Context = requireContext()

                if (view1 != null && view1.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, ContextCompat.getColor(context, borderColor))
                }
            }
        }

        /**
         * Applies the same border rule to the verification mode row, whose values come from the
         * view model's verification mode highlighting.
         */
        private fun applyVerificationBorder(borderColor: Any?) {
            val context1: Activity = requireActivity()

            val view1: View? = rlVerificationMode

            val primaryColor: String? =
                SdkUiInitializer.apiLayer?.config?.primaryColor
            val primaryColorResId: Int = R.color.one_payu_colorPrimary

            if (borderColor is String) {
                if (!primaryColor.isNullOrEmpty() && view1 != null && view1.background != null && HexColorValidator.isValidColorCode(
                        primaryColor
                    )
                ) {
                    val gradientDrawable: GradientDrawable = view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, Color.parseColor(primaryColor))
                } else if (view1 != null && view1.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(
                        3,
                        ContextCompat.getColor(context1, primaryColorResId)
                    )
                }
            } else {
                var borderColor = borderColor as Int

                val context: Context = requireContext()

                if (view1 != null && view1.background != null) {
                    val gradientDrawable: GradientDrawable =
                        view1.background as GradientDrawable
                    gradientDrawable.mutate()
                    gradientDrawable.setStroke(3, ContextCompat.getColor(context, borderColor))
                }
            }
        }
    }
