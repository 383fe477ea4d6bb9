/*
 * Collects a beneficiary bank account (account number, IFSC, holder name, account type and
 * verification mode) and submits it for a net-banking payment. onCreate reads the "paymentModel"
 * argument. onCreateView then binds the views, creates a NetBankingViewModel and the
 * activity-scoped CheckoutViewModel2, pushes the payable amounts, and prefills and locks fields
 * from any beneficiary details before observeViewModel wires the LiveData. Focus, text and click
 * callbacks pass input to the view model, and the view model posts back colors, errors, button
 * state and bottom-sheet layout ids, which the observer methods render. On Pay, the fields become
 * a PayUBeneficiaryDetail stored on the SI params, and the payment state is advanced.
 */
package com.payu.ui.view.fragments

import android.content.Context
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.NBOptions
import com.payu.base.models.PayUBeneficiaryDetail
import com.payu.base.models.PayUBeneficiaryVerificationMode
import com.payu.base.models.PaymentModel
import com.payu.commonui.utils.CommonUIViewUtils
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.CFManager
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.NetBankingViewModel

/**
 * The fragment is its own listener for focus, clicks, text changes and bottom-sheet events on
 * every field, so each callback must tell its source apart by view id, by which field has focus,
 * or by sheet tag.
 */
@Suppress("TooManyFunctions", "LargeClass")
class AddNetBankingDetailsFragment : Fragment(), View.OnFocusChangeListener, View.OnClickListener,
    RoundedCornerBottomSheet.OnBottomSheetListener, TextWatcher {

    /**
     * Set to true in onCreateView when the beneficiary details carry an account number. While it
     * is true, updateIfscRowStrokeColor ignores color updates, so the locked IFSC row keeps its
     * stroke.
     */
    private var beneficiaryPrefilled: Boolean = false

    /**
     * Read from the "paymentModel" argument in onCreate. onCreateView dereferences it with !!, so
     * the fragment must be created with that argument.
     */
    private var paymentModel: PaymentModel? = null

    // region UI references
    private var accountNumberField: EditText? = null
    private var ifscField: EditText? = null
    var ifscErrorText: TextView? = null
    private var retryIfscButton: ImageView? = null
    private var accountHolderNameField: EditText? = null
    private var accountTypeField: EditText? = null
    private var verificationModeField: EditText? = null
    private var bankImage: ImageView? = null
    private var viewModel: NetBankingViewModel? = null
    private var activityViewModel: CheckoutViewModel2? = null
    var accountNumberRow: View? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    var payButton: Button? = null
    /**
     * Display text of the chosen account type, taken from the checked radio button's text or from
     * the prefilled typeName. The Pay click reads it with !! and maps it through
     * Utils.getAccountType, so it is expected to be set by then.
     */
    private var accountType: String? = null
    /**
     * Radio id of the last account type picked. Each sheet is a new instance, so getInflatedView
     * uses this id to re-check the previous choice.
     */
    private var checkedAccountTypeId: Int? = null
    var consentText: TextView? = null
    var accountNumberMinLengthError: TextView? = null
    var accountHolderRow: View? = null
    private var ifscRow: View? = null
    var accountTypeRow: View? = null
    private var ifscProgressBar: ProgressBar? = null
    private var accountNumberLabel: TextView? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryTitleLayout: ConstraintLayout? = null
    private var verificationModeGroup: Group? = null
    private var verificationModeRow: View? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var removeOfferButton: TextView? = null
    private var changeOfferOption: RelativeLayout? = null
    private var offerDiscount: TextView? = null
    // endregion

    // region Observers
    private fun updateBankImage(imageDetails: ImageDetails?) {
        ImageViewUtils.setImage(bankImage, imageDetails)
    }

    /**
     * Driven by _accountNumberFocused. Posting false there, as onClick does before opening a
     * sheet, hides the soft keyboard, and posting true shows it.
     */
    private fun toggleKeyboard(visible: Boolean) {
        if (visible) {
            ViewUtils.showSoftKeyboard(requireActivity())
        } else {
            ViewUtils.hideSoftKeyboard(requireActivity())
        }
    }

    /**
     * The color LiveData carries either a String or a color resource Int. Any String, whatever its
     * content, means "use the configured primary color", falling back to one_payu_colorPrimary.
     * Every non-String value is cast to Int and used as a resource id.
     */
    private fun updateAccountNumberStrokeColor(color: Any?) {
        if (color is String) {
            ViewUtils.updateStrokeColor(
                requireActivity(),
                accountNumberRow,
                SdkUiInitializer.getApiLayer()?.config?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(requireContext(), accountNumberRow, color as Int)
        }
    }

    /**
     * Returns early when the activity is gone, finishing or destroyed, because show needs a live
     * FragmentManager. Each call creates a new sheet and replaces the bottomSheet reference. The
     * tag is matched in getInflatedView to choose how the sheet's views are bound.
     */
    private fun showVerificationModeSheet(layoutResId: Int) {
        if (activity == null || requireActivity().isFinishing || requireActivity().isDestroyed) {
            return
        }
        val bottomSheetTag = "VerificationMode_Bottom_Sheet_Tag"
        bottomSheet = RoundedCornerBottomSheet.newInstance(layoutResId)
        bottomSheet?.show(requireActivity().supportFragmentManager, bottomSheetTag)
        bottomSheet?.setListener(this)
    }

    /**
     * Same flow as showVerificationModeSheet with its own tag. getInflatedView treats every tag
     * other than the verification-mode tag as this account-type sheet.
     */
    fun showAccountTypeSheet(layoutResId: Int) {
        if (activity == null || requireActivity().isFinishing || requireActivity().isDestroyed) {
            return
        }
        val bottomSheetTag = "AccountType_Bottom_Sheet_Tag"
        bottomSheet = RoundedCornerBottomSheet.newInstance(layoutResId)
        bottomSheet?.show(requireActivity().supportFragmentManager, bottomSheetTag)
        bottomSheet?.setListener(this)
    }

    private fun setPayButtonEnabled(enabled: Boolean) {
        if (enabled) {
            ViewUtils.enableView(payButton)
        } else {
            ViewUtils.disableView(payButton)
        }
    }

    /**
     * Only true has an effect, and it dismisses the sheet shown most recently. Selection callbacks
     * and the close icon post true to _holderNameVisibility to reach this method.
     */
    private fun dismissBottomSheet(shouldDismiss: Boolean) {
        if (shouldDismiss) {
            bottomSheet?.dismiss()
        }
    }

    private fun setConsentVisible(visible: Boolean) {
        consentText?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setAccountNumberMinLengthErrorVisible(visible: Boolean) {
        accountNumberMinLengthError?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun updateAccountHolderStrokeColor(color: Any?) {
        if (color is String) {
            ViewUtils.updateStrokeColor(
                requireActivity(), accountHolderRow,
                SdkUiInitializer.getApiLayer()?.config?.primaryColor, R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(requireContext(), accountHolderRow, color as Int)
        }
    }

    /**
     * Returns early for prefilled beneficiaries, so color events cannot restyle the locked IFSC
     * row.
     */
    private fun updateIfscRowStrokeColor(color: Any?) {
        if (beneficiaryPrefilled) return
        if (color is String) {
            ViewUtils.updateStrokeColor(
                requireActivity(), ifscRow,
                SdkUiInitializer.getApiLayer()?.config?.primaryColor, R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(requireContext(), ifscRow, color as Int)
        }
    }

    private fun updateAccountTypeStrokeColor(color: Any?) {
        if (color is String) {
            ViewUtils.updateStrokeColor(
                requireActivity(), accountTypeRow,
                SdkUiInitializer.getApiLayer()?.config?.primaryColor, R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(requireContext(), accountTypeRow, color as Int)
        }
    }

    private fun updateVerificationModeStrokeColor(color: Any?) {
        if (color is String) {
            ViewUtils.updateStrokeColor(
                requireActivity(), verificationModeRow,
                SdkUiInitializer.getApiLayer()?.config?.primaryColor, R.color.one_payu_colorPrimary
            )
        } else {
            ViewUtils.updateStrokeColor(requireContext(), verificationModeRow, color as Int)
        }
    }

    /**
     * Tints the spinner only when a non-empty primary color is configured. Otherwise the bar keeps
     * the tint from its layout.
     */
    private fun setIfscProgressVisible(visible: Boolean) {
        if (visible) {
            ifscProgressBar?.visibility = View.VISIBLE
            val primaryColor =
                SdkUiInitializer.getApiLayer()?.config?.primaryColor
            if (!primaryColor.isNullOrEmpty()) {
                ViewUtils.changeProgressBarColor(ifscProgressBar, primaryColor)
            }
        } else {
            ifscProgressBar?.visibility = View.GONE
        }
    }

    /**
     * Only a non-null value from getContentIfNotHandled changes the retry icon. A null event or
     * null content leaves the current visibility unchanged.
     */
    private fun setRetryIfscVisible(visibility: Event<Boolean>?) {
        visibility?.getContentIfNotHandled()?.let {
            retryIfscButton?.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    /**
     * Null hides the message. Any non-null text, including an empty one, is shown in
     * payu_color_de350b.
     */
    private fun showIfscError(error: String?) {
        if (error != null) {
            ifscErrorText?.text = error
            ifscErrorText?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.payu_color_de350b
                )
            )
            ifscErrorText?.visibility = View.VISIBLE
        } else {
            ifscErrorText?.visibility = View.GONE
        }
    }

    /**
     * Shows the IFSC message in the primary color, unlike [showIfscError]
     * which uses the error red.
     */
    private fun showIfscErrorWithColor(error: String?) {
        // Fed by _branchCity. The view is made visible even when the text is null, and
        // payu_color_0065ff is used when no primary color is configured.
        ifscErrorText?.text = error
        ViewUtils.updateTextColor(
            requireContext(), ifscErrorText,
            SdkUiInitializer.getApiLayer()?.config?.primaryColor, R.color.payu_color_0065ff
        )
        ifscErrorText?.visibility = View.VISIBLE
    }

    private fun setAccountNumberLabel(label: String?) {
        accountNumberLabel?.text = label
    }

    /**
     * Shows the layout only for a non-empty title. Null or empty leaves the layout in whatever
     * visibility it already has, so this method never hides it.
     */
    private fun setSiSummaryTitle(title: String?) {
        if (!title.isNullOrEmpty()) {
            siSummaryTitleLayout?.visibility = View.VISIBLE
            siSummaryTitle?.text = title
        }
    }

    private fun setVerificationModeText(text: String?) {
        verificationModeField?.setText(text)
    }

    private fun setVerificationModeGroupVisible(visible: Boolean) {
        verificationModeGroup?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Fed by _scrollData. Only a true event disables the verification-mode field; false or null
     * leaves it editable.
     */
    private fun onVerificationModeLocked(locked: Event<Boolean>?) {
        val isLocked = locked?.getContentIfNotHandled()
        if (isLocked != null && isLocked) {
            disableEditText(verificationModeField)
        }
    }

    /**
     * Counts distinct offerKey values across the selected offers. For example, three entries whose
     * keys are k1, k1 and k2 give size 2: the title becomes the "applied" string formatted with
     * "2", and the discount line is hidden. With size 1, the title and description come from the
     * map's first key. So entries A and B that both carry k1 show A's title. Size 0 hides the
     * section. The details line follows isSkuOffer on its own.
     */
    private fun setOfferSectionVisible(visible: Boolean?) {
        if (visible == true) {
            changeOfferOption?.visibility = View.VISIBLE
            val offerKeys = HashSet<String>()
            InternalConfig.getSelectedOfferInfo()?.offerMap?.values?.forEach {
                it.offerKey?.let { offerKeys.add(it) }
            }
            val size = offerKeys.size
            if (size > 1) {
                offerTitle?.text =
                    requireContext().getString(R.string.payu_offer_applied_text, size.toString())
                offerDiscount?.visibility = View.GONE
            } else if (size == 1) {
                val offerKey =
                    InternalConfig.getSelectedOfferInfo()?.offerMap?.keys?.first()
                offerTitle?.text = InternalConfig.getSelectedOfferInfo()?.offerMap?.get(offerKey)?.title
                offerDiscount?.visibility = View.VISIBLE
                offerDiscount?.text = InternalConfig.getSelectedOfferInfo()?.offerMap?.get(offerKey)?.description
            } else {
                changeOfferOption?.visibility = View.GONE
            }
            if (InternalConfig.getSelectedOfferInfo()?.isSkuOffer == true) {
                offerDetails?.visibility = View.VISIBLE
            } else {
                offerDetails?.visibility = View.GONE
            }
        } else {
            changeOfferOption?.visibility = View.GONE
        }
    }
    // endregion

    // region Bottom sheet callbacks
    private fun onNetBankingSelected(v: View?) {
        // The three selection handlers pass true as the second argument. The prefill in
        // onCreateView passes false.
        viewModel?.setVerificationMode(PayUBeneficiaryVerificationMode.NET_BANKING, true)
    }

    private fun onDebitCardSelected(v: View?) {
        viewModel?.setVerificationMode(PayUBeneficiaryVerificationMode.DEBIT_CARD, true)
    }

    private fun onAadhaarSelected(v: View?) {
        viewModel?.setVerificationMode(PayUBeneficiaryVerificationMode.AADHAAR, true)
    }

    /**
     * Remembers the id so a reopened sheet can restore it, then reads the radio button's text as
     * the account type, validates it and shows it. Posting true to _holderNameVisibility closes
     * the sheet through dismissBottomSheet.
     */
    private fun onAccountTypeChecked(group: RadioGroup, checkedId: Int) {
        checkedAccountTypeId = checkedId
        accountType = group.findViewById<RadioButton>(checkedId)?.text?.toString()
        viewModel?.validateAccountType(accountType)
        accountTypeField?.setText(accountType)
        viewModel?._holderNameVisibility?.value = true
    }

    /**
     * The close icon takes the same dismissal path as a selection but changes no value.
     */
    private fun onCloseIconClicked(v: View?) {
        viewModel?._holderNameVisibility?.value = true
    }

    /**
     * Locks a field so it takes no input or focus, dims it to half opacity, and leaves its text in
     * place. Prefilled fields and a locked verification mode use it.
     */
    private fun disableEditText(editText: EditText?) {
        editText?.apply {
            isEnabled = false
            isFocusable = false
            isFocusableInTouchMode = false
            alpha = 0.5f
        }
    }
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentModel = it.getParcelable("paymentModel")
        }
    }

    @Suppress("LongMethod")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        val view = inflater.inflate(
            R.layout.add_net_banking_details_layout,
            container,
            false
        )

        accountNumberField = view?.findViewById(R.id.et_account_number)
        accountHolderNameField = view?.findViewById(R.id.et_account_holder_name)
        ifscField = view?.findViewById(R.id.etIfsc)
        // IFSC input is forced to upper case and capped at 11 characters, the length of an IFSC
        // code.
        ifscField?.filters =
            arrayOf<InputFilter>(InputFilter.AllCaps(), InputFilter.LengthFilter(11))
        ifscErrorText = view?.findViewById(R.id.tvIfscError)
        retryIfscButton = view?.findViewById(R.id.ivRetryIfscDetails)
        ifscProgressBar = view?.findViewById(R.id.pbfetchIfsc)
        accountTypeField = view?.findViewById(R.id.et_account_type)
        bankImage = view?.findViewById(R.id.iv_bank_image)
        accountNumberRow = view?.findViewById(R.id.rlAccountNumber)
        payButton = view?.findViewById(R.id.btnPay)
        consentText = view?.findViewById(R.id.tv_consent_text)
        accountNumberMinLengthError = view?.findViewById(R.id.tvAccountNumberMinLengthError)
        accountHolderRow = view?.findViewById(R.id.rlAccountHolderName)
        ifscRow = view?.findViewById(R.id.rlIfsc)
        accountTypeRow = view?.findViewById(R.id.rlAccountType)
        accountNumberLabel = view?.findViewById(R.id.tvAccountNumberLabel)
        verificationModeRow = view?.findViewById(R.id.rlVerificationMode)
        verificationModeGroup = view?.findViewById(R.id.llVerificationMode)
        verificationModeField = view?.findViewById(R.id.et_verification_mode)
        siSummaryTitle = view?.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = view?.findViewById(R.id.tv_si_summary_title_layout)
        offerTitle = view?.findViewById(R.id.tvOfferTitle)
        offerDetails = view?.findViewById(R.id.tvOfferDetails)
        removeOfferButton = view?.findViewById(R.id.tvRemoveOfferButton)
        changeOfferOption = view?.findViewById(R.id.changeOfferOption)
        offerDiscount = view?.findViewById(R.id.tvOfferDisc)

        // Hide TPV account options layout
        view?.findViewById<ConstraintLayout>(R.id.tpvAccountOptions)?.visibility = View.GONE
        val tpvInfo = view?.findViewById<TextView>(R.id.tvTpvInfo)
        val rv = view?.findViewById<ConstraintLayout>(R.id.recommendedOption)
        val recommendedOption = rv?.findViewById<RecyclerView>(R.id.rvrecommendedoptions)

        removeOfferButton?.setOnClickListener(this)
        // Pay button starts disabled; the view model enables it
        ViewUtils.disableView(payButton)

        // Listeners
        accountNumberField?.onFocusChangeListener = this
        // The text fields react to focus changes. The account-type and verification-mode fields
        // are click-driven and open bottom sheets instead.
        accountHolderNameField?.onFocusChangeListener = this
        ifscField?.onFocusChangeListener = this
        accountTypeField?.setOnClickListener(this)
        verificationModeField?.setOnClickListener(this)

        // One TextWatcher serves all four fields. afterTextChanged tells them apart by focus, so
        // programmatic setText calls still reach it.
        accountNumberField?.addTextChangedListener(this)
        accountHolderNameField?.addTextChangedListener(this)
        ifscField?.addTextChangedListener(this)
        accountTypeField?.addTextChangedListener(this)

        payButton?.setOnClickListener(this)
        retryIfscButton?.setOnClickListener(this)

        // The Pay button takes the configured primary color as its background, with
        // one_payu_colorPrimary as the fallback, and the configured base text color for its label.
        ViewUtils.updateBackgroundColor(
            requireContext(),
            payButton,
            SdkUiInitializer.getApiLayer()?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(
            payButton,
            SdkUiInitializer.getApiLayer()?.config?.baseTextColor
        )

        // The factory receives the payment model through this map. The !! makes the "paymentModel"
        // argument a hard precondition of this screen.
        val extras = HashMap<String, Any?>()
        extras["paymentModel"] = paymentModel!!
        // Both view models are created only while the activity is alive. Otherwise they stay null,
        // every viewModel?. call below does nothing, and observeViewModel registers no observers.
        if (activity != null && !requireActivity().isFinishing && !requireActivity().isDestroyed) {
            viewModel = ViewModelProvider(
                this,
                CheckoutViewModelFactory(requireActivity().application, extras)
            ).get(NetBankingViewModel::class.java)

            // Scoped to the activity, so the same CheckoutViewModel2 is shared with anything else
            // that asks that activity's provider for it.
            activityViewModel = ViewModelProvider(
                activity ?: throw Exception("Invalid Activity")
            ).get(CheckoutViewModel2::class.java)

            val paymentOption = paymentModel?.paymentOption
            // Prefers the offer's totalDiscountedAmount. Otherwise it takes the payment amount
            // minus totalInstantDiscount, where a missing discount counts as 0.0. For example,
            // amount 1000 with an instant discount of 50 gives 950.0, and amount 1000 with no
            // offer gives 1000.0. A missing amount gives null.
            val paidAmount = InternalConfig.getSelectedOfferInfo()?.totalDiscountedAmount ?: (
                SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDouble()?.minus(
                    InternalConfig.getSelectedOfferInfo()?.totalInstantDiscount ?: 0.0
                )
                )

            val chargePassedByMerchant = Utils.isAdditionalChargePassedByMerchant()
            // With fee combinations present and no charge passed by the merchant, the convenience
            // fee and tax pair from CFManager fill the sixth and seventh arguments. Otherwise, a
            // non-zero additionalCharge together with a non-zero gstValue fill the second to
            // fourth arguments. When neither case holds, updateAmounts is not called here. The
            // last argument tells whether an offer is selected.
            if (paymentOption?.feeCombinations != null && !chargePassedByMerchant) {
                val chargeAndTaxDetails = CFManager.getCFandTaxAmountFromFeeComb(
                    paymentOption.feeCombinations
                )
                activityViewModel?.let {
                    it.updateAmounts(
                        paidAmount,
                        null,
                        null,
                        null,
                        Utils.isEnachPayment(paymentModel?.paymentOption?.paymentType),
                        chargeAndTaxDetails?.first,
                        chargeAndTaxDetails?.second,
                        InternalConfig.getSelectedOfferInfo() != null
                    )
                }
            } else if (paymentOption?.additionalCharge != null &&
                paymentOption.additionalCharge != 0.0 &&
                paymentOption.gstValue != null &&
                paymentOption.gstValue != 0.0
            ) {
                val viewModel = activityViewModel
                viewModel?.let { viewModel2 ->
                    viewModel2.updateAmounts(
                        paidAmount,
                        paymentOption.additionalCharge,
                        paymentOption.gstValue,
                        paymentOption.gstPercentageValue,
                        Utils.isEnachPayment(paymentModel?.paymentOption?.paymentType),
                        null,
                        null,
                        InternalConfig.getSelectedOfferInfo() != null
                    )
                }
            }

            // Records whether the initial focus has already been handled, so the fallback below
            // runs only when nothing else claimed it.
            var focusSet = false
            // Only NBOptions carry beneficiary details. Every other option type skips straight to
            // the fallback focus.
            val nbOptions = paymentModel?.paymentOption as? NBOptions
            if (nbOptions != null) {
                val beneficiary = nbOptions.beneficiaryDetails
                // A missing or empty account number means fresh entry: focus the account number
                // and mark its state active.
                if (beneficiary?.beneficiaryAccountNumber.isNullOrEmpty()) {
                    accountNumberField?.requestFocus()
                    viewModel?.setAccountNumberState(true)
                    focusSet = true
                } else {
                    beneficiary?.let { beneficiaryDetail ->
                        beneficiaryPrefilled = true
                        accountNumberField?.setText(beneficiaryDetail.beneficiaryAccountNumber)
                        disableEditText(accountNumberField)
                        viewModel?.validateAccountNumber(beneficiaryDetail.beneficiaryAccountNumber, false)

                        val ifsc = beneficiaryDetail.beneficiaryIfsc
                        if (!ifsc.isNullOrEmpty()) {
                            ifscField?.setText(ifsc)
                            disableEditText(ifscField)
                            viewModel?.validateIfsc(ifsc, true)
                        }

                        val name = beneficiaryDetail.beneficiaryName
                        if (!name.isNullOrEmpty()) {
                            accountHolderNameField?.setText(name)
                            disableEditText(accountHolderNameField)
                            // The name counts as verified only when its trimmed text is non-empty,
                            // so a name of only spaces is filled and locked but stays unverified.
                            viewModel?.accountHolderNameVerified = name.trim().isNotEmpty()
                        }

                        val bType = beneficiaryDetail.beneficiaryAccountType
                        bType?.let {
                            val display = it.typeName
                            accountTypeField?.setText(display)
                            disableEditText(accountTypeField)
                            accountType = display
                            viewModel?.validateAccountType(accountType)
                            // Removes the field's compound drawables, so the locked account-type
                            // field shows no icon.
                            accountTypeField?.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                null,
                                null
                            )
                        }

                        beneficiaryDetail.verificationMode?.let {
                            viewModel?.setVerificationMode(it, false)
                            disableEditText(verificationModeField)
                            verificationModeField?.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                null,
                                null
                            )
                        }

                        // Recomputes the Pay button after all prefilled values are validated.
                        // focusSet becomes true only when a view model exists, because this block
                        // runs only then.
                        viewModel?.let {
                            it.updateSubmitButtonState()
                            focusSet = true
                        }
                    }
                }
            }

            // Reached when the option is not NBOptions, or when the prefill block ran without a
            // view model. A prefilled account number keeps focus off the locked field.
            if (!focusSet) {
                accountNumberField?.requestFocus()
                viewModel?.setAccountNumberState(true)
            }
        }

        // Registered after the view models exist. The owner is viewLifecycleOwner, so the
        // observers end with this view.
        observeViewModel()

        return view
    }

    /**
     * While attached, the screen-protection flag comes from config.isProtectedScreen, or false
     * when there is no config. onDetach and the Pay click both turn it off.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        CommonUIViewUtils.updateLayoutSecurity(
            requireActivity(),
            SdkUiInitializer.getApiLayer()?.config?.isProtectedScreen(
                requireActivity().applicationContext
            ) ?: false
        )
    }

    override fun onDetach() {
        super.onDetach()
        CommonUIViewUtils.updateLayoutSecurity(requireActivity(), false)
    }

    /**
     * Each focus change first clears both sheet-row highlights, then handles the field that gained
     * or lost focus.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        viewModel?.setAccountTypeColor(false)
        viewModel?.setHolderNameColor(false)
        when (view?.id) {
            R.id.et_account_number -> {
                viewModel?.setAccountNumberState(hasFocus)
                viewModel?.validateAccountNumber(
                    accountNumberField?.text?.toString(),
                    hasFocus
                )
            }

            // On focus gain, a stale error is cleared unless the IFSC is already verified, and the
            // row is colored with the primary color String or the one_payu_colorPrimary resource.
            // On focus loss, a verified code gets the neutral payu_color_338f9dbd color. Anything
            // else, such as five typed characters, gets the invalid-IFSC message and red.
            // Prefilled IFSC fields cannot take focus, so they never reach this branch.
            R.id.etIfsc -> {
                viewModel?.apply {
                    if (hasFocus) {
                        if (!ifscVerified) {
                            _ifscError.value = null
                        }
                        val primaryColor =
                            SdkUiInitializer.getApiLayer()?.config?.primaryColor
                        if (primaryColor.isNullOrEmpty()) {
                            _ifscColor.value = R.color.one_payu_colorPrimary
                        } else {
                            _ifscColor.value = primaryColor
                        }
                    } else {
                        if (ifscVerified) {
                            _ifscColor.value = R.color.payu_color_338f9dbd
                        } else {
                            _ifscError.value = application.getString(R.string.payu_invalid_ifsc_code)
                            _ifscColor.value = R.color.payu_color_de350b
                        }
                    }
                }
            }

            // Gaining focus posts true to _accountNumberFocused, which shows the keyboard, and
            // colors the row. Losing focus hides the keyboard, then colors the row neutral if the
            // name is verified, or red otherwise, so leaving an empty name marks it.
            R.id.et_account_holder_name -> {
                viewModel?.apply {
                    if (hasFocus) {
                        _accountNumberFocused.value = true
                        val primaryColor =
                            SdkUiInitializer.getApiLayer()?.config?.primaryColor
                        if (primaryColor.isNullOrEmpty()) {
                            _nameColor.value = R.color.one_payu_colorPrimary
                        } else {
                            _nameColor.value = primaryColor
                        }
                    } else {
                        _accountNumberFocused.value = false
                        if (accountHolderNameVerified) {
                            _nameColor.value = R.color.payu_color_338f9dbd
                        } else {
                            _nameColor.value = R.color.payu_color_de350b
                        }
                    }
                }
            }

            else -> {
                // no-op
            }
        }
    }

    /**
     * Both sheet fields move focus to their row, which blurs any text field and runs its
     * onFocusChange validation, and post false to hide the keyboard. They then post a layout id
     * that observeViewModel turns into the matching sheet.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.et_account_type -> {
                accountTypeRow?.requestFocus()
                viewModel?._accountNumberFocused?.value = false
                viewModel?.apply {
                    _accountNumberFocused.value = false
                    _nameErrorVisibility.value = R.layout.account_type_bottom_sheet_layout
                }
            }

            R.id.et_verification_mode -> {
                verificationModeRow?.requestFocus()
                viewModel?._accountNumberFocused?.value = false
                viewModel?.apply {
                    _accountNumberFocused.value = false
                    _nameErrorTextValue.value = R.layout.mode_of_verification_type_bottom_sheet_layout
                }
            }

            // Submits only when a connection is available. It clears the snackbar and screen
            // protection, stores a beneficiary detail built from the trimmed fields and the view
            // model's verification mode on the SI params, logs the event (with an empty mode name
            // when none is set), and updates the payment state with the built model and toolbar.
            // When offline, it registers the network receiver, shows a snackbar and submits
            // nothing.
            R.id.btnPay -> {
                if (ViewUtils.isInternetAvailable(requireContext())) {
                    ViewUtils.dismissSnackBar()
                    CommonUIViewUtils.updateLayoutSecurity(requireActivity(), false)

                    viewModel?.apply {
                        val holderName = accountHolderNameField?.text.toString()
                        val accountNumber = accountNumberField?.text.toString()
                        val ifsc = ifscField?.text.toString()
                        val accountTypeValue = accountType!!
                        val beneficiaryAccountType = Utils.getAccountType(accountTypeValue)

                        SdkUiInitializer.getApiLayer()?.payUPaymentParams?.payUSIParams?.setBeneficiaryDetail(
                            PayUBeneficiaryDetail.Builder()
                                .setBeneficiaryName(holderName.trim())
                                .setBeneficiaryAccountNumber(accountNumber.trim())
                                .setBeneficiaryIfsc(ifsc.trim())
                                .setBeneficiaryAccountType(beneficiaryAccountType)
                                .setVerificationMode(beneficiaryVerificationMode)
                                .build()
                        )

                        AnalyticsUtils.logMakePaymentEvent(
                            application,
                            paymentOption!!,
                            beneficiaryVerificationMode?.modeName ?: ""
                        )
                        SdkUiInitializer.getApiLayer()?.updatePaymentState(
                            Utils.getPaymentModel(
                                paymentOption!!,
                                paymentFlowState
                            ),
                            ViewUtils.getToolbar(
                                application,
                                paymentOption!!.additionalCharge,
                                paymentOption?.paymentType
                            )
                        )
                    }
                } else {
                    NetworkManager.registerReceiver(requireContext().applicationContext)
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity
                    )
                }
            }

            R.id.tvRemoveOfferButton -> {
                // Asks the activity view model to hide the change-offer view. Visibility then
                // follows showChangeOfferLiveData through setOfferSectionVisible.
                activityViewModel?.showChangeOfferView(false)
            }

            R.id.ivRetryIfscDetails -> {
                // Re-runs IFSC validation on the current text with false, the same call made while
                // typing.
                viewModel?.validateIfsc(ifscField?.text.toString(), false)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Dispatches by focus because the shared watcher cannot see which field changed. Typing in the
     * IFSC field re-validates on every keystroke. In the name field, "  " gives false and "A"
     * gives true. Whatever the branch, the Pay button state is recomputed last. The !! reads rely
     * on onCreateView binding these fields before the listeners are added.
     */
    override fun afterTextChanged(s: Editable?) {
        when {
            accountNumberField!!.hasFocus() -> {
                viewModel?.validateAccountNumber(
                    accountNumberField?.text?.toString(),
                    accountNumberField!!.hasFocus()
                )
            }

            ifscField!!.hasFocus() -> {
                viewModel?.validateIfsc(ifscField?.text.toString(), false)
            }

            accountHolderNameField!!.hasFocus() && viewModel != null -> {
                viewModel?.accountHolderNameVerified =
                    !accountHolderNameField?.text.isNullOrEmpty() &&
                        accountHolderNameField?.text.toString().trim().isNotEmpty()
            }

            else -> {
                /* no-op */
            }
        }
        viewModel?.updateSubmitButtonState()
    }

    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        // Binds each sheet's inflated view by tag. The verification-mode tag highlights that row
        // and shows only the modes listed in verificationModes. Every other tag is handled as the
        // account-type sheet.
        when (roundedCornerBottomSheet.tag) {
            "VerificationMode_Bottom_Sheet_Tag" -> {
                viewModel?.setAccountTypeColor(false)
                viewModel?.setHolderNameColor(true)
                val netbanking = view.findViewById<RadioButton>(R.id.rb_net_banking)
                val debitcard = view.findViewById<RadioButton>(R.id.rb_debit_card)
                val aadhaarCard = view.findViewById<RadioButton>(R.id.rb_aadhaar)
                val netBankingRelativeLayout = view.findViewById<RelativeLayout>(R.id.rl_net_banking)
                val debitCardRelativeLayout = view.findViewById<RelativeLayout>(R.id.rl_debit_card)
                val aadhaarRelativeLayout = view.findViewById<RelativeLayout>(R.id.rl_aadhaar)

                netBankingRelativeLayout.visibility = if (viewModel?.verificationModes
                        ?.contains(
                            PayUBeneficiaryVerificationMode.NET_BANKING
                        ) == true
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                debitCardRelativeLayout.visibility = if (viewModel?.verificationModes
                        ?.contains(
                            PayUBeneficiaryVerificationMode.DEBIT_CARD
                        ) == true
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                aadhaarRelativeLayout.visibility = if (viewModel?.verificationModes
                        ?.contains(
                            PayUBeneficiaryVerificationMode.AADHAAR
                        ) == true
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // Pre-checks the current mode. Any mode other than NET_BANKING or DEBIT_CARD
                // checks Aadhaar, and a null mode leaves all three unchecked.
                if (viewModel?.beneficiaryVerificationMode != null) {
                    when (viewModel?.beneficiaryVerificationMode) {
                        PayUBeneficiaryVerificationMode.NET_BANKING -> {
                            netbanking.isChecked = true
                            debitcard.isChecked = false
                            aadhaarCard.isChecked = false
                        }

                        PayUBeneficiaryVerificationMode.DEBIT_CARD -> {
                            netbanking.isChecked = false
                            debitcard.isChecked = true
                            aadhaarCard.isChecked = false
                        }

                        else -> {
                            netbanking.isChecked = false
                            debitcard.isChecked = false
                            aadhaarCard.isChecked = true
                        }
                    }
                }

                // Listeners go on the buttons rather than a group, so tapping the already-checked
                // mode still calls setVerificationMode.
                netbanking.setOnClickListener { onNetBankingSelected(it) }
                debitcard.setOnClickListener { onDebitCardSelected(it) }
                aadhaarCard.setOnClickListener { onAadhaarSelected(it) }
            }

            else -> {
                viewModel?.setHolderNameColor(false)
                viewModel?.setAccountTypeColor(true)
                val accountTypeRadioGroup = view.findViewById<RadioGroup>(R.id.rg_account_type)

                // restore the previously checked account type
                if (checkedAccountTypeId != null && accountTypeRadioGroup != null) {
                    // check runs before the listener is attached, so restoring the earlier choice
                    // does not re-run onAccountTypeChecked and close the sheet.
                    accountTypeRadioGroup.check(checkedAccountTypeId!!)
                }

                view.findViewById<RadioGroup>(R.id.rg_account_type)
                    ?.setOnCheckedChangeListener { group: RadioGroup, checkedId: Int ->
                        onAccountTypeChecked(group, checkedId)
                    }
            }
        }
        // The close icon is looked up as nullable because both sheet layouts share this path. It
        // dismisses through _holderNameVisibility.
        val closeIcon = view.findViewById<ImageView>(R.id.ivCloseIcon)
        closeIcon?.setOnClickListener { onCloseIconClicked(it) }
    }

    override fun handleBottomSheetClose() {
        // Keeps the soft keyboard hidden when a sheet closes, so it does not pop back over the
        // form.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
    }

    override fun bottomSheetDetach() {}

    override fun bottomSheetAttach() {}

    // region Observers
    private fun observeViewModel() {
        viewModel?._accountTypeOptions?.observe(viewLifecycleOwner) { updateBankImage(it) }
        viewModel?._accountNumberFocused?.observe(viewLifecycleOwner) { toggleKeyboard(it) }
        viewModel?._accountNumberColor?.observe(
            viewLifecycleOwner
        ) { updateAccountNumberStrokeColor(it) }
        viewModel?._nameErrorTextValue?.observe(viewLifecycleOwner) { layoutId ->
            showVerificationModeSheet(layoutId)
        }
        viewModel?._nameErrorVisibility?.observe(viewLifecycleOwner) { layoutId ->
            showAccountTypeSheet(layoutId)
        }
        viewModel?._submitButtonState?.observe(viewLifecycleOwner) { setPayButtonEnabled(it) }
        viewModel?._holderNameVisibility?.observe(viewLifecycleOwner) { dismissBottomSheet(it) }
        viewModel?._siAvailable?.observe(viewLifecycleOwner) { setConsentVisible(it) }
        viewModel?._accountNumberErrorVisibility?.observe(
            viewLifecycleOwner
        ) { setAccountNumberMinLengthErrorVisible(it) }
        viewModel?._nameColor?.observe(
            viewLifecycleOwner
        ) { updateAccountHolderStrokeColor(it) }
        viewModel?._ifscColor?.observe(viewLifecycleOwner) { updateIfscRowStrokeColor(it) }
        viewModel?._accountTypeColor?.observe(
            viewLifecycleOwner
        ) { updateAccountTypeStrokeColor(it) }
        viewModel?._holderNameColor?.observe(
            viewLifecycleOwner
        ) { updateVerificationModeStrokeColor(it) }
        viewModel?._progressDialogvisible?.observe(viewLifecycleOwner) { setIfscProgressVisible(it) }
        viewModel?._ifscSuccess?.observe(viewLifecycleOwner) { setRetryIfscVisible(it) }
        viewModel?._ifscError?.observe(viewLifecycleOwner) { showIfscError(it) }
        viewModel?._branchCity?.observe(viewLifecycleOwner) { showIfscErrorWithColor(it) }
        viewModel?._accountNumberErrorText?.observe(
            viewLifecycleOwner
        ) { setAccountNumberLabel(it) }
        viewModel?._itmCustomNote?.observe(viewLifecycleOwner) { setSiSummaryTitle(it) }
        viewModel?._beneficiaryVerificationModeLabel?.observe(
            viewLifecycleOwner
        ) { setVerificationModeText(it) }
        viewModel?._verificationModesAvailable?.observe(
            viewLifecycleOwner
        ) { setVerificationModeGroupVisible(it) }
        viewModel?._scrollData?.observe(
            viewLifecycleOwner
        ) { onVerificationModeLocked(it) }
        // The offer section follows the activity-scoped LiveData, so a change made from another
        // screen sharing that view model also updates this one.
        activityViewModel?.showChangeOfferLiveData?.observe(
            viewLifecycleOwner
        ) { setOfferSectionVisible(it) }
    }
    // endregion
}
