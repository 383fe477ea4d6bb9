/*
 * Shows a searchable list of bank payment options, or of offers, and passes the user's choices on
 * to the shared payment flow. onCreate reads the option lists, type, state and extra charge from
 * the arguments. onCreateView takes the activity-scoped PaymentViewModel and builds a
 * fragment-scoped BankViewModel from one of two argument sets. It then wires the views in
 * bindViews and subscribes in observeViewModels. From then on the BankViewModel's LiveData drives
 * visibility, text and which adapter fills the list. Adapter callbacks through the listener
 * interfaces send amount, offer and navigation requests to PaymentViewModel.
 */
package com.payu.ui.view.fragments

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SearchView.OnQueryTextListener
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OfferOptionsAdapter
import com.payu.ui.model.adapters.OfferOptionsAdapter.OfferFilter
import com.payu.ui.model.adapters.OfferOptionsAdapter.OfferFilterListener
import com.payu.ui.model.adapters.PaymentOptionAdapter
import com.payu.ui.model.adapters.PaymentOptionAdapter.PaymentOptionFilter
import com.payu.ui.model.adapters.PaymentOptionAdapter.PaymentOptionListener
import com.payu.ui.model.utils.AnalyticsTimer
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.viewmodel.BankDetailsViewModelFactory
import com.payu.ui.viewmodel.BankViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import java.util.concurrent.TimeUnit

/**
 * Serves as the callback target for both list adapters and as the click listener for several views
 * in its own layout.
 */
class NetBankingFragment : Fragment(), PaymentOptionListener, OnClickListener, OfferFilterListener {
    /**
     * Filled from the "allBanksList" argument. The UPI header click dereferences it with !!, so it
     * must be present whenever that header can be shown.
     */
    private var allBanks: ArrayList<PaymentOption>? = null
    /**
     * When non-empty, the BankViewModel receives only this list, and the type, state and bank
     * arguments are not passed to it.
     */
    private var offers: ArrayList<OfferInfo>? = null
    /**
     * Needs to be non-null whenever offers are absent and whenever banksList emits, because both
     * paths use !! on it.
     */
    private var paymentType: PaymentType? = null
    private var paymentState: PaymentState? = null
    private var allBanksRecycler: RecyclerView? = null
    /**
     * Only one of bankAdapter and quickOptionsAdapter is attached to the recycler at a time.
     * Whichever observer fired last wins.
     */
    private var bankAdapter: PaymentOptionAdapter? = null
    private var quickOptionsAdapter: OfferOptionsAdapter? = null
    private var paymentViewModel: PaymentViewModel? = null

    // Search Related Views and Objects
    private var allBanksTitle: TextView? = null
    private var searchErrorLayout: LinearLayout? = null
    private var searchErrorText: TextView? = null
    private var bankViewModel: BankViewModel? = null
    private var searchView: SearchView? = null
    private var searchEditText: EditText? = null
    private var searchButton: ImageView? = null
    private var searchCloseButton: ImageView? = null
    private var otherOptionsLayout: LinearLayout? = null
    private var addNewCardHeader: RelativeLayout? = null
    private var accessSavedOption: TextView? = null
    private var offerText: TextView? = null
    private var addIcon: ImageView? = null
    private var rightArrow: ImageView? = null
    private var accessSavedOptionDetails: TextView? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryLayout: RelativeLayout? = null
    private var searchViewLayout: RelativeLayout? = null
    private var changeOfferButton: TextView? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var changeOfferLayout: RelativeLayout? = null
    /**
     * Bundle.getDouble returns 0.0 when the key is missing. The value is added to the payment
     * amount in the equivalent-amount header.
     */
    private var additionalCharge = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            bundle.getParcelableArrayList<Parcelable>("savedBanksList")
            allBanks = bundle.getParcelableArrayList("allBanksList")
            offers = bundle.getParcelableArrayList("offersList")
            // The safe cast yields null when the key is absent or holds another type.
            paymentType = (bundle["paymentType"] as? PaymentType)
            paymentState = (bundle["paymentState"] as? PaymentState)
            additionalCharge = bundle.getDouble("additionalCharge")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        val rootView: View = inflater.inflate(R.layout.fragment_net_banking, container, false)
        val activity = activity
        if (activity == null) throw (Exception("Invalid Activity")) else {
            // Scoped to the activity, so this is the same PaymentViewModel instance seen by other
            // fragments of that activity.
            paymentViewModel = ViewModelProvider(activity).get(
                PaymentViewModel::class.java
            )
            val viewModelValues = HashMap<String, Any>()
            // Picks the factory input. With a two-item offers list, the map holds only
            // "offersList". With no offers, "paymentType" and "allBanksList" are required, and a
            // null in either throws at the !!.
            if (offers != null && !offers!!.isEmpty()) {
                viewModelValues["offersList"] = offers!!
            } else {
                if (paymentState != null) {
                    viewModelValues["paymentState"] = paymentState!!
                }
                viewModelValues["paymentType"] = paymentType!!
                viewModelValues["allBanksList"] = allBanks!!
            }
            // Scoped to this fragment, so each NetBankingFragment gets its own BankViewModel built
            // from the map above.
            bankViewModel = ViewModelProvider(
                this@NetBankingFragment,
                BankDetailsViewModelFactory(requireActivity().application, viewModelValues)
            ).get(BankViewModel::class.java)
        }
        updateSearchIconMargin()
        // The screen name depends on bank eligibility. For example, an ineligible NB flow becomes
        // "L2 NB", while an eligible one becomes "L3 NB".
        if (bankViewModel != null && bankViewModel!!.bankEligible) {
            paymentViewModel?.setScreenName("L3 " + paymentType?.name)
        } else {
            paymentViewModel?.setScreenName("L2 " + paymentType?.name)
        }
        bindViews(rootView)
        observeViewModels()
        return rootView
    }

    /**
     * When the flag is true, the list is hidden and a no-results message naming the query is
     * shown. When it is false, the list returns and the message is hidden.
     */
    override fun onSearchResult(loading: Boolean, queryString: String?) {
        if (loading) {
            allBanksRecycler?.visibility = View.GONE
            searchErrorLayout?.visibility = View.VISIBLE
            searchErrorText?.text = resources.getString(R.string.payu_no_results_found_related_to, queryString)
        } else {
            allBanksRecycler?.visibility = View.VISIBLE
            searchErrorLayout?.visibility = View.GONE
        }
    }

    /**
     * Returns early when the option has no sub-options, even for bank options. A bank-level
     * EMIOption hands a PaymentModel straight to the API layer. Any other EMIOption opens its
     * sub-options as an EMI bank list. A non-EMI option does nothing.
     */
    override fun onEmiOptionSelected(paymentOption: PaymentOption) {
        val emiOptions = paymentOption.optionList ?: return
        if (paymentOption is EMIOption) {
            if (paymentOption.isBankOption) {
                val localActivity = activity
                val apiLayer = SdkUiInitializer.apiLayer
                if (localActivity == null || apiLayer == null) return
                val paymentFlowState = PaymentFlowState()
                paymentFlowState.paymentState = paymentState
                val paymentModel = PaymentModel()
                paymentModel.paymentOption = paymentOption
                paymentModel.paymentFlowState = paymentFlowState
                val paymentUtils = SnackbarHelper
                // The toolbar built from the option's additional charge travels with the payment
                // state update.
                apiLayer.updatePaymentState(
                    paymentModel,
                    paymentUtils.buildToolbar(localActivity.applicationContext, paymentOption.additionalCharge, null)
                )
            } else {
                paymentViewModel?.showBanks(emiOptions, PaymentType.EMI)
            }
        }
    }

    /**
     * Updates the payable amount with the option's charge and GST. SI details count only for NB
     * options when SI params are set. Two specific bank codes also open the offer bottom sheet.
     */
    override fun onBankSelected(paymentOption: PaymentOption, showAmount: Boolean) {
        paymentViewModel?.let {
            var hasSiDetails = false
            if (paymentOption.paymentType == PaymentType.NB) {
                hasSiDetails = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
            }
            it.updateAmount(paymentOption.additionalCharge, paymentOption.gst, hasSiDetails)
        }
        val bankCode = PaymentUtils.getMapValue("bankCode", paymentOption.otherParams as? HashMap<String, Any>).toString()
        // These two bank codes open the offer sheet. Other codes only update the amount.
        if (bankCode == "TWID" || bankCode == "OLAM") {
            paymentViewModel?.showOfferBottomSheet(showAmount)
        }
    }

    /**
     * Undoes onBankSelected's amount change. The SI check here uses the fragment's payment type
     * rather than an option's type.
     */
    override fun onSelectionCleared() {
        paymentViewModel?.let {
            var hasSiDetails = false
            if (paymentType == PaymentType.NB) {
                hasSiDetails = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams != null
            }
            it.resetAmount(hasSiDetails)
        }
    }

    override fun onOfferStatusChanged(showAmount: Boolean) {
        paymentViewModel?.showOfferBottomSheet(showAmount)
    }

    /**
     * Routes clicks by view id. Ids not listed here are ignored.
     */
    override fun onClick(v: View?) {
        // Tapping the no-results area or the other-options area drops focus from the search field.
        if (v?.id == R.id.llSearchError || v?.id == R.id.llOtherOptions) {
            clearSearchFocus()
        } else if (v?.id == R.id.rlHeaderAddNewCard) {
            // The UPI header opens the wallet flow only when the bank list contains a UPI option.
            val upiOption = PaymentUtils.getUpiOption(allBanks!!)
            if (upiOption != null) {
                val payMode = PaymentFlowState()
                // With both UPI and TEZOMNI codes, the state is VPA eligibility and the
                // phone-number detail is shown. With UPI alone, the state is VPA eligibility.
                // Otherwise it is mobile eligibility.
                if (PaymentUtils.hasBankCode(allBanks!!, "UPI") && PaymentUtils.hasBankCode(allBanks!!, "TEZOMNI")) {
                    payMode.paymentState = PaymentState.VPAEligibility
                    accessSavedOptionDetails?.visibility = View.VISIBLE
                } else if (PaymentUtils.hasBankCode(allBanks!!, "UPI")) {
                    payMode.paymentState = PaymentState.VPAEligibility
                } else {
                    payMode.paymentState = PaymentState.MobileEligibility
                }
                val paymentModel = PaymentUtils.createPaymentModel(upiOption, payMode)
                val walletFragment = WalletFragment()
                val bundle = Bundle()
                // The WalletFragment reads the prepared model from the "paymentModel" argument.
                bundle.putParcelable("paymentModel", paymentModel)
                walletFragment.arguments = bundle
                paymentViewModel?.navigateTo(walletFragment, "WalletFragment")

                // Log the proceed click with the seconds elapsed since the previous event
                val context = requireContext()
                val analyticsData = HashMap<String, Any>()
                val lastEventTime = AnalyticsTimer.lastEventTime
                val currentTime = System.currentTimeMillis()
                // toSeconds truncates. For example, 4500 ms since the last event gives "4", and
                // the milliseconds field below then becomes 4000, so both values have one-second
                // resolution.
                val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTime - lastEventTime).toString()
                analyticsData["Time"] = elapsedSeconds
                analyticsData["Time milliseconds"] = elapsedSeconds.toInt() * 1000
                analyticsData["CTA name"] = "Other"
                analyticsData["CTA page"] = "L2 " + PaymentType.UPI
                analyticsData["CTA type"] = "Action"
                analyticsData["Offer applied"] = false
                AnalyticsTracker.logEvent(context, "L2 Proceed clicked", analyticsData)
                // Resetting the shared timer makes the next analytics event measure from this
                // click.
                AnalyticsTimer.lastEventTime = System.currentTimeMillis()
            }
        } else if (v?.id == R.id.changeOfferButton) {
            paymentViewModel?.showOfferDetails()
        }
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so it detaches when the view is destroyed.
     * This method runs after bindViews, so the view fields are set before LiveData delivers its
     * values.
     */
    private fun observeViewModels() {
        bankViewModel?.searchText?.observe(viewLifecycleOwner) { s -> searchEditText?.setText(s) }
        bankViewModel?.searchIconified?.observe(viewLifecycleOwner) { b -> searchView?.isIconified = b }
        bankViewModel?.hideKeyboard?.observe(
            viewLifecycleOwner
        ) { v ->
            val activity = activity
            // The keyboard is hidden only while the activity is still alive.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchEditText?.windowToken, 0)
            }
        }
        bankViewModel?.searchHintUpdate?.observe(viewLifecycleOwner) { b ->
            if (b) {
                searchEditText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.payu_search_hint, 0, 0, 0)
                searchEditText?.compoundDrawablePadding =
                    requireActivity().resources.getDimension(R.dimen.payu_dimen_8dp).toInt()
            }
        }
        // Applies the requested width to the search view's existing layout params. The
        // search-click listener uses this to expand the view to MATCH_PARENT.
        bankViewModel?.searchWidth?.observe(viewLifecycleOwner) { integer ->
            searchView?.apply {
                val params = layoutParams
                params.width = integer
            }
        }
        // A true value clears any selected bank in the current bank adapter.
        bankViewModel?.refreshBanks?.observe(viewLifecycleOwner) { b ->
            if (b && bankAdapter != null) {
                bankAdapter!!.clearSelection()
            }
        }
        bankViewModel?.searchCloseVisible?.observe(viewLifecycleOwner) { b ->
            searchCloseButton?.visibility = if (b) View.VISIBLE else View.GONE
        }
        bankViewModel?.allBanksTitleVisible?.observe(viewLifecycleOwner) { b ->
            allBanksTitle?.visibility = if (b) View.VISIBLE else View.GONE
        }
        // apply returns the non-null adapter, so the elvis branch runs only when there is no bank
        // adapter. The query therefore filters banks when they are shown and offers otherwise.
        bankViewModel?.searchQuery?.observe(viewLifecycleOwner) { query ->
            bankAdapter?.apply {
                PaymentOptionFilter(bankAdapter!!).filter(query)
            } ?: quickOptionsAdapter?.let {
                OfferFilter(quickOptionsAdapter!!).filter(query)
            }
        }
        bankViewModel?.searchMarginChanged?.observe(viewLifecycleOwner) { updateSearchIconMargin() }
        bankViewModel?.allBanksTitle?.observe(viewLifecycleOwner) { s -> allBanksTitle?.text = s }
        bankViewModel?.requestSearchFocus?.observe(viewLifecycleOwner) { b ->
            if (b) {
                searchEditText?.requestFocus()
            }
        }
        // On true, the header is turned into a UPI-ID entry point with its detail line hidden.
        // orPhoneVisible can reveal that line later.
        bankViewModel?.upiOptionState?.observe(viewLifecycleOwner) { b ->
            if (b) {
                addNewCardHeader?.visibility = View.VISIBLE
                accessSavedOption?.text = context?.getString(R.string.payu_pay_by_upi_id)
                accessSavedOptionDetails?.text = context?.getString(R.string.payu_or_phone_number)
                accessSavedOptionDetails?.visibility = View.GONE
            } else {
                addNewCardHeader?.visibility = View.GONE
            }
        }
        // Can only reveal the detail line. A false value leaves it as it is.
        bankViewModel?.orPhoneVisible?.observe(
            viewLifecycleOwner
        ) { b ->
            if (b) {
                accessSavedOptionDetails?.visibility = View.VISIBLE
            }
        }
        bankViewModel?.offerTextVisible?.observe(
            viewLifecycleOwner
        ) { b -> offerText?.visibility = if (b) View.VISIBLE else View.GONE }
        // Shows the payment amount plus the extra charge. For example, an amount of "100.50" with
        // a charge of 2.0 gives 102.5 before formatting. A non-numeric amount leaves totalAmount
        // null.
        bankViewModel?.equivalentAmount?.observe(viewLifecycleOwner) { b ->
            if (b) {
                val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount
                val totalAmount = amount?.toDoubleOrNull()?.plus(additionalCharge)
                addNewCardHeader?.visibility = View.VISIBLE
                accessSavedOption?.text = context?.getString(R.string.payu_choose_currency_to_pay)
                accessSavedOptionDetails?.text = context?.getString(R.string.payu_equivalent_to_amount, PaymentUtils.formatIndianAmount(totalAmount?.toString()))
                accessSavedOptionDetails?.visibility = View.VISIBLE
                addIcon?.setImageResource(R.drawable.payu_all_currencies)
                rightArrow?.visibility = View.GONE
            } else {
                addNewCardHeader?.visibility = View.GONE
            }
        }
        // Each emission builds a new adapter from the entries. Any selection held by the previous
        // adapter is dropped along with it.
        bankViewModel?.banksList?.observe(viewLifecycleOwner) { entries ->
            entries?.apply {
                bankAdapter = PaymentOptionAdapter(
                    requireActivity(),
                    this@NetBankingFragment,
                    paymentType!!,
                    entries,
                    paymentState
                )
                allBanksRecycler?.setAdapter(bankAdapter)
            }
        }
        // Replaces whatever adapter the list had and hides the change-offer row. paymentViewModel
        // has to be set by the time this fires.
        bankViewModel?.offersList?.observe(viewLifecycleOwner) { offers ->
            offers?.apply {
                quickOptionsAdapter = OfferOptionsAdapter(
                    requireActivity(),
                    this@NetBankingFragment,
                    offers,
                    paymentViewModel!!
                )
                allBanksRecycler?.setAdapter(quickOptionsAdapter)
                changeOfferLayout?.visibility = View.GONE
            }
        }
        // The flag is inverted here: true hides the search view.
        bankViewModel?.searchVisible?.observe(
            viewLifecycleOwner
        ) { b -> searchView?.visibility = if (b) View.GONE else View.VISIBLE }
        // Also inverted: true hides the whole search layout.
        bankViewModel?.otherOptionsVisible?.observe(
            viewLifecycleOwner
        ) { b -> searchViewLayout?.visibility = if (b) View.GONE else View.VISIBLE }
        // Only ever shows the SI summary. A null or empty value leaves the layout in its current
        // state.
        bankViewModel?.siSummary?.observe(viewLifecycleOwner) { siSummary ->
            if (siSummary != null && !siSummary.isEmpty()) {
                siSummaryLayout?.visibility = View.VISIBLE
                siSummaryTitle?.text = siSummary
            }
        }
        // The change-offer row appears only while a bank adapter exists and the amount is flagged
        // editable. Its text is read from the global offer info.
        paymentViewModel?.amountEditable?.observe(
            viewLifecycleOwner
        ) { showAmount ->
            if (bankAdapter != null && showAmount) {
                changeOfferLayout?.visibility = View.VISIBLE
                offerTitle?.text = InternalConfig.offerInfo?.title
                offerDetails?.text = InternalConfig.offerInfo?.description
            } else {
                changeOfferLayout?.visibility = View.GONE
            }
        }
        // The emitted value is ignored; any emission rebuilds the options. Writing banksList
        // re-runs its observer, which creates a fresh bank adapter.
        paymentViewModel?.exitAllowed?.observe(
            viewLifecycleOwner
        ) { allowed ->
            // Refresh the options shown for the current payment type
            if (paymentType != null && bankViewModel != null) {
                when (paymentType) {
                    PaymentType.UPI -> {
                        val paymentOptions = bankViewModel!!.paymentOptions
                        // For UPI, paymentOptions must be non-null. The header, phone hint and
                        // offer text are recomputed before the list is replaced with UPI intent
                        // options.
                        bankViewModel!!.upiOptionState.value = PaymentUtils.hasPaymentType(paymentOptions!!, PaymentType.UPI)
                        bankViewModel!!.orPhoneVisible.value = PaymentUtils.hasBankCode(paymentOptions, "TEZOMNI")
                        bankViewModel!!.offerTextVisible.value = PaymentUtils.hasOfferInfo() && PaymentUtils.isOfferAvailableForBank("UPI", PaymentType.UPI)
                        bankViewModel!!.banksList.value = PaymentUtils.getUpiIntentOptionList(paymentOptions)
                    }
                    else -> {
                        bankViewModel!!.banksList.value = bankViewModel!!.paymentOptions
                    }
                }
            }
        }
        // On cancel, the bank adapter refreshes its payment state, if a bank adapter exists.
        paymentViewModel?.cancelEvent?.observe(
            viewLifecycleOwner,
            Observer { if (bankAdapter != null) bankAdapter!!.updatePaymentState() })
    }

    /**
     * Pulls the search icon toward the end using a negative dimension. Reassigning layoutParams
     * makes the view apply the change.
     */
    private fun updateSearchIconMargin() {
        searchButton?.apply {
            // The cast requires the icon's parent to be a LinearLayout; any other parent throws
            // ClassCastException.
            val params = layoutParams as LinearLayout.LayoutParams
            val marginEnd = resources.getDimension(R.dimen.payu_dimen_minus_12dp).toInt()
            params.marginEnd = marginEnd
            layoutParams = params
        }
    }

    /**
     * bind the views within the rootView to the respective views
     *
     * @param rootView for binding purposes
     */
    private fun bindViews(rootView: View) {
        allBanksRecycler = rootView.findViewById(R.id.rvAllBanks)
        addNewCardHeader = rootView.findViewById(R.id.rlHeaderAddNewCard)
        searchViewLayout = rootView.findViewById(R.id.rlSearchView)
        val quickOptionsView = rootView.findViewById<RecyclerView>(R.id.rv_quick_options)
        val quickOptionsLayout = rootView.findViewById<LinearLayout>(R.id.ll_quick_options)
        otherOptionsLayout = rootView.findViewById(R.id.llOtherOptions)
        val quickOptionsText = rootView.findViewById<TextView>(R.id.tvQuickOptions)
        allBanksTitle = rootView.findViewById(R.id.tvAllBanks)
        searchErrorLayout = rootView.findViewById(R.id.llSearchError)
        searchErrorText = rootView.findViewById(R.id.tvSearchErrorText)
        accessSavedOption = rootView.findViewById(R.id.tvAccessSavedOption)
        addIcon = rootView.findViewById(R.id.ivAddIcon)
        rightArrow = rootView.findViewById(R.id.ivRightArrow)
        val useOffer = rootView.findViewById<Button>(R.id.useOfferButton)
        accessSavedOptionDetails = rootView.findViewById(R.id.tvAccessSavedOptionDetails)
        siSummaryTitle = rootView.findViewById(R.id.tv_si_summary_title)
        siSummaryLayout = rootView.findViewById(R.id.tv_si_summary_title_layout)
        offerTitle = rootView.findViewById(R.id.tvOfferTitle)
        offerDetails = rootView.findViewById(R.id.tvOfferDetails)
        changeOfferButton = rootView.findViewById(R.id.changeOfferButton)
        changeOfferLayout = rootView.findViewById(R.id.changeOfferOption)
        offerText = rootView.findViewById(R.id.tvOfferText)
        changeOfferButton?.setOnClickListener(this)

        // Setting up the recycler view layout Manager
        allBanksRecycler?.setLayoutManager(LinearLayoutManager(context))

        // Bank search Related Views
        searchView = rootView.findViewById(R.id.searchView)
        // These ids are the internal children of the AndroidX SearchView: its text field, open
        // icon and close icon.
        searchEditText = searchView?.findViewById(R.id.search_src_text)
        searchButton = searchView?.findViewById(R.id.search_button)
        searchCloseButton = searchView?.findViewById(R.id.search_close_btn)
        // Clearing the query keeps the field focused and hides the close button until new input
        // arrives.
        searchCloseButton?.setOnClickListener { v -> bankViewModel?.apply {
                searchText.value = ""
                requestSearchFocus.value = true
                searchCloseVisible.value = false
        }}
        // setOnClickListener replaces the listener set earlier. Both listeners call
        // showOfferDetails.
        changeOfferButton?.setOnClickListener { v -> paymentViewModel?.showOfferDetails() }
        // When focus leaves a field that holds text, only the keyboard is hidden. An empty field
        // resets the search state.
        searchEditText?.setOnFocusChangeListener { v: View?, hasFocus ->
            if (!hasFocus) {
                val query = searchEditText?.text.toString()
                bankViewModel?.apply {
                    if (query.isNotEmpty())
                        hideKeyboard.value = true
                    else resetState()
                }
            }
        }
        searchView?.apply {
            // Opening the search hides the title and close button, clears the bank selection,
            // widens the view and sets the hint icon.
            setOnSearchClickListener { v ->
                bankViewModel?.apply {
                    allBanksTitleVisible.value = false
                    searchCloseVisible.value = false
                    refreshBanks.value = true
                    searchWidth.value = LinearLayout.LayoutParams.MATCH_PARENT
                    searchHintUpdate.value = true
                }
            }
            setOnQueryTextListener(object : OnQueryTextListener {
                // Submit and text change both run the same search. Returning false leaves
                // SearchView's default handling in place.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    bankViewModel?.search(query)
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    bankViewModel?.search(newText)
                    return false
                }
            })
            // Starts with an empty query and does not submit it.
            setQuery("", false)
        }
        // Resets the search state after the listeners are attached, then moves focus off the
        // search field.
        bankViewModel?.resetState()
        clearSearchFocus()
        otherOptionsLayout?.setOnClickListener(this)
        searchErrorLayout?.setOnClickListener(this)
        addNewCardHeader?.setOnClickListener(this)
    }

    /**
     * Focus moves to the search container only when the text field holds focus and the container
     * can accept it.
     */
    private fun clearSearchFocus() {
        if (searchEditText != null && searchEditText!!.hasFocus() && searchViewLayout != null && searchViewLayout!!.isFocusable) {
            searchViewLayout!!.requestFocus()
        }
    }

    companion object
}
