/*
 * Collects bank account details for a net banking payment: account number, a confirmation of it,
 * the holder's name and an account type picked from a bottom sheet. The PaymentModel arrives
 * through newInstance arguments and is read in onCreate, which must run before onCreateView
 * because that method dereferences it with !!. onCreateView binds the views, builds a
 * fragment-scoped NetBankingViewModel and an activity-scoped PaymentViewModel, and observes the
 * view model's LiveData. Focus changes and every text edit are passed to the view model's
 * validators, and the pay button is re-enabled only when all four validity flags are true. Paying
 * needs network; without it a connectivity receiver is registered and a snackbar is shown.
 */
package com.payu.ui.view.fragments

import android.app.Application
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.model.managers.NetworkStateManager
import com.payu.ui.model.utils.UiUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.NetBankingViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory

/**
 * A simple [Fragment] subclass.
 * Use the [AddNetBankingDetailsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class AddNetBankingDetailsFragment : Fragment(), View.OnFocusChangeListener, View.OnClickListener,
    RoundedCornerBottomSheet.BottomSheetListener, TextWatcher {

    /**
     * Read from the fragment arguments in onCreate; onCreateView needs it to be non-null.
     */
    var paymentModel: PaymentModel? = null

    var accountNumberField: EditText? = null
    var confirmAccountNumberField: EditText? = null
    var accountHolderNameField: EditText? = null
    var accountTypeField: EditText? = null
    var bankImageView: ImageView? = null
    var confirmBankImageView: ImageView? = null
    var netBankingViewModel: NetBankingViewModel? = null
    var sharedViewModel: PaymentViewModel? = null
    var accountNumberLayout: RelativeLayout? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    var accountNumberErrorView: TextView? = null
    var confirmAccountNumberLayout: RelativeLayout? = null
    var payButton: Button? = null
    /**
     * Text of the checked radio button in the account type sheet. Only the radio group listener in
     * setupBottomSheetView sets it, and the pay click passes it to makePayment.
     */
    var selectedAccountType: String? = null
    /**
     * Id of the last checked radio button, kept so that reopening the account type sheet shows the
     * earlier choice.
     */
    var checkedAccountTypeId :Int? = null

    var consentTextView: TextView? = null
    var minLengthErrorView: TextView? = null

    var accountHolderNameLayout: RelativeLayout? = null
    var accountTypeLayout: RelativeLayout? = null
    var transparentEditText: EditText? = null
    var viewCache: HashMap<Any, Any>? = null

    /**
     * The "paymentModel" key must match the one written in newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(paymentModel: PaymentModel): AddNetBankingDetailsFragment {
            return AddNetBankingDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("paymentModel", paymentModel)
                }
            }
        }
    }

    // Shows the rounded corner bottom sheet with the given layout while the activity is still alive
    fun showBottomSheet(layoutId: Int) {
        if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
            bottomSheet = RoundedCornerBottomSheet.newInstance(layoutId)
            bottomSheet?.show(activity!!.supportFragmentManager, bottomSheet?.tag)
            // The sheet calls this fragment back through BottomSheetListener, in
            // setupBottomSheetView and adjustWindowForInput.
            bottomSheet?.setListener(this)
        }
    }

    /**
     * One TextWatcher and one focus listener, both this fragment, serve all the input fields, so
     * the callbacks tell the fields apart by view id or by which field has focus.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view =
            inflater.inflate(R.layout.add_net_banking_details_layout, container, false)
        accountNumberField = view?.findViewById(R.id.et_account_number)
        confirmAccountNumberField = view?.findViewById(R.id.et_confirm_account_number)
        accountHolderNameField = view?.findViewById(R.id.et_account_holder_name)
        accountTypeField = view?.findViewById(R.id.et_account_type)
        bankImageView = view?.findViewById(R.id.iv_bank_image)
        confirmBankImageView = view?.findViewById(R.id.iv_confirm_bank_image)
        accountNumberLayout = view?.findViewById(R.id.rlAccountNumber)
        accountNumberErrorView = view?.findViewById(R.id.tvAccountNumberError)
        confirmAccountNumberLayout = view?.findViewById(R.id.rlConfirmAccountNumber)
        payButton = view?.findViewById(R.id.btnPay)
        consentTextView = view?.findViewById(R.id.tv_consent_text)
        minLengthErrorView = view?.findViewById(R.id.tvAccountNumberMinLengthError)
        accountHolderNameLayout = view?.findViewById(R.id.rlAccountHolderName)
        accountTypeLayout = view?.findViewById(R.id.rlAccountType)
        payButton?.apply {
            // The button starts disabled at half opacity, and only afterTextChanged turns it on
            // once every flag is valid.
            alpha = 0.5f
            isEnabled = false
        }
        accountNumberField?.onFocusChangeListener = this
        confirmAccountNumberField?.onFocusChangeListener = this
        accountHolderNameField?.onFocusChangeListener = this
        // The account type field reacts to clicks, which open the sheet, rather than to focus. Its
        // text changes only through setText after a radio pick.
        accountTypeField?.setOnClickListener(this)
        accountNumberField?.addTextChangedListener(this)
        confirmAccountNumberField?.addTextChangedListener(this)
        accountHolderNameField?.addTextChangedListener(this)
        accountTypeField?.addTextChangedListener(this)
        payButton?.setOnClickListener(this)
        transparentEditText = view?.findViewById(R.id.et_transparentView)

        // Initialize ViewModels
        val data =
            HashMap<String, Any>().apply { set("paymentModel", paymentModel!!) }
        // If the activity is finishing or destroyed, both view models stay null and every later ?.
        // call on them does nothing.
        activity?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                val application: Application = activity.application

                // The factory gets the data map holding paymentModel. This view model belongs to
                // the fragment, while PaymentViewModel belongs to the activity and is shared with
                // other screens in it.
                netBankingViewModel =
                    ViewModelProvider(this, ViewModelFactory(application, data))
                        .get(NetBankingViewModel::class.java)
                sharedViewModel = ViewModelProvider(activity).get(PaymentViewModel::class.java)
                    ?: throw Exception("Invalid Activity")
                // Copies the payment option's additional charge into the shared view model.
                sharedViewModel?.setAdditionalCharge(paymentModel?.paymentOption?.additionalCharge)
            }
        }

        // Observe LiveData
        netBankingViewModel?.apply {
            // Using viewLifecycleOwner removes these observers when the view is destroyed, so they
            // never touch views from an earlier onCreateView.
            accountNumberErrorLiveData.observe(
                viewLifecycleOwner,
                AccountNumberErrorObserver(this@AddNetBankingDetailsFragment)
            )
            bottomSheetVisibility.observe(
                viewLifecycleOwner,
                BottomSheetVisibilityObserver(this@AddNetBankingDetailsFragment)
            )
            minLengthErrorLiveData.observe(
                viewLifecycleOwner,
                MinLengthErrorObserver(this@AddNetBankingDetailsFragment)
            )
            accountTypeSheetLayout.observe(
                viewLifecycleOwner,
                AccountTypeSheetObserver(this@AddNetBankingDetailsFragment)
            )
            consentTextLiveData.observe(
                viewLifecycleOwner,
                ConsentTextObserver(this@AddNetBankingDetailsFragment)
            )
            payButtonEnabled.observe(
                viewLifecycleOwner,
                PayButtonEnabledObserver(this@AddNetBankingDetailsFragment)
            )
            closeSheetEvent.observe(
                viewLifecycleOwner,
                CloseSheetObserver(this@AddNetBankingDetailsFragment)
            )
            toastEvent.observe(
                viewLifecycleOwner,
                ToastEventObserver(this@AddNetBankingDetailsFragment)
            )
            errorEvent.observe(
                viewLifecycleOwner,
                ErrorEventObserver(this@AddNetBankingDetailsFragment)
            )
            successEvent.observe(
                viewLifecycleOwner,
                SuccessEventObserver(this@AddNetBankingDetailsFragment)
            )
            cardEvent.observe(
                viewLifecycleOwner,
                CardEventObserver(this@AddNetBankingDetailsFragment)
            )
            deleteEvent.observe(
                viewLifecycleOwner,
                DeleteEventObserver(this@AddNetBankingDetailsFragment)
            )
            updateEvent.observe(
                viewLifecycleOwner,
                UpdateEventObserver(this@AddNetBankingDetailsFragment)
            )
        }
        // Initialize UI state
        accountNumberField?.requestFocus()
        // The view model is told about the focus directly, as well as through the requestFocus
        // call.
        netBankingViewModel?.onAccountNumberFocusChanged(true)
        return view
    }

    /**
     * Any focus change first clears the account type focus state. For example, leaving the account
     * number field validates it with hasFocus false and re-checks the confirmation quietly.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        netBankingViewModel?.onAccountTypeFocusChanged(false)
        when (v?.id) {
            R.id.et_account_number -> {
                netBankingViewModel?.onAccountNumberFocusChanged(hasFocus)
                netBankingViewModel?.validateAccountNumber(accountNumberField?.text?.toString(), hasFocus)
                // The confirmation is checked again because editing the first number can break or
                // restore the match.
                netBankingViewModel?.validateConfirmAccountNumber(
                    accountNumberField?.text?.toString(),
                    confirmAccountNumberField?.text?.toString(),
                    false
                )
            }

            R.id.et_confirm_account_number -> {
                netBankingViewModel?.onConfirmAccountNumberFocusChanged(hasFocus)
                netBankingViewModel?.validateConfirmAccountNumber(
                    accountNumberField?.text?.toString(),
                    confirmAccountNumberField?.text?.toString(),
                    hasFocus
                )
            }

            R.id.et_account_holder_name -> {
                netBankingViewModel?.onAccountHolderNameFocusChanged(hasFocus)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.et_account_type -> {
                netBankingViewModel?.apply {
                    // Hides the visibility flag, raises updateEvent, and then sets the sheet
                    // layout, in that order, on the same view model.
                    bottomSheetVisibility.value = false
                    updateEvent.value = true
                }
                netBankingViewModel?.apply {
                    bottomSheetVisibility.value = false
                    accountTypeSheetLayout.value = R.layout.account_type_bottom_sheet_layout
                }
            }

            R.id.btnPay -> {
                // context!! assumes the fragment is attached when the click arrives.
                if (UiUtils.isNetworkAvailable(context!!)) {
                    // Dismisses an offline snackbar that is still showing and clears the static
                    // snackbar state in UiUtils, so no stale message or action is left behind.
                    UiUtils.snackbar?.takeIf { snackbar -> snackbar.isShown }?.apply {
                        dismiss()
                        UiUtils.snackbar = null
                        UiUtils.snackbarMessage = null
                        UiUtils.snackbarAction = null
                    }
                    // selectedAccountType must already be set by picking an account type, because
                    // it is forced non-null here.
                    netBankingViewModel?.makePayment(
                        accountHolderNameField?.text.toString(),
                        accountNumberField?.text.toString(),
                        selectedAccountType!!
                    )
                } else {
                    val applicationContext = context!!.applicationContext
                    // Every tap while offline creates and registers a new receiver on the
                    // application context, which outlives this fragment. The reference kept in
                    // NetworkStateManager is replaced each time, after the earlier one is unregistered.
                    NetworkStateManager.receiver?.let { oldReceiver ->
                        try {
                            // unregisterReceiver throws IllegalArgumentException for a receiver
                            // not registered on this context, and that error is ignored here.
                            applicationContext?.unregisterReceiver(oldReceiver)
                        } catch (e: IllegalArgumentException) {
                        }
                    }
                    NetworkStateManager.receiver = NetworkStateManager.NetworkReceiver()
                    applicationContext?.registerReceiver(
                        NetworkStateManager.receiver,
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                    )
                    // The snackbar is shown on the activity, using the no-internet string and
                    // icon.
                    UiUtils.showSnackbar(
                        resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity
                    )
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Because one watcher serves every field, the focused field picks the branch. An edit in the
     * account type field, made by setText, matches no branch and only recomputes the button.
     */
    override fun afterTextChanged(s: Editable?) {
        when {
            // The fields are bound in onCreateView before any text event can arrive, which is why
            // !! is used here.
            accountNumberField!!.hasFocus() -> {
                netBankingViewModel?.validateAccountNumber(
                    accountNumberField?.text?.toString(),
                    accountNumberField!!.hasFocus()
                )
                // As in onFocusChange, changing the first number re-checks the confirmation with
                // the quiet flag false.
                netBankingViewModel?.validateConfirmAccountNumber(
                    accountNumberField?.text?.toString(),
                    confirmAccountNumberField?.text?.toString(),
                    false
                )
            }

            confirmAccountNumberField!!.hasFocus() -> {
                netBankingViewModel?.validateConfirmAccountNumber(
                    accountNumberField?.text?.toString(),
                    confirmAccountNumberField?.text?.toString(),
                    true
                )
            }

            accountHolderNameField!!.hasFocus() -> {
                netBankingViewModel?.validateAccountHolderName(accountHolderNameField?.text?.toString())
            }
        }
        // The == true checks count a null view model or a null flag as invalid. For example, if
        // the number, confirmation and name are valid but no type is picked, the button stays
        // disabled.
        netBankingViewModel?.payButtonEnabled?.value =
            netBankingViewModel?.isAccountNumberValid == true && netBankingViewModel?.isConfirmAccountNumberValid == true && netBankingViewModel?.isAccountHolderNameValid == true && netBankingViewModel?.isAccountTypeValid == true
    }

    /**
     * Runs each time the account type sheet builds its view.
     */
    override fun setupBottomSheetView(
        view: View,
        roundedCornerBottomSheet: RoundedCornerBottomSheet,
    ) {
        netBankingViewModel?.onAccountTypeFocusChanged(true)
        view.findViewById<ImageView>(R.id.ivCloseIcon)?.apply {
            setOnClickListener {
                netBankingViewModel?.closeSheetEvent?.value = true
            }
        }
        // The earlier choice is restored before the listener is attached. RadioGroup.check fires
        // an attached listener, which would dismiss the sheet at once.
        if (checkedAccountTypeId != null) {
            view.findViewById<RadioGroup>(R.id.rg_account_type)?.apply {
                check(checkedAccountTypeId!!)
            }
        }
        view.findViewById<RadioGroup>(R.id.rg_account_type)?.apply {
            setOnCheckedChangeListener { group, checkedId ->
                checkedAccountTypeId = checkedId
                // This local shadows the property of the same name, so the property is reached
                // through this@AddNetBankingDetailsFragment.
                val selectedAccountType = group.findViewById<RadioButton>(checkedId)
                this@AddNetBankingDetailsFragment.selectedAccountType =
                    selectedAccountType?.text?.toString()
                // The view model hears of the selection before setText, so the afterTextChanged
                // pass that setText triggers recomputes the pay button with it.
                netBankingViewModel?.onAccountTypeSelected(this@AddNetBankingDetailsFragment.selectedAccountType)
                accountTypeField?.setText(this@AddNetBankingDetailsFragment.selectedAccountType)
                // The sheet closes as soon as a type is picked.
                roundedCornerBottomSheet.dismiss()
            }
        }
    }

    override fun adjustWindowForInput() {
        val window: Window? = activity?.window
        // Keeps the soft keyboard hidden while the sheet is open.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the view cache together with the view.
        viewCache?.clear()
    }
}
