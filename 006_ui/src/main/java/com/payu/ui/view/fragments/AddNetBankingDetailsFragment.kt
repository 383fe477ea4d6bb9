/*
 * Collects bank account details for a net-banking payment (account number, holder name, IFSC,
 * account type and verification mode) and passes them to NetBankingViewModel.pay. The fragment is
 * its own focus, click, text and bottom-sheet listener, so each field event lands in one of its
 * overrides, which push values into the view model. Observer objects, each given this fragment,
 * apply the view model's LiveData back to the views. onCreate must read the paymentModel argument
 * before onCreateView builds the view model from it, and the choice sheets are opened through
 * showBottomSheet.
 */
package com.payu.ui.view.fragments

import android.content.IntentFilter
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkManagers
import com.payu.ui.model.utils.ConnectivityHelper
import com.payu.ui.model.widgets.LayoutSheet
import com.payu.ui.viewmodel.FragmentViewModel
import com.payu.ui.viewmodel.NetBankingViewModel
import com.payu.ui.viewmodel.ViewModelFactory

/**
 * One instance serves as listener for several fields at once, so each callback tells the source
 * apart by view id or by which field has focus.
 */
class AddNetBankingDetailsFragment : Fragment(), View.OnFocusChangeListener, View.OnClickListener,
    LayoutSheet.RoundedCornerBottomSheetListener, TextWatcher {

    var accountNumberEditText: EditText? = null
    var ifscEditText: EditText? = null
    var accountHolderNameEditText: EditText? = null
    var accountTypeEditText: EditText? = null
    var verificationModeEditText: EditText? = null
    /**
     * Filled only from the fragment arguments in onCreate, and it must be non-null by the time
     * onCreateView runs.
     */
    var paymentModel: PaymentModel? = null
    var accountNumberLayout: RelativeLayout? = null
    var accountHolderNameLayout: RelativeLayout? = null
    var ifscLayout: RelativeLayout? = null
    var accountTypeLayout: RelativeLayout? = null
    var bankImage: ImageView? = null
    var payButton: Button? = null
    var verificationModeLayout: RelativeLayout? = null
    var verificationModeContainer: LinearLayout? = null
    var consentText: TextView? = null
    var ifscProgressBar: ProgressBar? = null
    /**
     * Replaced by a new LayoutSheet each time showBottomSheet runs, so it refers only to the
     * latest sheet shown.
     */
    var bottomSheet: LayoutSheet? = null
    var viewModel: NetBankingViewModel? = null
    var activityViewModel: FragmentViewModel? = null
    var accountNumberLabel: TextView? = null
    var ifscErrorText: TextView? = null
    var accountNumberMinLengthError: TextView? = null
    var siSummaryTitle: TextView? = null
    var siSummaryTitleLayout: RelativeLayout? = null
    /**
     * Holds the visible text of the checked radio button, not its id, and that text is what pay
     * receives as the account type.
     */
    var selectedAccountType: String? = null
    /**
     * Kept so that reopening the account-type sheet can re-check the earlier choice.
     */
    var selectedAccountTypeId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments bundle may be absent, which leaves paymentModel null and makes the !! in
        // onCreateView throw.
        arguments?.let { bundle ->
            paymentModel = bundle.getParcelable("paymentModel")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is nullable here, so every lookup below is null-safe and a missing id just
        // leaves its field null.
        val view: View? = inflater.inflate(R.layout.add_net_banking_details_layout, container, false)
        accountNumberEditText = view?.findViewById(R.id.et_account_number)
        accountHolderNameEditText = view?.findViewById(R.id.et_account_holder_name)
        ifscEditText = view?.findViewById(R.id.etIfsc)
        val filterAllCaps = InputFilter.AllCaps()
        // Input is uppercased as typed and capped at 11 characters, so typing "abc" shows "ABC"
        // and a 12th character is dropped.
        val lengthFilter = InputFilter.LengthFilter(11)
        ifscEditText?.filters = arrayOf(filterAllCaps, lengthFilter)
        ifscErrorText = view?.findViewById(R.id.tvIfscError)
        ifscProgressBar = view?.findViewById(R.id.pbfetchIfsc)
        accountTypeEditText = view?.findViewById(R.id.et_account_type)
        bankImage = view?.findViewById(R.id.iv_bank_image)
        accountNumberLayout = view?.findViewById(R.id.rlAccountNumber)
        payButton = view?.findViewById(R.id.btnPay)
        consentText = view?.findViewById(R.id.tv_consent_text)
        accountNumberMinLengthError = view?.findViewById(R.id.tvAccountNumberMinLengthError)
        accountHolderNameLayout = view?.findViewById(R.id.rlAccountHolderName)
        ifscLayout = view?.findViewById(R.id.rlIfsc)
        accountTypeLayout = view?.findViewById(R.id.rlAccountType)
        accountNumberLabel = view?.findViewById(R.id.tvAccountNumberLabel)
        verificationModeLayout = view?.findViewById(R.id.rlVerificationMode)
        verificationModeContainer = view?.findViewById(R.id.llVerificationMode)
        verificationModeEditText = view?.findViewById(R.id.et_verification_mode)
        siSummaryTitle = view?.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = view?.findViewById(R.id.tv_si_summary_title_layout)
        // The pay button starts dimmed to half opacity and disabled; buttonState, observed below
        // and recomputed by updateButtonState after edits, carries later changes.
        payButton?.alpha = 0.5f
        payButton?.isEnabled = false
        accountNumberEditText?.onFocusChangeListener = this
        accountHolderNameEditText?.onFocusChangeListener = this
        ifscEditText?.onFocusChangeListener = this
        accountTypeEditText?.setOnClickListener(this)
        verificationModeEditText?.setOnClickListener(this)
        accountNumberEditText?.addTextChangedListener(this)
        accountHolderNameEditText?.addTextChangedListener(this)
        ifscEditText?.addTextChangedListener(this)
        accountTypeEditText?.addTextChangedListener(this)
        payButton?.setOnClickListener(this)
        val viewModelData = HashMap<String, Any>()
        // Throws if onCreate found no paymentModel, because the view model factory needs it.
        viewModelData["paymentModel"] = paymentModel!!
        // With no live activity the view models are never created, so every later viewModel?. call
        // in this class does nothing.
        if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
            viewModel = ViewModelProvider(this, ViewModelFactory(activity!!.application, viewModelData))[NetBankingViewModel::class.java]
            activityViewModel = if (activity != null) {
                ViewModelProvider(activity!!)[FragmentViewModel::class.java]
            } else {
                throw Exception("Invalid Activity")
            }
            // The third argument is true only for an NB payment when the API layer also holds SI
            // parameters; any other case passes false.
            activityViewModel?.setPaymentInfo(
                paymentModel?.paymentOption?.additionalCharge,
                paymentModel?.paymentOption?.gst,
                paymentModel?.paymentOption?.paymentType == PaymentType.NB && SdkUiInitializer.getApiLayer()?.payUPaymentParams?.payUSIParams != null
            )
        }
        // Observers are tied to viewLifecycleOwner, so they stop when this view is destroyed and
        // are added again if the view is recreated.
        viewModel?.accountNumberFocusState?.observe(viewLifecycleOwner, FocusStateObserver(this))
        viewModel?.accountHolderFocused?.observe(viewLifecycleOwner, AccountHolderFocusObserver(this))
        viewModel?.ifscBackground?.observe(viewLifecycleOwner, IfscDrawableObserver(this))
        viewModel?.verificationModeSheet?.observe(viewLifecycleOwner, VerificationModeObserver(this))
        viewModel?.accountTypeSheet?.observe(viewLifecycleOwner, BankNameObserver(this))
        viewModel?.accountType?.observe(viewLifecycleOwner, AccountTypeObserver(this))
        viewModel?.errorMessage?.observe(viewLifecycleOwner, ErrorMessageObserver(this))
        viewModel?.buttonState?.observe(viewLifecycleOwner, ButtonStateObserver(this))
        viewModel?.consent?.observe(viewLifecycleOwner, ConsentObserver(this))
        viewModel?.accountHolderBackground?.observe(viewLifecycleOwner, AccountNumberErrorObserver(this))
        viewModel?.ifscEditBackground?.observe(viewLifecycleOwner, IfscErrorObserver(this))
        viewModel?.ifscProgress?.observe(viewLifecycleOwner, IfscProgressObserver(this))
        viewModel?.summaryTitle?.observe(viewLifecycleOwner, SummaryTitleObserver(this))
        viewModel?.accountHolderError?.observe(viewLifecycleOwner, AccountHolderErrorObserver(this))
        viewModel?.ifscError?.observe(viewLifecycleOwner, LoadingObserver(this))
        viewModel?.messageText?.observe(viewLifecycleOwner, MessageTextObserver(this))
        viewModel?.navigation?.observe(viewLifecycleOwner, NavigationObserver(this))
        viewModel?.paymentResult?.observe(viewLifecycleOwner, PaymentResultObserver(this))
        viewModel?.toast?.observe(viewLifecycleOwner, ToastObserver(this))
        viewModel?.linearLayoutVisibility?.observe(viewLifecycleOwner, LinearLayoutVisibilityObserver(this))
        // Focus starts on the account number, and the view model is told so directly, since
        // requesting focus while building the view comes before any view model state for it
        // exists.
        accountNumberEditText?.requestFocus()
        viewModel?.setFocusState(true)
        return view
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // Both flags are cleared before the branch below so that only the field now handled can
        // set its own state again.
        viewModel?.setIfscFocused(false)
        viewModel?.setAccountHolderFocused(false)
        when (view?.id) {
            R.id.et_account_number -> {
                viewModel?.setFocusState(hasFocus)
                // The current text goes along with the focus state, so leaving the field lets the
                // view model judge the full number.
                viewModel?.updateAccountNumber(accountNumberEditText?.text?.toString(), hasFocus)

            }
            R.id.etIfsc -> {
                if (hasFocus) {
                    // Gaining focus clears the error text only while the code is invalid; a valid
                    // code keeps its state and just gets the highlighted border.
                    if (viewModel?.isIfscValid != true) {
                        viewModel?.ifscError?.value = null
                    }
                    viewModel?.ifscEditBackground?.value = (R.drawable.payu_rounded_corner_image_for_edittext_highlighted)
                } else {
                    // On leaving the field, an invalid code gets the invalid-IFSC message and a
                    // red border, while a valid one returns to the normal border.
                    if (viewModel?.isIfscValid == true) {
                        viewModel?.ifscEditBackground?.value  = (R.drawable.payu_rounded_corner_image_for_edittext)
                    } else {
                        viewModel?.ifscError?.value =
                            viewModel?.context?.getString(R.string.payu_invalid_ifsc_code)
                        viewModel?.ifscEditBackground?.value  = (R.drawable.payu_rounded_corner_image_red)
                    }
                }

            }
            R.id.et_account_holder_name -> {
                if (hasFocus) {
                    viewModel?.accountHolderFocused?.value = (true)
                    viewModel?.accountHolderBackground?.value = (R.drawable.payu_rounded_corner_image_for_edittext_highlighted)
                } else {
                    viewModel?.accountHolderFocused?.value = (false)
                    // The red border appears only after focus leaves the field, so partial input
                    // is not flagged while it is being typed.
                    if(viewModel?.isAccountHolderNameValid == true){
                        viewModel?.accountHolderBackground?.value  = (R.drawable.payu_rounded_corner_image_for_edittext)
                    } else {
                        viewModel?.accountHolderBackground?.value  = (R.drawable.payu_rounded_corner_image_red)
                    }

                }
            }
            
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.et_account_type -> {
                // Focus moves to the layout first, so any text field that had it fires
                // onFocusChange and runs its leave-field checks before the sheet opens.
                accountTypeLayout?.requestFocus()
                viewModel?.accountHolderFocused?.value = (false)
                viewModel?.accountHolderFocused?.value = (false)
                // The layout id is posted through accountTypeSheet, and its observer receives it;
                // the sheet's view later reaches onBottomSheetViewCreated.
                viewModel?.accountTypeSheet?.value = (R.layout.account_type_bottom_sheet_layout)
            }
            R.id.et_verification_mode -> {
                verificationModeLayout?.requestFocus()
                viewModel?.accountHolderFocused?.value = (false)
                viewModel?.accountHolderFocused?.value = (false)
                viewModel?.verificationModeSheet?.value = (R.layout.mode_of_verification_type_bottom_sheet_layout)
            }
            R.id.btnPay -> {
                // Offline, nothing is paid. A new receiver is registered on the application
                // context, so it does not depend on this fragment, and it replaces the one held in
                // NetworkManagers after the previous one is unregistered.
                val isConnected = ConnectivityHelper.isConnected(context!!)
                if (!isConnected) {
                    val applicationContext = context!!.applicationContext
                    NetworkManagers.connectivityReceiver?.let {
                        try {
                            // Unregistering a receiver that is not registered throws
                            // IllegalArgumentException, which is ignored here so a replacement can
                            // still be registered.
                            applicationContext?.unregisterReceiver(it)
                        } catch (e: IllegalArgumentException) {
                        }
                    }
                    NetworkManagers.connectivityReceiver = NetworkManagers.ConnectivityReceiver()
                    applicationContext?.registerReceiver(
                        NetworkManagers.connectivityReceiver,
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                    )
                    ConnectivityHelper.showNoInternetMessage(
                        resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity
                    )
                } else {
                    ConnectivityHelper.hideNoInternetMessage()
                    // Field text is read with text.toString() on a nullable value, so a missing
                    // field becomes the string "null"; selectedAccountType!! throws unless an
                    // account type was picked from the sheet.
                    viewModel?.pay(
                        accountHolderNameEditText?.text.toString(),
                        accountNumberEditText?.text.toString(),
                        ifscEditText?.text.toString(),
                        selectedAccountType!!
                    )
                }
            }
        }
    }


    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * One watcher is shared by four fields, so the focused field stands for the one edited and the
     * first match in this order wins.
     */
    override fun afterTextChanged(editable: Editable?) {
        // Text set in code while no listed field has focus, such as the account type written at
        // selection, matches no branch and reaches only the button update.
        when {
            accountNumberEditText!!.hasFocus() -> {
                viewModel?.updateAccountNumber(accountNumberEditText?.text?.toString(), accountNumberEditText!!.hasFocus())
            }
            ifscEditText!!.hasFocus() -> {
                viewModel?.setIfscValue(ifscEditText?.text.toString())
            }
            accountHolderNameEditText!!.hasFocus() -> {
                viewModel?.setAccountHolderValue(accountHolderNameEditText?.text?.toString())
            }
            
        }
        // Runs after every edit from any watched field, so the pay button state follows each
        // keystroke.
        viewModel?.updateButtonState()
    }

    override fun onBottomSheetViewCreated(
        view: View,
        roundedCornerBottomSheet: LayoutSheet
    ) {
        // The tag given to showBottomSheet picks the wiring; any tag other than this one is
        // treated as the account-type sheet.
        if (roundedCornerBottomSheet.tag == "VerificationMode_Bottom_Sheet_Tag") {
            viewModel?.setIfscFocused(false)
            viewModel?.setAccountHolderFocused(true)
            val nbRadioButton =
                view.findViewById<RadioButton>(R.id.rb_net_banking)
            val dcRadioButton = view.findViewById<RadioButton>(R.id.rb_debit_card)
            // With no stored mode neither button is pre-checked; any stored value other than
            // "NET_BANKING" checks debit card.
            if (!TextUtils.isEmpty(viewModel?.selectedVerificationMode)) {
                if (viewModel?.selectedVerificationMode == "NET_BANKING") {
                    nbRadioButton.isChecked = true
                    dcRadioButton.isChecked = false
                } else {
                    dcRadioButton.isChecked = true
                    nbRadioButton.isChecked = false
                }
            }
            nbRadioButton.setOnClickListener {
                viewModel?.setVerificationMode("NET_BANKING")
            }
            dcRadioButton.setOnClickListener { viewModel?.setVerificationMode("DEBIT_CARD") }
        } else {
            viewModel?.setAccountHolderFocused(false)
            viewModel?.setIfscFocused(true)
            // The earlier choice is re-checked before the listener is attached, so restoring it
            // does not fire the listener and re-send the same type.
            if(selectedAccountTypeId!=null){
                val rgAccountType = view.findViewById<RadioGroup>(R.id.rg_account_type)
                rgAccountType?.check(selectedAccountTypeId!!)
            }
            val rgAccountType = view.findViewById<RadioGroup>(R.id.rg_account_type)
            // Each pick stores id and text, informs the view model, writes the text into the field
            // and closes the sheet.
            rgAccountType?.setOnCheckedChangeListener { radioGroup, checkedId ->
                selectedAccountTypeId = checkedId
                val selectedRadioButton = radioGroup.findViewById<RadioButton>(checkedId)
                selectedAccountType = selectedRadioButton?.text?.toString()
                viewModel?.setAccountType(selectedAccountType)
                // setText fires afterTextChanged, which ends in updateButtonState, so choosing a
                // type can enable the pay button.
                accountTypeEditText?.setText(selectedAccountType)
                viewModel?.hideBottomSheet()
            }
        }
        val ivCloseIcon = view.findViewById<ImageView>(R.id.ivCloseIcon)
        // The close icon is looked up in both kinds of sheet, and a layout without it just leaves
        // the lookup null.
        ivCloseIcon?.setOnClickListener { viewModel?.hideBottomSheet() }
    }

    override fun hideSoftInput() {
        // Sets the activity window so the soft keyboard stays hidden whenever the sheet calls
        // this.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    companion object {
        fun showBottomSheet(
            fragment: AddNetBankingDetailsFragment,
            netBanking: Int,
            ifscValidationTag: String
        ) {
            // No sheet is made when the activity is gone or ending, and bottomSheet keeps its old
            // value.
            if (fragment.activity != null && !fragment.activity!!.isFinishing && !fragment.activity!!.isDestroyed) {
                fragment.bottomSheet = LayoutSheet()
                val bundle = Bundle()
                // The layout to show travels to LayoutSheet under the "layoutId" argument key.
                bundle.putInt("layoutId", netBanking)
                fragment.bottomSheet?.arguments = bundle
                fragment.bottomSheet?.show(
                    fragment.activity!!.supportFragmentManager,
                    ifscValidationTag
                )
                // The listener is set only after show; show schedules its transaction rather than
                // building the view at once, so the fragment is in place as the callback target
                // before the sheet's view exists.
                fragment.bottomSheet?.setListener(fragment)
            }
        }
    }
}
