/*
 * Shows a bank-style list of payment options (net banking, UPI, EMI and others) for a single
 * payment type inside a RecyclerView. Arguments read in onCreate seed a fragment-scoped
 * PaymentFlowViewModel, and onViewCreated then wires that model and the activity-scoped
 * CheckoutViewModel2 to NetBankingAdapter through LiveData observers. The adapter calls back into
 * this fragment through several listener interfaces. Those callbacks mostly forward to the two
 * view models or to shared InternalConfig offer state, whose selected and user-selected offers
 * decide how offers are re-applied or removed. The adapter must exist before observeViewModels
 * runs, because every observer writes into it.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.NetBankingAdapter
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnBankAdapterListener
import com.payu.ui.model.listeners.OnNetBankingAdapterListener
import com.payu.ui.model.listeners.OnOfferDetailsListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.models.AdapterViewSections
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.customViews.OfferAppliedDialog
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.PaymentFlowViewModel
import com.payu.ui.viewmodel.ViewModelFactory

/**
 * Passes itself three times to NetBankingAdapter, so each listener role (bank, offer details,
 * offer apply, net banking) is served by the callbacks below.
 */
class NetBankingFragment : Fragment(), OnBankAdapterListener,
    OnOfferDetailsListener, OfferApplyListener, OnNetBankingAdapterListener {
    private var recyclerView: RecyclerView? = null
    /**
     * Created in onViewCreated before any observer is registered; touching it before then throws
     * because it is lateinit.
     */
    internal lateinit var netBankingAdapter: NetBankingAdapter
    /**
     * Full option list from the "allBanksList" argument; passed to the flow view model only when
     * no offers were given, and used by addNewCard to detect UPI and TEZOMNI availability.
     */
    private var allBanks: ArrayList<PaymentOption>? = null
    /**
     * Non-empty offers switch the flow view model into offer mode and also stop the Offer section
     * from being shown.
     */
    private var offers: ArrayList<OfferInfo>? = null
    private var paymentType: PaymentType? = null
    private var paymentState: PaymentState? = null
    private var paymentViewModel: CheckoutViewModel2? = null
    private var flowViewModel: PaymentFlowViewModel? = null
    /**
     * Added to the payment amount shown in the switch-currency section; getDouble leaves it at 0.0
     * when the argument is absent.
     */
    private var additionalCharge: Double = 0.0
    private var isSkuOffer: Boolean = false
    /**
     * Kept from validateOffer so the offerApplied observer can report a successful validation back
     * to the adapter.
     */
    private var validateOfferListener: ValidateOfferResultListener? = null
    /**
     * Records every section handed to the adapter so that a section of the same kind can be found
     * and removed before a new one is added.
     */
    private var sections = ArrayList<AdapterViewSections>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            getParcelableArrayList<PaymentOption>("savedBanksList")
            allBanks = getParcelableArrayList("allBanksList")
            offers = getParcelableArrayList("offersList")
            // Missing or differently typed values become null through the safe casts rather than
            // throwing.
            paymentType = this["paymentType"] as? PaymentType
            paymentState = this["paymentState"] as? PaymentState
            additionalCharge = getDouble("additionalCharge")
            isSkuOffer = getBoolean("isSkuOffer")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_net_banking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.nbRecyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireActivity())
        // The same fragment instance fills all three listener slots of the adapter.
        netBankingAdapter = NetBankingAdapter(paymentState, this, this, this)

        recyclerView?.adapter = netBankingAdapter

        // Activity scope makes this view model shared with the hosting activity and its other
        // fragments.
        paymentViewModel = ViewModelProvider(requireActivity())[CheckoutViewModel2::class.java]
            ?: throw Exception("Invalid Activity")

        val extras = HashMap<String, Any>()

        // With offers, the flow view model receives only the offer list and SKU flag; otherwise it
        // receives state, type and bank list, never both sets.
        if(!offers.isNullOrEmpty()) {
            extras["offersList"] = offers!!
            extras["isSkuOffer"] = isSkuOffer
        } else {
            paymentState?.let { extras["paymentState"] = it }
            paymentType?.let { extras["paymentType"] = it }
            allBanks?.let { extras["allBanksList"] = it }
        }

        // Scoped to this fragment, so each NetBankingFragment instance gets its own flow state
        // built from these extras.
        flowViewModel = ViewModelProvider(this, ViewModelFactory(requireActivity().application, extras))
            .get(PaymentFlowViewModel::class.java)

        // Screen name is "L3 " or "L2 " followed by the type name, for example "L2 NB"; a null
        // type gives "L2 null".
        if (flowViewModel?.isCardlessMode == true) {
            paymentViewModel?.screenNameLiveData?.value = "L3 ${paymentType?.name}"
        } else {
            paymentViewModel?.screenNameLiveData?.value = "L2 ${paymentType?.name}"
        }

        observeViewModels()
    }

    override fun updateSelectedOfferForUserSelected() {
        // Re-applies the offer kept in InternalConfig as the user's own choice.
        CheckoutViewModel2.applySelectedOffer()
    }

    override fun showChangeOfferView(
        shouldShowChangeOffer: Boolean,
        isAutoApply: Boolean
    ) {
        paymentViewModel?.showChangeOfferView(shouldShowChangeOffer, isAutoApply)
    }

    override fun updateOffer() {
        paymentViewModel?.refreshSavedOptions()
    }

    override fun hideBottomSheet() {
        // Only sets the shared loading flag to true; hiding the sheet is left to whatever observes
        // gvLoading.
        paymentViewModel?.gvLoading?.value = true;
    }

    override fun emiSelected(
        paymentOption: PaymentOption,
        isForcedPayment: Boolean
    ) {
        // Options without a sub-list, or that are not EMIOption, are ignored.
        if (paymentOption.optionList != null) {
            if (paymentOption is EMIOption) {
                // A bank-level EMI option is paid directly by pushing a payment model built with
                // this fragment's payment state to the API layer, with a toolbar carrying the
                // option's extra charge.
                if (paymentOption.isBankOption) {
                    val activity = requireActivity()
                    if (isForcedPayment) {
                        // A forced payment raises the shared payment loader before the state
                        // update begins.
                        paymentViewModel?.paymentLoading?.value = true
                    }
                    SdkUiInitializer.getApiLayer()?.let {
                        val paymentFlowState = PaymentFlowState()
                        paymentFlowState.paymentState = paymentState
                        val paymentModel =
                            Utils.getPaymentModel(paymentOption, paymentFlowState)
                        it.updatePaymentState(
                            paymentModel,
                            ViewUtils.getToolbar(
                                activity.applicationContext,
                                paymentOption.additionalCharge
                            )
                        )
                    }
                } else {
                    // A non-bank EMI option opens its sub-options as a further EMI list.
                    paymentViewModel?.handlePaymentModesList(
                        paymentOption.optionList!!,
                        PaymentType.EMI
                    )
                }
            }
        }
    }

    override fun itemSelected(paymentOption: PaymentOption, isOfferValid: Boolean, isTopItem: Boolean) {
        paymentViewModel?.let {
            // Payable amount is the request amount minus the selected offer's instant discount,
            // for example "1000" minus 100.0 gives 900.0; it stays null if the API layer or amount
            // is missing.
            val amount: Double? = SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.let {
                val amountValue = it.toDouble();
                val usedOfferAmount = InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0
                amountValue - usedOfferAmount
            }
            // isOfferApplied is always passed as true here, whatever isOfferValid says.
            it.updateAmounts(
                amount,
                paymentOption.additionalCharge?: 0.0,
                paymentOption.gst ?: 0.0,
                isB2b = Utils.isEnachPayment(paymentOption.paymentType),
                isOfferApplied = true
            )
        }

        // A missing bank code becomes the text "null", which matches neither code below.
        val bankCode = Utils.getValueFromPaymentOption(
            "bankCode",
            paymentOption.otherParams as? HashMap<String, Any?>
        ).toString()
        // Only these two bank codes open the SKU details sheet, using isOfferValid as its
        // visibility flag.
        if (bankCode == "TWID" || bankCode == "OLAM") {
            paymentViewModel?.showSkuDetails(isOfferValid)
        }
    }

    override fun itemUnSelected(isTopItem: Boolean) {
        // Clearing the selection makes later offer validation start with no chosen option.
        flowViewModel?.selectedPaymentOption = null
        // The second flag is true only when a selected offer exists and carries an instant
        // discount value.
        paymentViewModel?.updateAmountLabels(
            Utils.isEnachPayment(paymentType),
            InternalConfig.selectedOfferInfo?.totalInstantDiscount != null);
    }

    override fun removeOffer() {
        // Acts only on an auto-applied offer while no payment option is selected; in every other
        // case nothing changes.
        if (InternalConfig.selectedOfferInfo?.isAutoApply == true
            && InternalConfig.isPaymentOptionSelected.not()
        ) {
            // A manual offer choice by the user is restored; otherwise the change-offer view is
            // hidden and offers are filtered again for this payment type.
            if (InternalConfig.userSelectedOfferInfo != null) {
                CheckoutViewModel2.applySelectedOffer()
                paymentViewModel?.showChangeOfferView(true)
            } else {
                paymentViewModel?.showChangeOfferView(false)
                paymentType?.let { flowViewModel?.filterOffers(it) }
            }
        }
    }

    override fun validateOffer(
        paymentOption: PaymentOption,
        validateOfferResultListener: ValidateOfferResultListener
    ) {
        // The listener is answered later by the offerApplied observer, and only with a positive
        // result.
        validateOfferListener = validateOfferResultListener
        flowViewModel?.let {
            it.selectedPaymentOption = paymentOption
            it.validateOffer()
        }
    }

    override fun removeOffer(isAutoApply: Boolean) {
        flowViewModel?.removeOffer(isAutoApply)
    }

    override fun isActivityAlive(): Boolean {
        // requireActivity throws if the fragment is no longer attached, so callers should expect
        // an exception rather than false in that case.
        return !requireActivity().isFinishing && !requireActivity().isDestroyed
    }

    override fun showSnackBar(
        message: String?,
        icon: Int?,
        bgColor: Int?
    ) {
        ViewUtils.showSnackBar(message, icon, requireActivity(), bgColor)
    }

    override fun getCurrentFocus(): View? {
        return requireActivity().currentFocus
    }

    override fun clearFocus(endAction: (() -> Unit)?) {
        // Looks up the search field in the whole activity; endAction runs only when that field
        // existed and actually had focus.
        val editText: EditText? = requireActivity().findViewById(R.id.search_src_text)
        if (editText != null && editText.hasFocus()) {
            editText.clearFocus()
            endAction?.invoke()
        }
    }

    override fun showSkuBottomSheet(show: Boolean) {
        paymentViewModel?.showSkuDetails(show)
    }

    override fun removeOffers() {
        // Flags the adapter to refresh offers, then drops the user's offer choice and hides the
        // change-offer view without auto apply.
        netBankingAdapter.setOfferUpdated(true)
        InternalConfig.userSelectedOfferInfo = null
        paymentViewModel?.showChangeOfferView(false, false);
    }

    override fun addNewCard() {
        val upiCollectPaymentOption = Utils.getUpiCollectPaymentOption(allBanks!!)
        // Only a UPI collect option can be opened; any other result shows a try-another-payment
        // snackbar.
        if (upiCollectPaymentOption is UPIOption) {
            val paymentFlowState = PaymentFlowState()
            allBanks?.let {
                val isUPIAvailable = Utils.isPaymentOptionAvailable(it, "UPI")
                val isTezAvailable = Utils.isPaymentOptionAvailable(it, "TEZOMNI")

                // Both UPI and TEZOMNI give VpaAndMobileEligibility, UPI alone gives
                // VPAEligibility, and anything else gives MobileEligibility.
                paymentFlowState.paymentState = when {
                    isUPIAvailable && isTezAvailable -> PaymentState.VpaAndMobileEligibility
                    isUPIAvailable -> PaymentState.VPAEligibility
                    else -> PaymentState.MobileEligibility
                }
            }
            val paymentModel = Utils.getPaymentModel(upiCollectPaymentOption, paymentFlowState)
            val walletFragment = WalletFragment()
            val bundle = Bundle()
            // WalletFragment receives the built model under the "paymentModel" key and is shown
            // through the shared view model as a UPI screen.
            bundle.putParcelable("paymentModel", paymentModel)
            walletFragment.arguments = bundle
            paymentViewModel?.showFragment(walletFragment, "WalletFragment", PaymentType.UPI)
            AnalyticsUtils.logL2ClickEvents(requireContext(), PaymentType.UPI, "Other")
        } else {
            ViewUtils.showSnackBar(
                context?.getString(R.string.payu_please_try_another_payment),
                R.drawable.payu_upi, requireActivity()
            )
        }
    }

    override fun showLoginSettings() {
        paymentViewModel?.showGlobalVaultLogoutSheet()
    }

    /**
     * A null option is ignored; the fee is fetched for the option's pg and bank code.
     */
    override fun fetchCf(paymentOption: PaymentOption?) {
        if (null != paymentOption) {
            // The pg value is mapped to an offer category before the fee request; both values may
            // be null.
            val pg = Utils.getValueFromPaymentOption("pg", paymentOption.otherParams as? HashMap<String, Any?>) as String?
            val bankCode = Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as? HashMap<String, Any?>) as String?
            paymentViewModel?.fetchConvenienceFee(
                Utils.getCategoryForOffer(pg),
                bankCode,
                paymentOption = paymentOption
            )
        }
    }

    private fun observeViewModels() {
        // Observers use viewLifecycleOwner so they stop when the view is destroyed and are
        // registered again on the next onViewCreated.
        flowViewModel?.resetBankSelection?.observe(viewLifecycleOwner) { reset ->
            if (reset) {
                netBankingAdapter.setResetBankSelection() // Reset bank selection
            }
        }

        flowViewModel?.titleText?.observe(viewLifecycleOwner) { text ->
            text?.let {
                netBankingAdapter.setAllBanksText(it)
            }
        }

        // Only a true value adds the section; a false value leaves any existing section in place.
        flowViewModel?.isUpiAvailable?.observe(viewLifecycleOwner) { show ->
            if (show) {
                // AddNewCard is also used by the switch-currency section, so this removes
                // whichever AddNewCard was recorded first.
                sections.filterIsInstance<AdapterViewSections.AddNewCard>().firstOrNull()?.let {
                    netBankingAdapter.removeSections(it)
                }
                val section = AdapterViewSections.AddNewCard(
                    context?.getString(R.string.payu_pay_by_upi_id),
                    context?.getString(R.string.payu_or_phone_number),
                    show,
                    true,
                    null,
                    null,
                    true,
                    false,
                    false
                )
                sections.add(section)
                netBankingAdapter.addSection(section)
            }
        }

        flowViewModel?.isTezOmniAvailable?.observe(viewLifecycleOwner) { show ->
            netBankingAdapter.setShowTezOmniView(show)
        }

        flowViewModel?.showOfferViewInUpiCollect?.observe(viewLifecycleOwner) { show ->
            netBankingAdapter.setShowOfferViewInUPICollect(show)
        }

        flowViewModel?.showSwitchCurrency?.observe(viewLifecycleOwner) { show ->
            if (show) {
                // Shown amount is the request amount plus additionalCharge, for example "500" plus
                // 10.0 gives 510.0; unparseable text gives null.
                val amount: Double? =
                    SdkUiInitializer.getApiLayer()?.payUPaymentParams?.amount?.toDoubleOrNull()
                        ?.plus(additionalCharge)
                sections.filterIsInstance<AdapterViewSections.AddNewCard>().firstOrNull()?.let {
                    netBankingAdapter.removeSections(it)
                }

                val section = AdapterViewSections.AddNewCard(
                    context?.getString(R.string.payu_choose_currency_to_pay),
                    context?.getString(
                        R.string.payu_equivalent_to_amount,
                        Utils.formatAmount(amount?.toString())
                    ),
                    show,
                    false,
                    null,
                    R.drawable.payu_all_currencies,
                    true,
                    true,
                    false
                )
                sections.add(section)
                netBankingAdapter.addSection(section)
            } else {
                // Hiding currency switching removes the first recorded AddNewCard section, which
                // may be the UPI one.
                sections.filterIsInstance<AdapterViewSections.AddNewCard>().firstOrNull()?.let {
                    netBankingAdapter.removeSections(it)
                }
            }
        }

        flowViewModel?.paymentOptions?.observe(viewLifecycleOwner) { banks ->
            if (!banks.isNullOrEmpty()) {
                // For net banking the list shown comes from Utils top and other bank lists rather
                // than from the observed value, which only has to be non-empty.
                val orderedList = if (paymentType == PaymentType.NB) Utils.getTopBankList() else ArrayList()
                val finalList = if (paymentType == PaymentType.NB) Utils.getOtherBanksList() else banks
                // A TopBanks section exists only for net banking with at least one top bank.
                val adapterSection = if (paymentType == PaymentType.NB && orderedList.isNotEmpty() && paymentType != null) {
                    AdapterViewSections.TopBanks(paymentType!!, orderedList, paymentState, childFragmentManager, this, this)
                } else null
                
                // UPI shows the intent app list instead of the observed options.
                val updatedList = if (paymentType == PaymentType.UPI) Utils.getUpiIntentList() else finalList

                // With UPI collect or TEZOMNI available but no intent apps, the collect flow opens
                // directly instead of showing an empty list.
                if ((flowViewModel?.isUpiAvailable?.value == true || flowViewModel?.isTezOmniAvailable?.value == true)
                    && paymentType == PaymentType.UPI && updatedList.isEmpty()
                ) {
                    addNewCard()
                } else if(orderedList.isNotEmpty() || updatedList.isNotEmpty()) {
                    netBankingAdapter.setBankListData(updatedList)
                } else {
                    // No banks to show means the offer cannot apply, so it is reported and removed
                    // as auto-applied.
                    flowViewModel?.showOfferNotApplicable()
                    flowViewModel?.removeOffer(true)
                }

                // Top banks are added after the list data, even when the UPI collect flow was
                // opened instead.
                if (adapterSection != null) {
                    sections.add(adapterSection)
                    netBankingAdapter.updateTopBanks(adapterSection)
                }
            } else {
                flowViewModel?.showOfferNotApplicable()
                flowViewModel?.removeOffer(true)
            }
        }

        // Null offer lists are ignored, leaving the adapter's current offers.
        flowViewModel?.offerInfoList?.observe(viewLifecycleOwner) { offers ->
            offers?.let {
                netBankingAdapter.setOfferListData(it)
            }
        }

        flowViewModel?.skuOffers?.observe(viewLifecycleOwner) { offers ->
            offers?.let {
                netBankingAdapter.setSkuOfferListData(it)
            }
        }

        flowViewModel?.hideSearchView?.observe(viewLifecycleOwner) { hide ->
            // Set flag in adapter to hide search view
            netBankingAdapter.setHideSearchView(hide)
        }

        // The search section is always removed first, so toggling hide repeatedly never stacks
        // more than one in the adapter.
        flowViewModel?.hideSearchSection?.observe(viewLifecycleOwner) { hide ->
            sections.filterIsInstance<AdapterViewSections.SearchSection>().firstOrNull()?.let {
                netBankingAdapter.removeSections(it)
            }

            if(hide.not()){
                val section = AdapterViewSections.SearchSection()
                sections.add(section)
                netBankingAdapter.addSection(section)
            }
        }

        flowViewModel?.customNoteDetails?.observe(viewLifecycleOwner) { text ->
            if(!text.isNullOrEmpty()) {
                sections.filterIsInstance<AdapterViewSections.Summary>().firstOrNull()?.let {
                    netBankingAdapter.removeSections(it)
                }

                val section = AdapterViewSections.Summary(text)
                sections.add(section)
                netBankingAdapter.addSection(section)
            }
        }

        paymentViewModel?.showChangeOfferLiveData?.observe(viewLifecycleOwner) { show ->
            sections.filterIsInstance<AdapterViewSections.Offer>().firstOrNull()?.let {
                netBankingAdapter.removeSections(it)
            }

            // The Offer section is shown only when requested and this fragment was opened without
            // an offer list.
            if(show == true && offers.isNullOrEmpty()) {
                val section = AdapterViewSections.Offer()
                sections.add(section)
                netBankingAdapter.addSection(section)
            }
        }

        paymentViewModel?.showOfferViewLiveData?.observe(viewLifecycleOwner) {
            // EMI refilters offers on every emission, even a false one; other types refilter only
            // when true.
            if (paymentType == PaymentType.EMI) {
                paymentType?.let { paymentType -> flowViewModel?.filterOffers(paymentType) }
            } else if (it && paymentType != null) {
                // A manual (not auto-applied) offer clears the current bank selection before
                // refiltering; a missing selected offer does not.
                if (InternalConfig.selectedOfferInfo?.isAutoApply == false) {
                    // Clear selected bank
                    netBankingAdapter.setClearBankAdapter()
                    netBankingAdapter.setOfferUpdated(true);
                }
                paymentType?.let { type -> flowViewModel?.filterOffers(type) }
            }
        }

        flowViewModel?.topBanksVisible?.observe(viewLifecycleOwner) { show ->
            netBankingAdapter.setDisplayTopBanks(show)
        }

        flowViewModel?.offerChanged?.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let { hide ->
                if (hide || InternalConfig.userSelectedOfferInfo == null) {
                    paymentViewModel?.showChangeOfferView(hide)
                } else {
                    CheckoutViewModel2.applySelectedOffer()
                    paymentViewModel?.showChangeOfferView(true)
                }
            }
        }

        flowViewModel?.offerApplied?.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandled?.let { show ->
                if(show && InternalConfig.isPaymentOptionSelected) {
                    validateOfferListener?.onValidateOfferResponse(true)
                    OfferAppliedDialog(requireContext()).showOfferAppliedDialog(flowViewModel?.selectedPaymentOption)
                }
            }
        }

        flowViewModel?.showOfferError?.observe(viewLifecycleOwner) { remove ->
            if(remove){
                removeOffers()
            }
        }

        flowViewModel?.offerMessage?.observe(viewLifecycleOwner) {
            // The selected offer's failure reason, or a default text, takes priority; the pair's
            // message is used only when no offer is selected.
            if(it.first.contentIfNotHandled == true) {
                InternalConfig.selectedOfferInfo?.let { selectedOfferInfo ->
                    ViewUtils.showSnackBar(
                        selectedOfferInfo.failureReason ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this),
                        R.drawable.verification, requireActivity(), R.color.payu_color_FCE9E9
                    )
                } ?: it.second?.let { message ->
                    ViewUtils.showSnackBar(
                        message, R.drawable.verification,
                        requireActivity(), R.color.payu_color_FCE9E9
                    )
                }
            }
        }

        // Driven by a plain boolean, so the dialog follows the latest value even after
        // re-observation.
        flowViewModel?.progressVisible?.observe(viewLifecycleOwner) { show ->
            if (show) {
                ViewUtils.showProgressDialog(context)
            } else {
                ViewUtils.hideProgressDialog()
            }
        }

        flowViewModel?.loading?.observe(viewLifecycleOwner) { event ->
            if (event.contentIfNotHandled == true) {
                ViewUtils.showProgressDialog(context)
            } else {
                ViewUtils.hideProgressDialog()
            }
        }

        paymentViewModel?.refreshEmiOptions?.observe(viewLifecycleOwner) { show ->
            if(show && paymentType == PaymentType.EMI) {
               flowViewModel?.let { fv ->
                   paymentType?.let { paymentType ->
                       fv.allPaymentOptions?.let { allBanks -> fv.allPaymentOptions = fv.markNoCostEmiOptions(allBanks) }
                       fv.setupForPaymentType(paymentType)
                   }
               }
                // Refreshes the whole adapter, even if the flow view model was null.
                netBankingAdapter.notifyDataSetChanged();
            }
        }
    }

    companion object
}
