/*
 * Collects a bank account number, holder name, IFSC code, account type and verification mode,
 * checks each through a fragment-scoped BankDetailsViewModel, and submits them when the pay button
 * is pressed. The fragment is the focus, click and text listener for its inputs. Those callbacks
 * pass text and focus to the view model's check methods. Observers set up in observeViewModel turn
 * the resulting LiveData values into stroke colours, error texts, keyboard visibility and the pay
 * button's enabled state. Account type and verification mode are picked in bottom sheets, told
 * apart by tag. An activity-scoped CheckoutViewModel2 receives amounts when the view is created
 * and drives the offer banner.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter.AllCaps
import android.text.InputFilter.LengthFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.BankDetailsViewModel
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.ViewModelFactory

/**
 * One instance serves as the listener for every input, click target and bottom sheet, so each
 * callback must work out its source from the view id, from which field has focus, or from the
 * sheet tag.
 */
internal class AddBankAccountFragment : Fragment(), View.OnFocusChangeListener, View.OnClickListener,
    RoundedCornerBottomSheet.OnBottomSheetListener,
    TextWatcher {

    /**
     * Read from the "paymentModel" argument in onCreate. onCreateView asserts it is non-null, so
     * the fragment cannot be created without that argument.
     */
    private var paymentModel: PaymentModel? = null

    private var accountNumberInput: EditText? = null
    private var ifscInput: EditText? = null
    private var ifscErrorText: TextView? = null
    private var accountHolderNameInput: EditText? = null
    private var accountTypeInput: EditText? = null
    private var verificationModeInput: EditText? = null
    private var bankImage: ImageView? = null
    private var viewModel: BankDetailsViewModel? = null
    private var activityViewModel: CheckoutViewModel2? = null

    private var accountNumberLayout: View? = null
    private var bottomSheet: RoundedCornerBottomSheet? = null
    private var payButton: Button? = null
    /**
     * Set only by the account-type sheet's radio listener to the checked button's label text. That
     * label is the value submitted as the account type.
     */
    private var selectedAccountType: String? = null

    /**
     * Remembers the checked radio id across sheet openings, because each opening inflates a fresh
     * sheet whose radio group starts unchecked.
     */
    private var selectedRadioId: Int? = null
    /**
     * Set just before a sheet layout is posted to labelRes or drawableRes, and cleared by the
     * observer that opens the sheet. LiveData redelivers its last value when a new view lifecycle
     * starts observing, so without this flag a recreated view would reopen the last sheet on its
     * own.
     */
    private var sheetRequested = false
    private var consentText: TextView? = null
    private var minLengthErrorText: TextView? = null

    private var accountHolderLayout: View? = null
    private var ifscLayout: View? = null
    private var accountTypeLayout: View? = null

    private var ifscProgressBar: ProgressBar? = null
    private var accountNumberLabel: TextView? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryTitleLayout: ConstraintLayout? = null
    private var verificationModeGroup: Group? = null

    private var verificationModeLayout: View? = null

    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var removeOfferButton: TextView? = null
    private var changeOfferOption: RelativeLayout? = null
    private var offerDiscountText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.add_net_banking_details_layout, container, false)
        accountNumberInput = view?.findViewById(R.id.et_account_number)
        accountHolderNameInput = view?.findViewById(R.id.et_account_holder_name)
        ifscInput = view?.findViewById(R.id.etIfsc)
        // Assigning filters replaces any filters declared in the layout. Typed letters become
        // upper case and input stops at 11 characters. For example, pasting "sbin0001234x" yields
        // "SBIN0001234".
        ifscInput?.filters = arrayOf(AllCaps(), LengthFilter(11))
        ifscErrorText = view?.findViewById(R.id.tvIfscError)
        ifscProgressBar = view?.findViewById(R.id.pbfetchIfsc)
        accountTypeInput = view?.findViewById(R.id.et_account_type)
        verificationModeInput = view?.findViewById(R.id.et_verification_mode)
        bankImage = view?.findViewById(R.id.iv_bank_image)
        accountNumberLayout = view?.findViewById(R.id.rlAccountNumber)
        payButton = view?.findViewById(R.id.btnPay)
        consentText = view?.findViewById(R.id.tv_consent_text)
        minLengthErrorText = view?.findViewById(R.id.tvAccountNumberMinLengthError)

        accountHolderLayout = view?.findViewById(R.id.rlAccountHolderName)
        ifscLayout = view?.findViewById(R.id.rlIfsc)
        accountTypeLayout = view?.findViewById(R.id.rlAccountType)
        accountNumberLabel = view?.findViewById(R.id.tvAccountNumberLabel)
        verificationModeLayout = view?.findViewById(R.id.rlVerificationMode)
        verificationModeGroup = view?.findViewById(R.id.llVerificationMode)
        siSummaryTitle = view?.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = view?.findViewById(R.id.tv_si_summary_title_layout)

        offerTitle = view?.findViewById(R.id.tvOfferTitle)
        offerDetails = view?.findViewById(R.id.tvOfferDetails)
        removeOfferButton = view?.findViewById(R.id.tvRemoveOfferButton)
        changeOfferOption = view?.findViewById(R.id.changeOfferOption)
        offerDiscountText = view?.findViewById(R.id.tvOfferDisc)

        removeOfferButton?.setOnClickListener(this)

        // The button starts disabled. Only the submitEnabled observer enables it later.
        ViewUtils.disableView(payButton)

        accountNumberInput?.onFocusChangeListener = this
        accountHolderNameInput?.onFocusChangeListener = this
        ifscInput?.onFocusChangeListener = this

        accountTypeInput?.setOnClickListener(this)
        verificationModeInput?.setOnClickListener(this)

        // The same watcher is added to four fields. afterTextChanged cannot see which field fired,
        // so it dispatches on focus instead.
        accountNumberInput?.addTextChangedListener(this)
        accountHolderNameInput?.addTextChangedListener(this)
        ifscInput?.addTextChangedListener(this)
        accountTypeInput?.addTextChangedListener(this)

        payButton?.setOnClickListener(this)
        // Falls back to the colorPrimary resource when the configured primary colour is absent.
        ViewUtils.updateBackgroundColor(requireContext(),
            payButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary)
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        val viewModelMap = hashMapOf<String, Any?>()
        // The view model factory receives the payment model through this map. The !! throws if
        // onCreate found no "paymentModel" argument.
        viewModelMap["paymentModel"] = paymentModel!!

        // If the activity is finishing or destroyed, both view models stay null. Every later
        // viewModel?. and activityViewModel?. call then does nothing, and no observer is
        // registered.
        if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
            val application = activity!!.application
            // Scoped to this fragment, so the form state lives only as long as the fragment.
            viewModel = ViewModelProvider(this, ViewModelFactory(application, viewModelMap))[BankDetailsViewModel::class.java]
            activityViewModel = activity?.let {
                // Scoped to the activity, so other fragments in the same activity share this
                // instance and its amounts and offer state.
                ViewModelProvider(it)[CheckoutViewModel2::class.java]
            } ?: run {
                // Handle the case when activity is null
                throw Exception("Invalid Activity")
            }

            // The two branches differ only in the first argument: the selected offer's discounted
            // amount, or null when no offer discount exists. Both branches pass the same charge,
            // GST and B2B flag.
            if (InternalConfig.selectedOfferInfo?.totalDiscountedAmount != null) {
                activityViewModel?.updateAmounts(InternalConfig.selectedOfferInfo?.totalDiscountedAmount,
                    paymentModel?.paymentOption?.additionalCharge,
                    paymentModel?.paymentOption?.gst,
                    isB2b = Utils.isEnachPayment(paymentModel?.paymentOption?.paymentType))
            } else {
                activityViewModel?.updateAmounts(null,
                    paymentModel?.paymentOption?.additionalCharge,
                    paymentModel?.paymentOption?.gst,
                    isB2b = Utils.isEnachPayment(paymentModel?.paymentOption?.paymentType))
            }
        }

        // Observers are registered before focus is requested, so the focus change triggered next
        // already reaches them.
        observeViewModel()
        accountNumberInput?.requestFocus()
        viewModel?.setProcessingStateN(true)
        return view
    }

    /**
     * Runs for the account number, holder name and IFSC inputs. Any focus change first resets the
     * beneficiary-name and mode hint colours through the view model, before the branch for the
     * specific field runs.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        viewModel?.updateBeneficiaryNameColor(false)
        viewModel?.updateModeHintColor(false)
        when (v?.id) {
            R.id.et_account_number -> {
                viewModel?.setProcessingStateN(hasFocus)
                viewModel?.phoneCheck(accountNumberInput?.text?.toString(), hasFocus)
            }

            R.id.et_account_holder_name -> {
                viewModel?.let {
                    if (hasFocus) {
                        // Setting processing to true makes its observer show the soft keyboard.
                        // Setting it to false in the blur branch hides the keyboard.
                        it.processing.value = true
                        // While focused, the stroke uses the configured primary colour as a
                        // String, or the colorPrimary resource id when that colour is null or
                        // empty. The hint-colour observers accept either type.
                        if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                            it.nameHintColor.value = com.payu.ui.R.color.one_payu_colorPrimary
                        } else {
                            it.nameHintColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
                        }

                    } else {
                        it.processing.value = false
                        // On blur the stroke reflects validity: a neutral colour when isNameValid
                        // is true, the error colour otherwise.
                        if (it.isNameValid) {
                            it.nameHintColor.value = com.payu.ui.R.color.payu_color_338f9dbd
                        } else {
                            it.nameHintColor.value = com.payu.ui.R.color.payu_color_de350b
                        }
                    }
                }
            }

            R.id.etIfsc -> {
                viewModel?.let {
                    if (hasFocus) {
                        // The error is cleared on focus only when the code is invalid.
                        // branchDetails writes into the same ifscErrorText view, and a null error
                        // hides that view, so clearing on a valid code would hide the shown branch
                        // line.
                        if (!it.isIfscValid) {
                            it.ifscError.value = null // clear error
                        }
                        if (SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                            it.ifscHintColor.value = com.payu.ui.R.color.one_payu_colorPrimary
                        } else {
                            it.ifscHintColor.value = SdkUiInitializer.apiLayer?.config?.primaryColor
                        }

                    } else {
                        if (it.isIfscValid) {
                            it.ifscHintColor.value = com.payu.ui.R.color.payu_color_338f9dbd
                        } else {
                            // On blur, an invalid code both shows the invalid-IFSC message and
                            // turns the stroke red. Unlike the holder-name field, this branch
                            // never touches processing, so keyboard visibility is left alone.
                            it.ifscError.value = it.context.getString(com.payu.ui.R.string.payu_invalid_ifsc_code)
                            it.ifscHintColor.value = com.payu.ui.R.color.payu_color_de350b
                        }
                    }
                }
            }
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnPay -> {
                // Without a connection, nothing is submitted. The branch only registers
                // NetworkManager's receiver on the application context and shows a no-internet
                // snackbar.
                if (ViewUtils.isInternetAvailable(context!!)) {
                    ViewUtils.dismissSnackBar()
                    viewModel?.submitBeneficiaryDetails(accountHolderNameInput?.text.toString(),
                        accountNumberInput?.text.toString(),
                        ifscInput?.text.toString(),
                        selectedAccountType!!)
                } else {
                    NetworkManager.registerReceiver(context!!.applicationContext)
                    ViewUtils.showSnackBar(resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity)
                }
            }

            R.id.et_account_type -> {
                // Focus moves to the layout so the typing fields blur. processing is set to false
                // to hide the keyboard before the sheet appears.
                accountTypeLayout?.requestFocus()
                viewModel?.processing?.value = false
                viewModel?.let {
                    it.processing.value = false
                    // The flag must be set before labelRes is assigned. setValue on the main
                    // thread notifies active observers immediately, and the observer opens a sheet
                    // only while the flag is true.
                    sheetRequested = true
                    it.labelRes.value = R.layout.account_type_bottom_sheet_layout
                }
            }

            R.id.et_verification_mode -> {
                verificationModeLayout?.requestFocus()
                viewModel?.processing?.value = false
                viewModel?.let {
                    it.processing.value = false
                    sheetRequested = true
                    // drawableRes carries the verification-mode sheet layout. Its observer opens
                    // that sheet under the VerificationMode tag.
                    it.drawableRes.value = R.layout.mode_of_verification_type_bottom_sheet_layout
                }
            }

            R.id.tvRemoveOfferButton -> {
                activityViewModel?.let {
                    it.showChangeOfferView(false)
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Only the focused field among account number, IFSC and holder name is checked. Text set into
     * the account-type field by the radio listener usually matches none of these branches, so only
     * updateSubmitState runs for it.
     */
    override fun afterTextChanged(s: Editable?) {
        if (accountNumberInput!!.hasFocus()) {
            viewModel?.phoneCheck(accountNumberInput?.text?.toString(),
                accountNumberInput!!.hasFocus())
        } else if (ifscInput!!.hasFocus()) {
            viewModel?.ifscCheck(ifscInput?.text.toString())
        } else if (accountHolderNameInput!!.hasFocus()) {
            viewModel?.nameCheck(accountHolderNameInput?.text?.toString())
        }
        viewModel?.updateSubmitState()
    }

    /**
     * Called with each sheet's inflated view. Any tag other than the verification-mode tag is
     * treated as the account-type sheet.
     */
    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        if (roundedCornerBottomSheet.tag == "VerificationMode_Bottom_Sheet_Tag") {
            viewModel?.updateBeneficiaryNameColor(false)
            viewModel?.updateModeHintColor(true)
            val onButton: RadioButton = view.findViewById(R.id.rb_net_banking)
            val offButton: RadioButton = view.findViewById(R.id.rb_debit_card)
            // The radio buttons are preselected from the view model's selectedMode. Any non-empty
            // mode other than "NET_BANKING" checks the debit-card button. An empty mode leaves
            // both unchecked.
            if (!TextUtils.isEmpty(viewModel?.selectedMode)) {
                if (viewModel?.selectedMode == "NET_BANKING") {
                    onButton.isChecked = true
                    offButton.isChecked = false
                } else {
                    offButton.isChecked = true
                    onButton.isChecked = false
                }
            }

            onButton.setOnClickListener {
                viewModel?.setOnModeClick("NET_BANKING")
            }

            offButton.setOnClickListener {
                viewModel?.setOnModeClick("DEBIT_CARD")
            }
        } else {
            viewModel?.updateModeHintColor(false)
            viewModel?.updateBeneficiaryNameColor(true)
            val radioGroup: RadioGroup? = view.findViewById(R.id.rg_account_type)

            // The previous selection is restored before the change listener is attached. The
            // restore therefore does not rerun accountTypeCheck or rewrite the account-type field.
            if ((selectedRadioId != null) and (radioGroup != null)) {
                radioGroup!!.check(selectedRadioId!!)
            }

            val rg: RadioGroup? = view.findViewById(R.id.rg_account_type)
            rg?.setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
                selectedRadioId = checkedId
                val selectedRadioButton: RadioButton? = group?.findViewById(checkedId)
                selectedAccountType = selectedRadioButton?.text?.toString()
                viewModel?.accountTypeCheck(selectedAccountType)
                // Setting this text fires afterTextChanged, which calls updateSubmitState so the
                // pay button can reflect the new type.
                accountTypeInput?.setText(selectedAccountType)
                viewModel?.enableProceed()
            }
        }
        val ivCloseIcon: ImageView? = view.findViewById(R.id.ivCloseIcon)

        // Closing through the icon calls enableProceed, the same call the radio listener makes
        // after a selection.
        ivCloseIcon?.setOnClickListener {
            viewModel?.enableProceed()
        }
    }

    override fun handleBottomSheetClose() {
        // Hides the soft keyboard when a sheet closes by switching the window's soft input mode,
        // instead of going through the processing observer.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    override fun bottomSheetDetach() {
    }

    override fun bottomSheetAttach() {
    }

    private fun observeViewModel() {
        // These observers use the fragment's own lifecycle, except the sheet and offer observers.
        viewModel?.imageDetails?.observe(this) { details ->
            ImageViewUtils.setImage(bankImage, details)
        }


        // Keyboard visibility follows processing: true shows the soft keyboard and false hides it.
        // The !! assumes the fragment is still attached whenever the value changes.
        viewModel?.processing?.observe(this) { isFocused ->
            if (isFocused) ViewUtils.showSoftKeyboard(activity!!) else ViewUtils.hideSoftKeyboard(
                activity!!)
        }

        // A String value means "use the configured primary colour", and the colour is re-read from
        // config rather than from the value itself. Any other value is cast to Int and used as a
        // colour resource id.
        viewModel?.phoneHintColor?.observe(this) { res ->
            if (res is String) {
                ViewUtils.updateStrokeColor(requireActivity(),
                    accountNumberLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), accountNumberLayout, res as Int)
            }
        }

        // Uses viewLifecycleOwner so each recreated view observes afresh. sheetRequested stops the
        // redelivered value from reopening the sheet.
        viewModel?.drawableRes?.observe(viewLifecycleOwner) { layoutRes ->
            if (sheetRequested) {
                sheetRequested = false
                showBottomSheet(layoutRes, "VerificationMode_Bottom_Sheet_Tag")
            }
        }
        viewModel?.labelRes?.observe(viewLifecycleOwner) { layoutRes ->
            if (sheetRequested) {
                sheetRequested = false
                showBottomSheet(layoutRes, "AccountType_Bottom_Sheet_Tag")
            }
        }

        viewModel?.submitEnabled?.observe(this) { enabled ->
            if (enabled) {
                ViewUtils.enableView(payButton)
            } else {
                ViewUtils.disableView(payButton)
            }
        }

        // A true value dismisses whichever sheet was opened last, since bottomSheet holds only the
        // most recent instance.
        viewModel?.proceedVisible?.observe(this) { dismiss ->
            if (dismiss) bottomSheet?.dismiss()
        }

        viewModel?.siParamsAvailable?.observe(this) { visible ->
            consentText?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        viewModel?.accountNumberError?.observe(this) { visible ->
            minLengthErrorText?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        viewModel?.bothNbDcVerification?.observe(this) { visible ->
            verificationModeGroup?.visibility = if (visible) View.VISIBLE else View.GONE
        }

        //customer account holder
        viewModel?.nameHintColor?.observe(this) { res ->
            if (res is String) {
                ViewUtils.updateStrokeColor(requireActivity(),
                    accountHolderLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), accountHolderLayout, res as Int)
            }
        }

        //account holder ifsc code
        viewModel?.ifscHintColor?.observe(this) { res ->
            if (res is String) {
                ViewUtils.updateStrokeColor(requireActivity(),
                    ifscLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), ifscLayout, res as Int)
            }
        }

        //account type
        viewModel?.accountHintColor?.observe(this) { res ->
            if (res is String) {
                ViewUtils.updateStrokeColor(requireActivity(),
                    accountTypeLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), accountTypeLayout, res as Int)
            }
        }

        //verification mode layout
        viewModel?.modeHintColor?.observe(this) { res ->
            if (res is String) {
                ViewUtils.updateStrokeColor(requireActivity(),
                    verificationModeLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), verificationModeLayout, res as Int)
            }
        }

        // ifsc progressbar
        viewModel?.progressDialogVisible?.observe(this) { visible ->
            if (visible) {
                ifscProgressBar?.visibility = View.VISIBLE
                if (!SdkUiInitializer.apiLayer?.config?.primaryColor.isNullOrEmpty()) {
                    ViewUtils.changeProgressBarColor(ifscProgressBar,
                        SdkUiInitializer.apiLayer?.config?.primaryColor)
                }
            } else ifscProgressBar?.visibility = View.GONE
        }
        // A non-null error is shown in red in ifscErrorText. A null error hides that view, which
        // also hides any branch text written there by the branchDetails observer.
        viewModel?.ifscError?.observe(this) { error ->
            if (error != null) {
                ifscErrorText?.text = error
                ifscErrorText?.setTextColor(ContextCompat.getColor(context!!, R.color.payu_color_de350b))
                ifscErrorText?.visibility = View.VISIBLE
            } else ifscErrorText?.visibility = View.GONE
        }

        // Branch details reuse the error TextView, shown in the primary colour with a blue
        // fallback. The most recent of error or branch text wins.
        viewModel?.branchDetails?.observe(this) { branch ->
            ifscErrorText?.text = branch
            ViewUtils.updateTextColor(requireContext(),
                ifscErrorText,
                SdkUiInitializer.apiLayer?.config?.primaryColor,
                R.color.payu_color_0065ff)
            ifscErrorText?.visibility = View.VISIBLE
        }

        viewModel?.accountNumberLabel?.observe(this) { labelRes ->
            accountNumberLabel?.text = labelRes
        }

        // Null or empty messages are ignored, so once the summary title is shown it stays visible
        // with its last text.
        viewModel?.customMessage?.observe(this) { res ->
            if ((!res.isNullOrEmpty())) {
                siSummaryTitleLayout?.visibility = View.VISIBLE
                siSummaryTitle?.text = res
            }
        }

        viewModel?.modeMessage?.observe(this) { res ->
            verificationModeInput?.setText(res)
        }

        activityViewModel?.let {
            // A null value from the shared activity view model is treated as false, which hides
            // the offer section.
            it.showChangeOfferLiveData.observe(viewLifecycleOwner) { res ->
                updateOfferSection(res ?: false)
            }
        }
    }

    /**
     * A new sheet is created on every request and stored so the proceedVisible observer can
     * dismiss it. Nothing opens while the activity is finishing or destroyed.
     */
    private fun showBottomSheet(layoutRes: Int, tag: String) {
        if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
            bottomSheet = RoundedCornerBottomSheet.newInstance(layoutRes)
            bottomSheet?.show(activity!!.supportFragmentManager, tag)
            bottomSheet?.setListener(this)
        }
    }

    /**
     * With visible true, the banner text depends on how many distinct offerKey values the selected
     * offers hold, and entries without a key are skipped. More than one key shows a count title
     * and hides the discount line. Exactly one key shows the title and description of the entry
     * under the map's first key. Zero keys, including a missing offerMap, hides the section.
     */
    private fun updateOfferSection(visible: Boolean) {
        if (visible) {
            changeOfferOption?.visibility = View.VISIBLE

            val distinctOfferCodes = HashSet<String?>()
            InternalConfig.selectedOfferInfo?.offerMap?.values?.forEach {
                it.offerKey?.let { key ->
                    distinctOfferCodes.add(key)
                }
            }

            val offerCount: Int = distinctOfferCodes.size
            if (offerCount > 1) {
                offerTitle?.text = requireContext().getString(R.string.payu_offer_applied_text, offerCount.toString())
                offerDiscountText?.visibility = View.GONE
            } else if (offerCount == 1) {
                // With one distinct key, all entries share that key, so the first entry is shown.
                // For example, two entries both keyed "A" give a count of 1 and the first entry's
                // title.
                val key = InternalConfig.selectedOfferInfo?.offerMap?.keys?.first()
                offerTitle?.text =
                    InternalConfig.selectedOfferInfo?.offerMap?.get(key)?.title
                offerDiscountText?.visibility = View.VISIBLE
                offerDiscountText?.text =
                    InternalConfig.selectedOfferInfo?.offerMap?.get(key)?.description
            } else {
                changeOfferOption?.visibility = View.GONE
            }
            // offerDetails follows isSkuOffer even when the zero-key branch has just hidden the
            // section.
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                offerDetails?.visibility = View.VISIBLE
            } else {
                offerDetails?.visibility = View.GONE
            }
        } else {
            changeOfferOption?.visibility = View.GONE
        }
    }

    companion object
}
