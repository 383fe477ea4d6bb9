/*
 * Collects bank account details for net banking: account number, holder name, IFSC code and an
 * account type picked from a bottom sheet. onCreateView binds the views, builds a
 * BeneficiaryViewModel from the paymentModel argument and observes its LiveData, which drive field
 * border colours, error texts, the progress bar, the consent text and the pay button's enabled
 * state. Focus changes and text edits are handed to the view model for validation, and every edit
 * ends with updateFormValidity, whose isFormValid result enables the pay button. The chosen
 * account type is kept in selectedAccountTypeId and accountTypeName, set by the sheet's radio
 * group and read when paying. onCreate must have found a paymentModel before onCreateView runs.
 */
package com.payu.ui.view.fragments

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.PaymentModel
import com.payu.ui.R
import com.payu.ui.model.managers.NetworkReceiverManager
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.BeneficiaryViewModel
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.PaymentViewModelFactory

class NetBankingDetailsFragment : Fragment(), View.OnFocusChangeListener, View.OnClickListener,
    RoundedCornerBottomSheet.OnBottomSheetListener, TextWatcher {

    var etAccountNumber: EditText? = null
    var etAccountHolderName: EditText? = null
    var etIfsc: EditText? = null
    var etAccountType: EditText? = null
    @JvmField
    var tvAccountNumberLabel: TextView? = null
    var tvAccountNumberMinLengthError: TextView? = null
    var tvIfscError: TextView? = null
    var viewModel: BeneficiaryViewModel? = null
    var sharedViewModel: CheckoutViewModel2? = null
    var btnPay: Button? = null
    var tvConsentText: TextView? = null
    var paymentModel: PaymentModel? = null
    var rlAccountHolderName: View? = null
    /**
     * Container whose border is restyled by the ifscColor observer and whose background
     * BackgroundResourceObserver replaces.
     */
    var rlIfsc: View? = null
    var rlAccountType: View? = null
    var rlAccountNumber: View? = null
    var progressBar: ProgressBar? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    /**
     * Radio button id last checked in the account type sheet; null until a choice is made, and
     * used to re-check that button when the sheet is shown again.
     */
    var selectedAccountTypeId: Int? = null
    /**
     * Text of the chosen radio button; submitBeneficiaryDetails takes it with !!, so paying
     * requires a type to have been chosen first.
     */
    var accountTypeName: String? = null
    /**
     * Observers clear this view's focus when bankDetailsEnabled or typeErrorVisible turn true.
     */
    var etTransparentView: EditText? = null
    @JvmField
    var ivBankImage: ImageView? = null

    /**
     * Reads the payment model from the arguments under the key "paymentModel"; onCreateView
     * dereferences it with !!, so the arguments must carry it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater.inflate(R.layout.add_net_banking_details_layout, container, false)
        etAccountNumber = view?.findViewById<EditText>(R.id.et_account_number)
        etAccountHolderName = view?.findViewById<EditText>(R.id.et_account_holder_name)
        etIfsc = view?.findViewById<EditText>(R.id.etIfsc)
        // IFSC input is upper-cased as typed and capped at 11 characters; assigning filters
        // replaces any set on the view before.
        etIfsc?.filters = arrayOf<InputFilter>(InputFilter.AllCaps(), InputFilter.LengthFilter(11))
        tvIfscError = view?.findViewById<TextView>(R.id.tvIfscError)
        progressBar = view?.findViewById<ProgressBar>(R.id.pbfetchIfsc)
        etAccountType = view?.findViewById<EditText>(R.id.et_account_type)
        ivBankImage = view?.findViewById<ImageView>(R.id.iv_bank_image)
        rlAccountNumber = view?.findViewById<View>(R.id.rlAccountNumber)
        btnPay = view?.findViewById<Button>(R.id.btnPay)
        tvConsentText = view?.findViewById<TextView>(R.id.tv_consent_text)
        tvAccountNumberMinLengthError = view?.findViewById<TextView>(R.id.tvAccountNumberMinLengthError)
        rlAccountHolderName = view?.findViewById<View>(R.id.rlAccountHolderName)
        rlIfsc = view?.findViewById<View>(R.id.rlIfsc)
        rlAccountType = view?.findViewById<View>(R.id.rlAccountType)
        tvAccountNumberLabel = view?.findViewById<TextView>(R.id.tvAccountNumberLabel)
        // Pay starts disabled and half transparent until the isFormValid observer reports true.
        btnPay?.alpha = 0.5F
        btnPay?.isEnabled = false


        // The fragment is the focus listener for three fields, while the account type field uses a
        // click listener, since tapping it opens the type sheet.
        etAccountNumber?.onFocusChangeListener = this
        etAccountHolderName?.onFocusChangeListener = this
        etIfsc?.onFocusChangeListener = this
        etAccountType?.setOnClickListener(this)

        // One TextWatcher serves all four fields; afterTextChanged tells them apart by which one
        // currently has focus.
        etAccountNumber?.addTextChangedListener(this)
        etAccountHolderName?.addTextChangedListener(this)
        etIfsc?.addTextChangedListener(this)
        etAccountType?.addTextChangedListener(this)

        btnPay?.setOnClickListener(this)

        etTransparentView = view?.findViewById<EditText?>(R.id.et_transparentView)

        // The factory receives the payment model in this map; a null paymentModel throws here.
        val dataMap = hashMapOf<String, Any>("paymentModel" to paymentModel!!)
        val activity = this.activity
        // View models are only created while the activity is alive; otherwise viewModel stays null
        // and every viewModel?. call below is skipped.
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            val factory = PaymentViewModelFactory(activity.application, dataMap)
            viewModel = ViewModelProvider(this, factory).get(BeneficiaryViewModel::class.java)

            // Scoped to the activity, so fragments of the same activity share this instance; it is
            // given the option's additional charge and GST.
            sharedViewModel = ViewModelProvider(this.activity ?: throw Exception("Invalid Activity")).get(
               CheckoutViewModel2::class.java
            )
            sharedViewModel?.updateAmounts(cfFromRes = paymentModel?.paymentOption?.additionalCharge, taxValPer = paymentModel?.paymentOption?.gst)
        }

        // These observers are tied to the fragment's lifecycle, except drawableRes, which is tied
        // to the view's lifecycle.
        viewModel?.imageDetails?.observe(this, Observer { ImageViewUtils.setImage(ivBankImage, it) })
        viewModel?.bankDetailsEnabled?.observe(this, Observer { isFocused ->
            if (isFocused) {
                etTransparentView!!.clearFocus()
            }
        })
        viewModel?.bankAccountLabel?.observe(this, Observer { label ->
            tvAccountNumberLabel?.text = label
        })
        // A non-null layout id opens a RoundedCornerBottomSheet with that layout, with this
        // fragment as listener. The value is reset to null first, so a re-attached observer that
        // gets the last value again does not reopen the sheet; that null is skipped by let.
        viewModel?.drawableRes?.observe(viewLifecycleOwner, Observer { layoutId ->
            layoutId?.let {
                viewModel?.drawableRes?.value = null
                bottomSheet = RoundedCornerBottomSheet.newInstance(it)
                bottomSheet?.setListener(this)
                bottomSheet?.layoutId = it
                bottomSheet?.show(requireFragmentManager(), null)
            }
        })
        viewModel?.accountNumberError?.observe(this, Observer { isVisible ->
            if (isVisible == true) {
                tvAccountNumberMinLengthError?.visibility = View.VISIBLE
            } else {
                tvAccountNumberMinLengthError?.visibility = View.GONE
            }
        })
        // Set true by the sheet's close icon; dismisses the sheet last opened from drawableRes.
        viewModel?.isBankDetailsVisible?.observe(this, Observer {
            if (it == true) {
                bottomSheet?.dismiss()
            }
        })
        // Branch and city text shares the view used for IFSC errors, so each message replaces the
        // other.
        viewModel?.branchAndCity?.observe(this, Observer { info ->
            tvIfscError?.visibility = View.VISIBLE
            tvIfscError?.text = info
        })
        // The colour LiveData holds either a String or an Int resource id: a String goes to
        // updateStrokeColor with colorPrimary as its extra argument, and any other value is cast
        // to Int, so another type throws ClassCastException.
        viewModel?.accountNumberColor?.observe(this, Observer { drawableRes ->
            drawableRes?.let {
                if (it is String) ViewUtils.updateStrokeColor(requireContext(), rlAccountNumber, it, R.color.one_payu_colorPrimary) else ViewUtils.updateStrokeColor(requireContext(), rlAccountNumber, it as Int)
            }
        })
        // Same String-or-Int handling as accountNumberColor, applied to the holder name border.
        viewModel?.holderNameColor?.observe(this, Observer { drawableRes ->
            drawableRes?.let {
                if (it is String) ViewUtils.updateStrokeColor(requireContext(), rlAccountHolderName, it, R.color.one_payu_colorPrimary) else ViewUtils.updateStrokeColor(requireContext(), rlAccountHolderName, it as Int)
            }
        })
        // Same handling, applied to the IFSC border.
        viewModel?.ifscColor?.observe(this, Observer { drawableRes ->
            drawableRes?.let {
                if (it is String) ViewUtils.updateStrokeColor(requireContext(), rlIfsc, it, R.color.one_payu_colorPrimary) else ViewUtils.updateStrokeColor(requireContext(), rlIfsc, it as Int)
            }
        })
        // Same handling, applied to the account type border.
        viewModel?.accountTypeColor?.observe(this, Observer { drawableRes ->
            drawableRes?.let {
                if (it is String) ViewUtils.updateStrokeColor(requireContext(), rlAccountType, it, R.color.one_payu_colorPrimary) else ViewUtils.updateStrokeColor(requireContext(), rlAccountType, it as Int)
            }
        })
        viewModel?.typeErrorVisible?.observe(this, Observer { accountTypeError ->
            if (accountTypeError == true) {
                etTransparentView!!.clearFocus()
            }
        })
        // The consent text shows only when hasSiParams is true; false or null hides it.
        viewModel?.hasSiParams?.observe(this, Observer {
            if (it == true) {
                tvConsentText?.visibility = View.VISIBLE
            } else {
                tvConsentText?.visibility = View.GONE
            }
        })
        // Null or empty hides the IFSC message; onFocusChange sets it to null when an invalid IFSC
        // field gains focus.
        viewModel?.ifscErrorMessage?.observe(this, Observer {
            if(!it.isNullOrEmpty()){
                tvIfscError?.visibility = View.VISIBLE
                tvIfscError?.text = it
            } else{
                tvIfscError?.visibility = View.GONE
            }
        })
        // Valid form gives an enabled, opaque pay button; invalid returns it to the disabled, 0.5
        // alpha start state.
        viewModel?.isFormValid?.observe(this, { isEnabled ->
            btnPay?.isEnabled = isEnabled
            btnPay?.alpha = if (isEnabled) 1.0F else 0.5F
        })
        viewModel?.progressVisible?.observe(this, Observer { isVisible ->
            progressBar?.visibility= if(isVisible) View.VISIBLE else View.GONE
        })


        // Account number starts focused, and bankDetailsToggled(true) matches what onFocusChange
        // reports when that field gains focus.
        etAccountNumber?.requestFocus()
        viewModel?.onBankDetailsToggled(true)

        return view
    }

    /**
     * Every focus change first calls updateAccountTypeColor(false), while getInflatedView calls it
     * with true when the type sheet opens. For the account number, the focus state goes to
     * onBankDetailsToggled and to validateAccountNumber with the current text.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean){
        viewModel?.updateAccountTypeColor(false)
        when (view?.id) {
            R.id.et_account_number -> {
                viewModel?.onBankDetailsToggled(hasFocus)
                viewModel?.validateAccountNumber(etAccountNumber?.text?.toString(), hasFocus)

            }

            // IFSC uses the view model's stored ifscValid rather than revalidating: gaining focus
            // clears an error when invalid and sets the primary border; losing focus sets
            // payu_color_338f9dbd when valid, or the invalid-IFSC message with payu_color_de350b
            // when not.
            R.id.etIfsc -> {
                viewModel?.apply {
                    if (hasFocus) {
                        if (!ifscValid){
                            ifscErrorMessage.value = null
                        }
                        ifscColor.value = R.color.one_payu_colorPrimary
                    } else {
                        if (ifscValid){
                            ifscColor.value = R.color.payu_color_338f9dbd
                        } else{
                            ifscErrorMessage.value = application.getString(R.string.payu_invalid_ifsc_code)
                            ifscColor.value = R.color.payu_color_de350b
                        }
                    }
                }
            }

            // Holder name toggles bankDetailsEnabled with focus, and a true value makes the
            // observer clear etTransparentView's focus; on losing focus the border follows
            // nameValid with the same colours as IFSC.
            R.id.et_account_holder_name -> {
                viewModel?.apply {
                    if (hasFocus) {
                        bankDetailsEnabled.value = true
                        holderNameColor.value = R.color.one_payu_colorPrimary
                    } else {
                        bankDetailsEnabled.value = false
                        if (nameValid) {
                            holderNameColor.value = R.color.payu_color_338f9dbd
                        } else {
                            holderNameColor.value = R.color.payu_color_de350b
                        }
                    }
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Online, the typed holder name, account number, IFSC and chosen type are submitted;
            // offline, a connectivity receiver is set up and a no-internet snackbar is shown.
            R.id.btnPay -> {
                val context = requireContext()
                if (com.payu.ui.model.utils.PayuUiHelper.isNetworkAvailable(context)) {
                    com.payu.ui.model.utils.PayuUiHelper.dismissSnackbar()
                    viewModel?.submitBeneficiaryDetails(
                        etAccountHolderName?.text.toString(),
                        etAccountNumber?.text.toString(),
                        etIfsc?.text.toString(),
                        accountTypeName!!
                    )
                } else {
                    val appContext = context.applicationContext
                    // Offline: unless one is still waiting, a receiver is stored and registered on
                    // the application context for connectivity changes. It is therefore not tied to
                    // this fragment's lifecycle.
                    if (NetworkReceiverManager.receiver == null) {
                        NetworkReceiverManager.receiver =
                            NetworkReceiverManager.NetworkChangeReceiver()
                        appContext?.registerReceiver(
                            NetworkReceiverManager.receiver,
                            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                        )
                    }
                    // The snackbar appears on each offline tap, even when a receiver is already
                    // registered.
                    com.payu.ui.model.utils.PayuUiHelper.showSnackbar(
                        this.resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet, activity
                    )
                }
            }

            // Tapping the account type field turns bank details off, raises typeErrorVisible so
            // etTransparentView loses focus, and sets drawableRes, which the observer turns into
            // the account type bottom sheet.
            R.id.et_account_type -> {
                viewModel?.bankDetailsEnabled?.value=false
                viewModel?.typeErrorVisible?.value=true
                viewModel?.bankDetailsEnabled?.value=false
                viewModel?.drawableRes?.value=R.layout.account_type_bottom_sheet_layout
            }
        }
    }

    /**
     * Only afterTextChanged does work; the other two TextWatcher callbacks are empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * The edited field is found by focus, not from s. For example, typing in IFSC calls
     * validateIfscCode(text, false) and then updateFormValidity. setText on etAccountType from the
     * sheet, while no branch field has focus, matches no branch but still recomputes validity.
     */
    override fun afterTextChanged(s: Editable?) {
        when {
            // hasFocus is true inside this branch, so validateAccountNumber always gets true here.
            etAccountNumber!!.hasFocus() -> {
                viewModel?.validateAccountNumber(etAccountNumber?.text?.toString(), etAccountNumber!!.hasFocus())
            }
            etIfsc!!.hasFocus() -> {
                viewModel?.validateIfscCode(etIfsc?.text.toString(), false)
            }
            etAccountHolderName!!.hasFocus() -> {
                viewModel?.validateName(etAccountHolderName?.text?.toString())
            }
        }
        viewModel?.updateFormValidity()
    }

    /**
     * Runs with the sheet's inflated layout: marks the account type border active, wires the close
     * icon to isBankDetailsVisible so the observer dismisses the sheet, and restores the last
     * checked id before the listener is set, so restoring does not fire it.
     */
    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        viewModel?.updateAccountTypeColor(true)

        view.findViewById<ImageView>(R.id.ivCloseIcon)?.setOnClickListener {
            viewModel?.isBankDetailsVisible?.value=true
        }
        selectedAccountTypeId?.let { view.findViewById<RadioGroup>(R.id.rg_account_type)?.check(it) }
        view.findViewById<RadioGroup>(R.id.rg_account_type)?.setOnCheckedChangeListener { group, checkedId ->
            selectedAccountTypeId = checkedId
            val radioButton = group.findViewById<RadioButton>(checkedId)
            accountTypeName = radioButton?.text?.toString()
            viewModel?.validateAccountType(accountTypeName)
            etAccountType?.setText(accountTypeName)
            roundedCornerBottomSheet.dismiss()
        }
    }

    /**
     * Keeps the soft keyboard hidden after the sheet closes.
     */
    override fun handleBottomSheetClose() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Attach and detach need no work here.
     */
    override fun bottomSheetDetach() {}

    override fun bottomSheetAttach() {}

    companion object {
    }

}
