/*
 * Lists the banks or payment apps for one payment type and passes the user's choices on to the
 * checkout flow. onCreate reads the lists and flags from the fragment arguments. onViewCreated
 * builds a NetBankingAdapter, gets the activity-scoped CheckoutViewModel2 and a fragment-scoped
 * BankViewModel seeded with either the bank list or the offers list, and observeViewModel then
 * ties the LiveData of both view models to adapter calls. The sections list tracks the optional
 * rows added to the adapter (search, summary, offer, login, top banks and others), so a later
 * event can find the earlier row and remove it before adding a new one. Adapter callbacks return
 * through the listener interfaces and update amounts, offers and payment state on the two view
 * models.
 */
package com.payu.ui.view.fragments

import android.app.Application
import android.content.Context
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
import com.payu.base.models.OlwPaymentOption
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.UPIOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.NetBankingAdapter
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnBankAdapterListener
import com.payu.ui.model.listeners.OnNetBankingAdapterListener
import com.payu.ui.model.listeners.OnOfferDetailsListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.managers.CFManager
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.models.AdapterViewSections
import com.payu.ui.model.models.BottomSheetLoaderData
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.customViews.MandateBottomSheetListener
import com.payu.ui.view.customViews.OfferAppliedDialog
import com.payu.ui.view.fragments.onelinewallet.LoaderBottomSheet
import com.payu.ui.viewmodel.BankViewModel
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.OlwPaymentOptionHandler
import org.json.JSONObject

/**
 * Serves as the adapter's listener through four interfaces: it is passed three times to
 * NetBankingAdapter and twice to each TopBanks section, so row clicks, offer actions and EMI picks
 * all return to the overrides below.
 */
class BankListFragment : Fragment(), OnBankAdapterListener, OnOfferDetailsListener,
    OfferApplyListener, OnNetBankingAdapterListener {

    /**
     * Every lifecycle log and analytics event from this fragment uses this as its prefix, so each
     * event name reads like "BankListFragment itemSelected".
     */
    val TAG: String = BankListFragment::class.java.simpleName
    var savedBanks: ArrayList<PaymentOption>? = null
    /**
     * Passed to the view model only when no offers arrive, and addNewCard needs it set in order to
     * find the UPI collect option.
     */
    var allBanks: ArrayList<PaymentOption>? = null
    /**
     * A non-empty list switches the BankViewModel into offer mode and also keeps the generic Offer
     * section from being added in the showChangeOfferLiveData observer.
     */
    var offers: ArrayList<PaymentOption>? = null
    var paymentType: PaymentType? = null
    var paymentState: PaymentState? = null
    var mainViewModel: CheckoutViewModel2? = null
    var paymentViewModel: BankViewModel? = null
    /**
     * Added to the merchant amount to build the "equivalent to" subtitle of the currency section.
     * Bundle.getDouble gives 0.0 when the argument is absent.
     */
    var additionalCharge: Double = 0.0
    var skuOffer = false
    /**
     * Set by validateOffer and called with true when an applied offer comes back while a payment
     * option is selected. It is cleared in onDestroy.
     */
    var validateOfferListener: ValidateOfferResultListener? = null
    /**
     * Set to null in onDestroyView, because the fragment can outlive its view.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Records the optional section objects handed to the adapter, so observers can find an earlier
     * Offer, Summary, SearchSection, LoginSection or AddNewCard and remove it from the adapter
     * before adding its replacement.
     */
    val sections: ArrayList<AdapterViewSections> = ArrayList()
    /**
     * Created in onViewCreated before any observer or listener callback can reach it. A call made
     * before that point throws UninitializedPropertyAccessException.
     */
    internal lateinit var netBankingAdapter: NetBankingAdapter
    /**
     * Gates both restoreLoginSection and restoreLoginTimer. When false, no login row is ever added
     * here.
     */
    var showLoginView = false

    companion object {
        @JvmField
        var instanceCount = 0
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AnalyticsUtils.logLifecycleEvent(context, TAG, "onAttach")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            savedBanks = it.getParcelableArrayList("savedBanksList")
            allBanks = it.getParcelableArrayList("allBanksList")
            offers = it.getParcelableArrayList("offersList")
            // Bundle.get followed by a safe cast, so a missing key or a value of another type
            // leaves the field null instead of throwing.
            paymentType = it["paymentType"] as? PaymentType
            paymentState = it["paymentState"] as? PaymentState
            additionalCharge = it.getDouble("additionalCharge")
            // Missing boolean arguments read as false, so both the SKU and login-view behaviour
            // stay off unless the caller sets them.
            skuOffer = it.getBoolean("isSkuOffer")
            showLoginView = it.getBoolean("showLoginView")
        }
        context?.let { ctx ->
            AnalyticsUtils.logLifecycleEvent(
                ctx, TAG, "onCreate",
                "paymentType=$paymentType paymentState=$paymentState savedBanksCount=${savedBanks?.size} allBanksCount=${allBanks?.size} offersCount=${offers?.size} isSkuOffer=$skuOffer additionalCharge=$additionalCharge"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
        Bundle?
    ): View? {
        context?.let { ctx -> AnalyticsUtils.logLifecycleEvent(ctx, TAG, "onCreateView") }
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_net_banking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        AnalyticsUtils.logLifecycleEvent(ctx, TAG, "onViewCreated")

        recyclerView = view.findViewById(R.id.nbRecyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireActivity())
        // The adapter has to exist before restoreLoginSection and the observers run, since both
        // call it without any further check.
        netBankingAdapter = NetBankingAdapter(paymentState, this, this, this)
        recyclerView?.adapter = netBankingAdapter
        // This runs before mainViewModel is fetched below. On the first view, mainViewModel is
        // still null, so no phone or timer is found and nothing is added. restoreLoginTimer at the
        // end of observeViewModel covers the login row in that case.
        restoreLoginSection()

        mainViewModel = requireActivity().run {
            // ViewModelProvider is given the activity here, so this instance is shared with the
            // activity and any other fragment that asks the same way.
            ViewModelProvider(this).get(CheckoutViewModel2::class.java)
        } ?: throw Exception("Invalid Activity")
        val checkoutData = HashMap<String, Any?>()
        // Only one mode is seeded. With no offers, the view model gets the state, type and bank
        // list. With offers, it gets only the offers list and the SKU flag, so paymentState,
        // paymentType and allBanks are not passed to it.
        if (offers == null || offers!!.isEmpty()) {
            paymentState?.let { checkoutData["paymentState"] = it }
            paymentType?.let { checkoutData["paymentType"] = it }
            allBanks?.let { checkoutData["allBanksList"] = it }
        } else {
            offers?.let {
                checkoutData["offersList"] = it
                checkoutData["isSkuOffer"] = skuOffer
            }
        }

        val application: Application = requireActivity().application
        // Scoped to this fragment. The factory and its checkoutData are used only when no
        // BankViewModel exists yet in this fragment's store, so a recreated view keeps the first
        // instance.
        paymentViewModel = ViewModelProvider(
            this, CheckoutViewModelFactory(
                application, checkoutData
            )
        ).get(BankViewModel::class.java)
        // Sets the screen name, for example "L2 NB" for a normal bank list or "L3 EMI" for
        // cardless EMI. A null paymentType gives "L2 null".
        if (paymentViewModel?.isCardlessEmi == true) {
            mainViewModel?.screenNameLiveData?.value = "L3 " + paymentType?.name
        } else {
            mainViewModel?.screenNameLiveData?.value = "L2 " + paymentType?.name
        }
        observeViewModel()
    }

    /**
     * Every observer uses viewLifecycleOwner, so it detaches when the view is destroyed and is
     * registered again on the next onViewCreated without doubling. This must run after the adapter
     * and both view models are set.
     */
    fun observeViewModel() {
        paymentViewModel?.resetBankSelection?.observe(viewLifecycleOwner) {
            // Only a true value clears the adapter's selection. False emissions are ignored.
            if (it) {
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG setResetBankSelection"
                )
                netBankingAdapter.setResetBankSelection()
            }
        }
        paymentViewModel?.headerText?.observe(viewLifecycleOwner) {
            // Null header text is skipped, so the adapter keeps its previous text.
            it?.let { text ->
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG setAllBanksText", text
                )
                netBankingAdapter.setAllBanksText(text)
            }
        }
        paymentViewModel?.headerIcon?.observe(viewLifecycleOwner) {
            AnalyticsUtils.logEventNameForKibana(
                requireContext(), "$TAG setAllBanksIcon", "iconRes=$it"
            )
            netBankingAdapter.setAllBanksIcon(it)
        }
        // Replaces any AddNewCard row with a UPI collect row whose title depends on what
        // allBanksList offers. UPI or UPITPV together with TEZOMNI gives the "UPI id or phone
        // number" title. UPI or UPITPV alone gives the "UPI id" title. Anything else gives the
        // "phone number" title.
        paymentViewModel?.upiAvailable?.observe(viewLifecycleOwner) { isUpiAvailable ->
            if (isUpiAvailable) {
                // Only the currency branch of showMcpVisible adds AddNewCard entries to sections,
                // so this finds that row when it exists.
                val addNewCardSection = sections.firstOrNull {
                    it is AdapterViewSections.AddNewCard
                }
                if (addNewCardSection != null) {
                    netBankingAdapter.removeSections(addNewCardSection)
                }
                val title = paymentViewModel?.let { viewModel ->
                    if ((Utils.isPaymentOptionAvailable(
                            viewModel.allBanksList!!, "UPI"
                        ) || Utils.isPaymentOptionAvailable(
                            viewModel.allBanksList!!, "UPITPV"
                        )) && Utils.isPaymentOptionAvailable(
                            viewModel.allBanksList!!, "TEZOMNI"
                        )
                    ) {
                        viewModel.application.getString(R.string.payu_pay_by_upi_id_or_phone_number)
                    } else {
                        if (Utils.isPaymentOptionAvailable(
                                viewModel.allBanksList!!,
                                "UPI"
                            ) || Utils.isPaymentOptionAvailable(
                                viewModel.allBanksList!!, "UPITPV"
                            )
                        ) {
                            viewModel.application.getString(R.string.payu_pay_by_upi_id)
                        } else {
                            viewModel.application.getString(R.string.payu_pay_by_phone_number)
                        }
                    }
                }
                // This row goes to the adapter through setUpiCollectView rather than addSection
                // and is not recorded in sections.
                val upiCollectSection = AdapterViewSections.AddNewCard(
                    title,
                    context?.getString(R.string.payu_or_phone_number),
                    true,
                    true,
                    R.drawable.payu_add_icon,
                    R.drawable.payu_upi,
                    true,
                    false,
                    false
                )
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG setUpiCollectView", "title=${upiCollectSection.title}"
                )
                netBankingAdapter.setUpiCollectView(upiCollectSection)
            }
        }
        // Passes the TEZOMNI flag straight to the adapter, which shows or hides that row.
        paymentViewModel?.tezomniAvailable?.observe(viewLifecycleOwner) {
            AnalyticsUtils.logEventNameForKibana(
                requireContext(), "$TAG setShowTezOmniView", "show=$it"
            )
            netBankingAdapter.setShowTezOmniView(it)
        }
        paymentViewModel?.unusedLiveData?.observe(viewLifecycleOwner) {
            AnalyticsUtils.logEventNameForKibana(
                requireContext(), "$TAG setShowOfferViewInUPICollect", "show=$it"
            )
            netBankingAdapter.setShowOfferViewInUPICollect(it)
        }
        paymentViewModel?.showMcpVisible?.observe(viewLifecycleOwner) {
            if (it) {
                val prec: Double? =
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                val amountToCharge = prec?.let { it + additionalCharge }
                val addNewCardSection = sections.firstOrNull { it is AdapterViewSections.AddNewCard }
                if (addNewCardSection != null) {
                    netBankingAdapter.removeSections(addNewCardSection)
                }
                val mcpSection = AdapterViewSections.AddNewCard(
                    context?.getString(R.string.payu_choose_currency_to_pay),
                    context?.getString(
                        R.string.payu_equivalent_to_amount,
                        Utils.formatAmount(amountToCharge?.toString())
                    ),
                    true,
                    false,
                    null,
                    R.drawable.payu_all_currencies,
                    true,
                    true,
                    false
                )
                // Recorded in sections as well as the adapter, so the false branch and the UPI
                // observer can find it and remove it.
                sections.add(mcpSection)
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(),
                    "$TAG addSection MCP",
                    "title=${mcpSection.title}"
                )
                netBankingAdapter.addSection(mcpSection)
            } else {
                val addNewCardSection = sections.firstOrNull { it is AdapterViewSections.AddNewCard }
                if (addNewCardSection != null) {
                    AnalyticsUtils.logEventNameForKibana(
                        requireContext(), "$TAG removeSections MCP AddNewCard"
                    )
                    netBankingAdapter.removeSections(addNewCardSection)
                }
            }
        }
        // Three paths. When user account info exists, the emitted list is shown as it is.
        // Otherwise a non-empty list is filtered by payment type. An empty or null list is treated
        // as "nothing to pay with" and resets the offer state.
        paymentViewModel?.paymentOptions?.observe(viewLifecycleOwner) {
            AnalyticsUtils.logEventNameForKibana(
                requireContext(), "$TAG adapterList", "count=${it?.size} paymentType=${paymentType} hasAccountInfo=${!InternalConfig.getUserAccountInfoList().isNullOrEmpty()}"
            )
            var topBanksSection: AdapterViewSections.TopBanks? = null
            // Account-info users get the raw list and no top-banks row.
            if (!it.isNullOrEmpty() && !InternalConfig.getUserAccountInfoList().isNullOrEmpty()) {
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG setBankListData accountInfo", "count=${it.size}"
                )
                netBankingAdapter.setBankListData(it)
            } else if (!it.isNullOrEmpty()) {
                // Top banks exist only for net banking. Other types start with an empty top list,
                // so no TopBanks section can be built for them.
                val topBanks: ArrayList<PaymentOption> = if (paymentType == PaymentType.NB) {
                    Utils.getTopBankList() as ArrayList<PaymentOption>
                } else {
                    arrayListOf()
                }
                // Starts with the emitted list. Net banking replaces it with
                // Utils.getOtherBanksList and UPI with Utils.getUpiIntentList, while types such as
                // EMI or WALLET keep the emitted list.
                var banksFilteredList: ArrayList<PaymentOption> = it
                if (paymentType == PaymentType.NB) {
                    banksFilteredList = Utils.getOtherBanksList() as ArrayList<PaymentOption>
                    val type = paymentType
                    if (topBanks.isNotEmpty() && type != null) {
                        // Built only for net banking with at least one top bank. The fragment is
                        // passed as both listeners so top-bank clicks reach itemSelected with
                        // isTopItem set.
                        topBanksSection = AdapterViewSections.TopBanks(
                            type,
                            topBanks,
                            paymentState,
                            childFragmentManager,
                            this@BankListFragment,
                            this@BankListFragment
                        )
                    }
                }
                if (paymentType == PaymentType.UPI) {
                    banksFilteredList = Utils.getUpiIntentList() as ArrayList<PaymentOption>
                }

                // Open the UPI collect screen when no UPI intent apps are available
                if ((paymentViewModel?.upiAvailable?.value == true || paymentViewModel?.tezomniAvailable?.value == true) &&
                    paymentType == PaymentType.UPI && banksFilteredList.isEmpty()
                ) {
                    addNewCard()
                    // Returning here skips the empty-list reset and the top-banks step, so the
                    // current adapter rows stay as they are while the collect screen opens.
                    return@observe
                }
                // With no top banks and no remaining banks, the same reset as an empty emission
                // runs: the offer is marked not applicable, selection is cleared, and Event(false)
                // goes to offerChanged. That observer then reapplies a user-selected offer if one
                // exists, or hides the change-offer view.
                if (topBanks.isEmpty() && banksFilteredList.isEmpty()) {
                    paymentViewModel?.showOfferNotApplicable()
                    paymentViewModel?.let {
                        it.resetBankSelection.value = true
                        it.offerChanged.value = Event(false)
                    }
                } else {
                    AnalyticsUtils.logEventNameForKibana(
                        requireContext(),
                        "$TAG setBankListData filtered",
                        "count=${banksFilteredList.size} topBanksCount=${topBanks.size}"
                    )
                    netBankingAdapter.setBankListData(banksFilteredList)
                }
                // Appended after the main list is set, so the top-banks row is added to the
                // adapter data that was just pushed.
                if (topBanksSection != null) {
                    sections.add(topBanksSection)
                    AnalyticsUtils.logEventNameForKibana(
                        requireContext(), "$TAG updateTopBanks", "count=${topBanks.size}"
                    )
                    netBankingAdapter.updateTopBanks(topBanksSection)
                }
            } else {
                paymentViewModel?.showOfferNotApplicable()
                paymentViewModel?.let {
                    it.resetBankSelection.value = true
                    it.offerChanged.value = Event(false)
                }
            }
        }
        // Null emissions are ignored, so the adapter keeps its last offer list.
        paymentViewModel?.offersList?.observe(viewLifecycleOwner) {
            it?.let { offersFromCache ->
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG setOfferListData", "count=${it.size}"
                )
                netBankingAdapter.setOfferListData(
                    offersFromCache
                )
            }
        }
        paymentViewModel?.skuOffers?.observe(viewLifecycleOwner) {
            it?.let { skuOffers ->
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG setSkuOfferListData", "count=${it.size}"
                )
                netBankingAdapter.setSkuOfferListData(
                    skuOffers
                )
            }
        }
        // The value is passed straight to setHideSearchView, so true hides the search box.
        paymentViewModel?.showSavedAccounts?.observe(viewLifecycleOwner) {
            AnalyticsUtils.logEventNameForKibana(
                requireContext(), "$TAG setHideSearchView", "hide=$it"
            )
            netBankingAdapter.setHideSearchView(it)
        }
        // Any earlier search row is removed first. A fresh one is added only when the value is
        // false, so false shows search and true leaves it hidden.
        paymentViewModel?.showOtherBanks?.observe(viewLifecycleOwner) {
            val searchSectionFound = sections.firstOrNull {
                it is AdapterViewSections.SearchSection
            }
            if (searchSectionFound != null) {
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG removeSections SearchSection", "hideHeader=$searchSectionFound"
                )
                netBankingAdapter.removeSections(searchSectionFound)
            }
            if (!it) {
                val searchSection = AdapterViewSections.SearchSection()
                sections.add(searchSection)
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG addSection SearchSection"
                )
                netBankingAdapter.addSection(searchSection)
            }
        }
        // A non-empty note replaces the previous summary row with a new one. A null or empty note
        // leaves the existing summary in place.
        paymentViewModel?.customNote?.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                val summaryFound = sections.firstOrNull {
                    it is AdapterViewSections.Summary
                }
                if (summaryFound != null) {
                    AnalyticsUtils.logEventNameForKibana(
                        requireContext(), "$TAG removeSections Summary"
                    )
                    netBankingAdapter.removeSections(summaryFound)
                }
                val summarySection = AdapterViewSections.Summary(it)
                sections.add(summarySection)
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG addSection Summary", "title=$it"
                )
                netBankingAdapter.addSection(summarySection)
            }
        }
        // Adds the message row built from the payu_setup_otm strings on true. False does not
        // remove a row added earlier.
        paymentViewModel?.preAuthFlag?.observe(viewLifecycleOwner) {
            if (it) {
                val otmMessageSection = AdapterViewSections.OTMMessageView(
                    getString(R.string.payu_setup_otm),
                    getString(R.string.payu_setup_otm_message)
                )
                sections.add(otmMessageSection)
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG addSection OTMMessageView"
                )
                netBankingAdapter.addSection(otmMessageSection)
            }
        }
        // Removes any Offer row, then adds a new one only when the value is true and this fragment
        // received no offers list. A null value counts as false.
        mainViewModel?.showChangeOfferLiveData?.observe(viewLifecycleOwner) {
            val offerFound = sections.firstOrNull { it is AdapterViewSections.Offer }
            if (offerFound != null) {
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG removeSections Offer"
                )
                netBankingAdapter.removeSections(offerFound)
            }
            val offerSections = offers
            if (it != null && it && offerSections.isNullOrEmpty()) {
                val offerSection = AdapterViewSections.Offer()
                sections.add(offerSection)
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG addSection Offer"
                )
                netBankingAdapter.addSection(offerSection)
            }
        }
        // For UPI, any emission makes the view model reload its options, whatever the value. For
        // other types, only true does so. A manually chosen offer (not auto-applied) first clears
        // the adapter and marks the offer as updated, so old rows are not kept.
        mainViewModel?.showOfferViewLiveData?.observe(viewLifecycleOwner) { updateOffer ->
            when (paymentType) {
                PaymentType.UPI -> {
                    paymentType?.let { paymentViewModel?.onPaymentTypeChanged(it) }
                }
                else -> {
                    val type = paymentType
                    if (updateOffer && type != null) {
                        val selectedOfferInfo = InternalConfig.getSelectedOfferInfo()
                        if (selectedOfferInfo != null && !selectedOfferInfo.isAutoApply) {
                            AnalyticsUtils.logEventNameForKibana(
                                requireContext(), "$TAG setClearBankAdapter+setOfferUpdated", "isAutoApply=${InternalConfig.getSelectedOfferInfo()?.isAutoApply}"
                            )
                            netBankingAdapter.setClearBankAdapter()
                            netBankingAdapter.setOfferUpdated(true)
                        }
                        paymentViewModel?.onPaymentTypeChanged(type)
                    }
                }
            }
        }
        // The value is passed straight to the adapter to show or hide the top-banks row.
        paymentViewModel?.topBankVisible?.observe(viewLifecycleOwner) {
            AnalyticsUtils.logEventNameForKibana(
                requireContext(), "$TAG setDisplayTopBanks", "show=$it"
            )
            netBankingAdapter.setDisplayTopBanks(it)
        }
        // Acts only when getContentIfNotHandled returns a value. False while a user-selected offer
        // exists reapplies that offer and shows the change-offer view. In every other case, the
        // change-offer view is shown exactly when the value is true.
        paymentViewModel?.offerChanged?.observe(viewLifecycleOwner) {
            it.getContentIfNotHandled()?.let {
                val isUserAutoApply = it
                if (!isUserAutoApply && InternalConfig.getUserSelectedOfferInfo() != null) {
                    CheckoutViewModel2.applySelectedOffer()
                    mainViewModel?.showChangeOfferView(true)
                } else {
                    mainViewModel?.showChangeOfferView(isUserAutoApply)
                }
            }
        }
        // A true value is acted on only while a payment option is selected. It tells the pending
        // validateOffer caller that the offer is valid and opens the applied-offer dialog for the
        // activity view model's selected option.
        paymentViewModel?.offerApplied?.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { isForceUpdate ->
                if (isForceUpdate) {
                    if (!InternalConfig.isPaymentOptionSelected()) {
                        return@observe
                    }
                    validateOfferListener?.onValidateOfferResponse(true)
                    val offerDialog = OfferAppliedDialog(requireContext())
                    offerDialog.showOfferAppliedDialog(mainViewModel?.selectedPaymentOption)
                }
            }
        }
        // Only true removes all offers. False is ignored.
        paymentViewModel?.feeNotice?.observe(viewLifecycleOwner) {
            if (it) {
                removeOffers()
            }
        }
        // The first part of the pair decides whether to show anything. If a selected offer exists,
        // its failureReason is shown, or the generic "not applicable" string when that is null. If
        // no offer is selected, the pair's own message is shown when non-null, and otherwise
        // nothing is shown.
        paymentViewModel?.offerMessage?.observe(viewLifecycleOwner) { result ->
            if (result.first.getContentIfNotHandled() == true) {
                if (InternalConfig.getSelectedOfferInfo() != null) {
                    val message =
                        (InternalConfig.getSelectedOfferInfo()?.failureReason ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this))
                    ViewUtils.showSnackBar(message, R.drawable.verification, requireActivity(), R.color.payu_color_FCE9E9)
                } else result.second?.also { mesg ->
                    ViewUtils.showSnackBar(mesg, R.drawable.verification, requireActivity(), R.color.payu_color_FCE9E9)
                }
            }
        }
        // The value drives the shared progress dialog, so this observer and the loading observer
        // below can show or hide the same dialog.
        paymentViewModel?.offersTitle?.observe(viewLifecycleOwner) { show ->
            if (show) ViewUtils.showProgressDialog(context) else ViewUtils.hideProgressDialog()
        }
        // A null, false or already-consumed value hides the dialog.
        paymentViewModel?.loading?.observe(viewLifecycleOwner) {
            if (it.getContentIfNotHandled() == true) ViewUtils.showProgressDialog(context) else ViewUtils.hideProgressDialog()
        }
        // On true for EMI, walks the options, then each one's banks, then each bank's tenures, and
        // sets flags by bank code. Example: a tenure whose bankCode is in the no-cost list marks
        // that tenure, its bank and the top option as no-cost. An offer-list match marks only the
        // bank and the top option. Banks with no tenures are matched by their own bankCode.
        mainViewModel?.refreshEmiOptions?.observe(viewLifecycleOwner) {
            val type = paymentType
            if (it && type == PaymentType.EMI) {
                paymentViewModel?.let { viewModel ->
                    if (type == PaymentType.EMI) {
                        viewModel.allBanksList?.let { paymentOptions ->
                            for (paymentOption in paymentOptions) {
                                paymentOption.optionList?.let { emiBankList ->
                                    for (emiOption in emiBankList) {
                                        if (!emiOption.optionList.isNullOrEmpty()) {
                                            emiOption.optionList?.let { tenureList ->
                                                for (tenureOption in tenureList) {
                                                    val otherParams = tenureOption.otherParams as HashMap<String, String>
                                                    val bankCode = otherParams["bankCode"]
                                                    if (InternalConfig.getNoCostEmi()?.contains(bankCode) == true) {
                                                        (paymentOption as EMIOption).isNoCostEmi = true
                                                        (emiOption as EMIOption).isNoCostEmi = true
                                                        (tenureOption as EMIOption).isNoCostEmi = true
                                                    }
                                                    if (InternalConfig.getOfferBankListEmi()?.contains(bankCode) == true) {
                                                        (paymentOption as EMIOption).isOfferAvailable = true
                                                        (emiOption as EMIOption).isOfferAvailable = true
                                                    }
                                                }
                                            }
                                        } else {
                                            val otherParams = emiOption.otherParams as HashMap<String, String>
                                            val bankCode = otherParams["bankCode"]
                                            if (InternalConfig.getNoCostEmi()?.contains(bankCode) == true) {
                                                (paymentOption as EMIOption).isNoCostEmi = true
                                                (emiOption as EMIOption).isNoCostEmi = true
                                            }
                                            if (InternalConfig.getOfferBankListEmi()?.contains(bankCode) == true) {
                                                (paymentOption as EMIOption).isOfferAvailable = true
                                                (emiOption as EMIOption).isOfferAvailable = true
                                            }
                                        }
                                    }
                                }
                            }
                            // Writes the flagged list back to the view model before
                            // updateForPaymentType is asked to rebuild the EMI options.
                            viewModel.allBanksList = paymentOptions
                        }
                        viewModel.updateForPaymentType(
                            type
                        )
                    }
                }
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG notifyDataSetChanged EMI refresh"
                )
                // Redraws every row so the new no-cost and offer flags become visible.
                netBankingAdapter.notifyDataSetChanged()
            }
        }
        // True shows the account tiles row. Both flags passed to the adapter are true only for
        // UPI.
        mainViewModel?.paymentStatus?.observe(viewLifecycleOwner) {
            if (it) {
                val list = mainViewModel?.getUserAccountTiles() ?: arrayListOf()
                val tpvAccountSection = AdapterViewSections.TpvAccountView(list)
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(), "$TAG setTpvAccountInfoView", "tilesCount=${list.size} paymentType=$paymentType"
                )
                netBankingAdapter.setTpvAccountInfoView(
                    tpvAccountSection,
                    paymentType == PaymentType.UPI,
                    paymentType == PaymentType.UPI
                )
            }
        }
        // False means logged out. If a vault timer is still running, the login row is kept and
        // only its phone number is refreshed in place. Without a timer, the row is removed from
        // both the adapter and sections. True rebuilds the row through restoreLoginSection.
        mainViewModel?.isUserLoggedInLiveData?.observe(viewLifecycleOwner) { logoutBank ->
            if (!logoutBank) {
                val logoutView = sections.firstOrNull { it is AdapterViewSections.LoginSection }
                if (logoutView != null) {
                    val timer = mainViewModel?.globalVaultStateLiveData?.value
                    val hasTimer = !timer.isNullOrEmpty()
                    if (hasTimer) {
                        val mobile = mainViewModel?.getVaultUserToken()
                        (logoutView as? AdapterViewSections.LoginSection)?.phoneNumber = mobile
                        val index = netBankingAdapter.findIndexOfSection(logoutView)
                        if (index != -1) {
                            AnalyticsUtils.logEventNameForKibana(
                                requireContext(), "$TAG updateSection LoginSection logout",
                                "phone=$mobile index=$index"
                            )
                            netBankingAdapter.updateSection(index, logoutView)
                            // The non-null payload lets RecyclerView's default item animator reuse
                            // the view holder instead of running a change animation.
                            netBankingAdapter.notifyItemChanged(index, "NO_ANIM")
                        }
                    } else {
                        AnalyticsUtils.logEventNameForKibana(
                            requireContext(), "$TAG removeSections LoginSection logout"
                        )
                        netBankingAdapter.removeSections(logoutView)
                        sections.remove(logoutView)
                    }
                }
                // Clears the selected option's error and sends it through bankItemError (the bank
                // list's item-error stream) so the adapter redraws that row. If nothing is
                // selected, null is posted, and the bankItemError observer ignores it.
                mainViewModel?.apply {
                    val liveData = bankItemError
                    val errorMesage = selectedPaymentOption
                    errorMesage?.error = ""
                    liveData.value = errorMesage
                }

            } else {
                restoreLoginSection()
            }
        }
        mainViewModel?.bankItemError?.observe(viewLifecycleOwner) {
            it?.let { option ->
                AnalyticsUtils.logEventNameForKibana(
                    requireContext(),
                    "$TAG setErrorOnBankListItem",
                    "bank=${option.bankName} type=${option.paymentType} isBankDown=${option.isBankDown}"
                )
                netBankingAdapter.setErrorOnBankListItem(option)
            }
        }
        // The amount is the merchant amount minus any instant discount. Example: "500" with a
        // discount of 50 gives 450.0. Fee combinations take priority unless the merchant passes
        // the additional charge. Otherwise, amounts update only when both additionalCharge and
        // gstValue are non-zero. In all other cases nothing is updated.
        paymentViewModel?.selectedOption?.observe(viewLifecycleOwner) {
            it?.let { option ->
                val amount =
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(
                        InternalConfig.getSelectedOfferInfo()?.totalInstantDiscount ?: 0.0
                    )
                val additionalChargePassedByMerchant =
                    Utils.isAdditionalChargePassedByMerchant()
                if (option.feeCombinations != null && !additionalChargePassedByMerchant) {
                    val pair = CFManager.getCFandTaxAmountFromFeeComb(option.feeCombinations)
                    mainViewModel?.updateAmounts(
                        amount,
                        convenienceFee = pair?.first,
                        convenienceFeeTax = pair?.second,
                        isOfferApplied = InternalConfig.getSelectedOfferInfo() != null
                    )
                } else if (option.additionalCharge != null && option.additionalCharge != 0.0 &&
                    option.gstValue != null && option.gstValue != 0.0
                ) {
                    mainViewModel?.updateAmounts(
                        amount,
                        option.additionalCharge,
                        option.gstValue,
                        option.gstPercentageValue,
                        isOfferApplied = InternalConfig.getSelectedOfferInfo() != null
                    )
                }
            }
        }
        // After a coupon is applied, fees are fetched again only if an option is already selected.
        // With no selection there is nothing to price.
        mainViewModel?.couponAppliedLiveData?.observe(viewLifecycleOwner) {
            if (it) {
                val selectedPaymentOption = mainViewModel?.selectedPaymentOption
                if (selectedPaymentOption != null) {
                    paymentViewModel?.fetchConvenienceFees(null)
                }
            }
        }
        // Mirrors the offerChanged handling above for events posted on the activity view model.
        mainViewModel?.offerChanged?.observe(viewLifecycleOwner) {
            it.getContentIfNotHandled()?.let {
                val isUserAutoApply = it
                if (!isUserAutoApply && InternalConfig.getUserSelectedOfferInfo() != null) {
                    CheckoutViewModel2.applySelectedOffer()
                    mainViewModel?.showChangeOfferView(true)
                } else {
                    mainViewModel?.showChangeOfferView(isUserAutoApply)
                }
            }
        }
        // The offer check of a bank picked here runs on the activity's view model (fetchCf), so
        // its refusal arrives there.
        mainViewModel?.offerMessage?.observe(viewLifecycleOwner) { result ->
            if (result.first.getContentIfNotHandled() == true) {
                // Falls back in three steps: the selected offer's failureReason, then the message
                // carried in the pair, then the generic "not applicable" string. This differs from
                // the BankViewModel observer, which ignores the pair's message when an offer is
                // selected.
                val message = InternalConfig.getSelectedOfferInfo()?.failureReason ?: result.second
                    ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this)
                ViewUtils.showSnackBar(message, R.drawable.verification, requireActivity(), R.color.payu_color_FCE9E9)
            }
        }
        // Same handling as the BankViewModel offerApplied observer, for events raised on the
        // activity view model.
        mainViewModel?.offerApplied?.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { isForceUpdate ->
                if (isForceUpdate) {
                    if (!InternalConfig.isPaymentOptionSelected()) {
                        return@observe
                    }
                    validateOfferListener?.onValidateOfferResponse(true)
                    val offerDialog = OfferAppliedDialog(requireContext())
                    offerDialog.showOfferAppliedDialog(mainViewModel?.selectedPaymentOption)
                }
            }
        }
        // Runs last, so the timer observer attaches after all the others and the adapter already
        // holds any sections added above.
        restoreLoginTimer()
    }

    /**
     * Rebuilds the login row. Any earlier row is removed from the adapter, and a new row is added
     * only when a vault phone token or a non-empty timer exists. With neither, the method returns
     * after the removal and no row is shown.
     */
    fun restoreLoginSection() {
        if (!showLoginView) return
        var logoutView = sections.firstOrNull { it is AdapterViewSections.LoginSection }
        if (logoutView != null) {
            netBankingAdapter.removeSections(logoutView)
        }
        val phoneNumber = mainViewModel?.getVaultUserToken()
        val hasTimer = !(mainViewModel?.globalVaultStateLiveData?.value).isNullOrEmpty()
        val savedTimer = mainViewModel?.globalVaultStateLiveData?.value
        if (phoneNumber == null && !hasTimer) return
        if (phoneNumber != null || hasTimer) {
            logoutView = AdapterViewSections.LoginSection(timerString = savedTimer, phoneNumber = phoneNumber)
            sections.add(logoutView)
            AnalyticsUtils.logEventNameForKibana(requireContext(), "$TAG addSection LoginSection", "phone=$phoneNumber hasTimer=$hasTimer")
            netBankingAdapter.addSection(logoutView)
        }
    }

    /**
     * Keeps the login row in step with the vault timer. The observer updates an existing row in
     * place, or creates one when either a timer or a phone number is present. The block after it
     * applies the current non-empty timer at once, so the row is correct before the observer's
     * first delivery.
     */
    fun restoreLoginTimer() {
        if (!showLoginView) return
        mainViewModel?.globalVaultStateLiveData?.observe(viewLifecycleOwner) { timer ->
            var logoutView = sections.firstOrNull { it is AdapterViewSections.LoginSection }
            val phoneNumber = mainViewModel?.getVaultUserToken()
            if (logoutView != null) {
                val loginSection = (logoutView as? AdapterViewSections.LoginSection)
                loginSection?.timerString = timer
                loginSection?.phoneNumber = phoneNumber
                val index = netBankingAdapter.findIndexOfSection(logoutView)
                if (index != -1) {
                    AnalyticsUtils.logEventNameForKibana(requireContext(), "$TAG updateSection LoginSection timer", "phone=$phoneNumber timer=$timer index=$index")
                    netBankingAdapter.updateSection(index, logoutView)
                    // The payload lets the default item animator reuse the holder, so each timer
                    // update does not run a change animation on the row.
                    netBankingAdapter.notifyItemChanged(index, "NO_ANIM")
                }
            }
            if (logoutView == null) {
                if (!timer.isNullOrEmpty() || null != phoneNumber) {
                    logoutView = AdapterViewSections.LoginSection(timerString = timer, phoneNumber = phoneNumber)
                    sections.add(logoutView)
                    AnalyticsUtils.logEventNameForKibana(requireContext(), "$TAG addSection LoginSection timer", "phone=$phoneNumber timer=$timer")
                    netBankingAdapter.addSection(logoutView)
                }
            }
        }
        // An empty or null current timer skips the immediate pass, and the row is left to the
        // observer.
        val timer = mainViewModel?.globalVaultStateLiveData?.value
        if (!timer.isNullOrEmpty()) {
            var logoutView = sections.firstOrNull { it is AdapterViewSections.LoginSection }
            val phoneNumber = mainViewModel?.getVaultUserToken()
            if (logoutView != null) {
                val loginSection = (logoutView as? AdapterViewSections.LoginSection)
                loginSection?.timerString = timer
                loginSection?.phoneNumber = phoneNumber
                val index = netBankingAdapter.findIndexOfSection(logoutView)
                if (index != -1) {
                    AnalyticsUtils.logEventNameForKibana(requireContext(), "$TAG updateSection LoginSection restore", "phone=$phoneNumber timer=$timer index=$index")
                    netBankingAdapter.updateSection(index, logoutView)
                    netBankingAdapter.notifyItemChanged(index, "NO_ANIM")
                }
            } else {
                logoutView = AdapterViewSections.LoginSection(timerString = timer, phoneNumber = phoneNumber)
                sections.add(logoutView)
                AnalyticsUtils.logEventNameForKibana(requireContext(), "$TAG addSection LoginSection restore", "phone=$phoneNumber timer=$timer")
                netBankingAdapter.addSection(logoutView)
            }
        }
    }

    /**
     * Delegates to the shared static helper on CheckoutViewModel2, so the same offer reapply runs
     * here as in the offerChanged observers.
     */
    override fun updateSelectedOfferForUserSelected() {
        CheckoutViewModel2.applySelectedOffer()
    }

    override fun showChangeOfferView(showView: Boolean, isFromSku: Boolean) {
        mainViewModel?.showChangeOfferView(showView, isFromSku)
    }

    /**
     * An offer update from the adapter makes the activity view model refresh its saved options.
     */
    override fun updateOffer() {
        mainViewModel?.refreshSavedOptions()
    }

    override fun onStart() {
        super.onStart()
        context?.let { AnalyticsUtils.logLifecycleEvent(it, TAG, "onStart") }
    }

    override fun onResume() {
        super.onResume()
        context?.let { AnalyticsUtils.logLifecycleEvent(it, TAG, "onResume") }
    }

    override fun onPause() {
        context?.let { AnalyticsUtils.logLifecycleEvent(it, TAG, "onPause") }
        super.onPause()
    }

    override fun onStop() {
        context?.let { AnalyticsUtils.logLifecycleEvent(it, TAG, "onStop") }
        super.onStop()
    }

    override fun hideBottomSheet() {
        // Hiding is signalled by setting gvLoading to true on the activity view model. Nothing is
        // dismissed directly here.
        mainViewModel?.gvLoading?.value = true
    }

    /**
     * Acts only on an EMIOption that has an optionList. A bank-level option goes straight to
     * payment: for a forced payment it first turns on paymentLoading and pops the payment stack,
     * then it sends a payment model carrying this fragment's paymentState to the API layer. Any
     * other option opens the next list level through handlePaymentModesList.
     */
    override fun emiSelected(paymentOption: PaymentOption, isForcedPayment: Boolean) {
        val emiOption = paymentOption as? EMIOption
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx,
                "$TAG emiSelected",
                "bank=${paymentOption.bankName} type=${paymentOption.paymentType} isForcedPayment=$isForcedPayment isBankOption=${emiOption?.isBankOption} hasOptionList=${paymentOption.optionList != null}"
            )
        }
        if (paymentOption.optionList != null && paymentOption is EMIOption) {
            if (paymentOption.isBankOption) {
                val act = requireActivity()
                if (isForcedPayment && mainViewModel != null) {
                    mainViewModel?.paymentLoading?.value = true
                    OfferFilterManager.getPaymentStack().pop()
                }
                val merchantWebService = SdkUiInitializer.apiLayer
                // When the API layer is null, nothing is sent. For a forced payment, the loading
                // flag and the stack pop have already happened by then.
                if (merchantWebService != null) {
                    val paymentFlowState =
                        PaymentFlowState()
                    paymentFlowState.paymentState = paymentState
                    val paymentModel = Utils.getPaymentModel(paymentOption, paymentFlowState)
                    merchantWebService.updatePaymentState(
                        paymentModel,
                        ViewUtils.getToolbar(act.applicationContext, paymentOption.additionalCharge)
                    )
                }
            } else {
                mainViewModel?.handlePaymentModesList(
                    paymentOption.optionList!!,
                    PaymentType.EMI
                )
            }
        }
    }

    /**
     * Records whether a top row or an other-banks row was picked, updates the payable amount, logs
     * the pick, and then runs the follow-up for the option's payment type.
     */
    override fun itemSelected(
        paymentOption: PaymentOption,
        isOfferValid: Boolean,
        isTopItem: Boolean
    ) {
        val ibiboCode: String? =
            (paymentOption.otherParams as? HashMap<String, Any?>)?.let { Utils.getBankCodeFromMap(it) }
        if (isTopItem) {
            paymentViewModel?.isTopItemSelected = true
        } else {
            paymentViewModel?.isOtherItemSelected = true
        }
        // Stays an empty string when the option has no bank code, so CFManager.getCFandTaxAmount
        // is always called with a non-null code.
        var bankCode = ""
        if (ibiboCode != null) {
            bankCode = ibiboCode
        }
        val feeCombForPaymentOption =
            CFManager.getCFandTaxAmount(bankCode)
        val isAdditionalChargePassedByMerchant =
            Utils.isAdditionalChargePassedByMerchant()
        // Uses the precomputed fee combination only when one is found, live pricing is on for the
        // option's mode, and the merchant does not pass the additional charge. Otherwise the
        // option's own charge, GST and GST percentage are used, with each null read as 0.0.
        if (feeCombForPaymentOption != null && Utils.isPricingLiveModeEnabled(
                CFManager.getPaymentModeNameForCF(
                    paymentOption
                )
            ) && !isAdditionalChargePassedByMerchant
        ) {
            mainViewModel?.let { viewmodelState ->
                val amount =
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(
                        InternalConfig.getSelectedOfferInfo()?.totalInstantDiscount ?: 0.0
                    )
                viewmodelState.updateAmounts(
                    amount,
                    isB2b = Utils.isEnachPayment(paymentOption.paymentType),
                    convenienceFee = feeCombForPaymentOption.first,
                    convenienceFeeTax = feeCombForPaymentOption.second,
                    isOfferApplied = true
                )
            }
        } else {
            mainViewModel?.let { viewmodelState ->
                val amount =
                    SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()?.minus(
                        InternalConfig.getSelectedOfferInfo()?.totalInstantDiscount ?: 0.0
                    )
                viewmodelState.updateAmounts(
                    amount,
                    paymentOption.additionalCharge ?: 0.0,
                    paymentOption.gstValue ?: 0.0,
                    paymentOption.gstPercentageValue ?: 0.0,
                    Utils.isEnachPayment(paymentOption.paymentType),
                    isOfferApplied = true
                )
            }
        }
        // Kotlin's toString on a null value gives the text "null", so an option without a bankCode
        // compares as "null" in the checks below.
        val optionBankCode =
            Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as? HashMap<String, Any?>).toString()
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx,
                "$TAG itemSelected",
                "bank=${paymentOption.bankName} type=${paymentOption.paymentType} bankCode=$optionBankCode ibiboCode=$ibiboCode isTopItem=$isTopItem isOfferValid=$isOfferValid additionalCharge=${paymentOption.additionalCharge} isBankDown=${paymentOption.isBankDown}"
            )
        }
        when (paymentOption.paymentType) {
            PaymentType.NB -> {
                val webService = SdkUiInitializer.apiLayer
                val payUPaymentParams = webService?.payUPaymentParams
                val siParams = payUPaymentParams?.payUSIParams
                // Net banking needs extra steps only for a pre-auth SI transaction. A mandate
                // bottom sheet opens, and its proceed button continues through onBankClick. Net
                // banking without pre-auth has nothing further to do here.
                if (siParams != null && siParams.isPreAuthTxn) {
                    val mandateBottomSheetListener = MandateBottomSheetListener(childFragmentManager, TAG).apply {
                        privacyClickListener = View.OnClickListener { openPrivacyPolicy(it) }
                        proceedClickListener = View.OnClickListener { onBankClick(optionBankCode, paymentOption, it) }
                    }
                    val otmBottomSheet = RoundedCornerBottomSheet.newInstance(R.layout.upi_otm_details_bottom_sheet).apply {
                        setListener(mandateBottomSheetListener)
                    }
                    otmBottomSheet.show(
                        mandateBottomSheetListener.fragmentManager,
                        mandateBottomSheetListener.tag
                    )
                }
            }
            PaymentType.WALLET -> {
                val mainViewModel = mainViewModel
                // Only the TWID and OLAM bank codes open SKU details, with the row's offer
                // validity passed on.
                if ((optionBankCode == "TWID" || optionBankCode == "OLAM") && mainViewModel != null) {
                    mainViewModel.showSkuDetails(isOfferValid)
                }
            }
            PaymentType.OPEN_LOOP_WALLET -> {
                // The option is selected first, so selectedPaymentOption is set before the balance
                // fetch below reads it.
                mainViewModel?.onPaymentOptionSelected(paymentOption, true)
                // Logged in means the stored global vault token exists and is non-empty.
                val isLoggedIn =
                    Utils.getGlobalVaultStoredUserToken(requireContext()).first?.isNotEmpty() == true
                if (isLoggedIn) {
                    mainViewModel?.let {
                        val loaderContext = requireContext()
                        val loaderConstant = loaderContext.getString(R.string.payu_loader_processing)
                        val loaderData = BottomSheetLoaderData(loaderConstant)
                        val bottomSheet = LoaderBottomSheet()
                        // The loader sheet is shown through the activity's screen LiveData before
                        // the balance request starts, and OlwPaymentOptionHandler receives the
                        // result.
                        it.screen.value = bottomSheet
                        val userToken = it.getVaultUserToken()
                        val webService = SdkUiInitializer.apiLayer
                        if (userToken != null && webService != null) {
                            val selectedOption = it.selectedPaymentOption
                            val selectedBank: OlwPaymentOption? = selectedOption as? OlwPaymentOption
                            val otherParams = (selectedOption?.otherParams as? HashMap<String, Any?>) ?: hashMapOf()
                            webService.fetchBalanceForOlw(
                                selectedBank,
                                userToken,
                                Utils.getBankCodeFromMap(otherParams),
                                OlwPaymentOptionHandler(it, loaderContext)
                            )
                        }
                    }
                } else {
                    mainViewModel?.showGlobalVaultSheet()
                }
                // This analytics event is logged whether or not the user was logged in, and the
                // flag records which case happened.
                val eventData = JSONObject().apply {
                    put("wallet_name", paymentOption.bankName)
                    put("isUserAlreadyLoggedIn", isLoggedIn)
                }
                AnalyticsUtils.logKibanaInfoEvent(
                    requireContext(),
                    "olw_item_click",
                    eventData
                )
            }
            else -> {}

        }
    }


    /**
     * Clears only the flag for the side that was unselected. The shared selection is cleared and
     * the amount labels recalculated only when neither a top row nor an other row is still
     * selected. Example: with both selected, unselecting the top row changes nothing else.
     */
    override fun itemUnSelected(isTopItem: Boolean) {
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx, "$TAG itemUnSelected", "isTopItem=$isTopItem"
            )
        }
        if (isTopItem) {
            paymentViewModel?.isTopItemSelected = false
        } else {
            paymentViewModel?.isOtherItemSelected = false
        }
        val viewModel = paymentViewModel
        if (viewModel != null && !viewModel.isTopItemSelected && !viewModel.isOtherItemSelected) {
            viewModel.selectedPaymentOption = null
            mainViewModel?.onPaymentOptionSelected(null, true)
            mainViewModel?.updateAmountLabels(
                Utils.isEnachPayment(paymentType),
                InternalConfig.getSelectedOfferInfo()?.totalInstantDiscount != null
            )
        }
    }

    /**
     * Acts only when the selected offer was auto-applied and no payment option is selected yet. A
     * user-selected offer is then reapplied. Without one, the change-offer view is hidden and the
     * options are reloaded for the current payment type.
     */
    override fun removeOffer() {
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx,
                "$TAG removeOffer",
                "isAutoApply=${InternalConfig.getSelectedOfferInfo()?.isAutoApply} isPaymentOptionSelected=${InternalConfig.isPaymentOptionSelected()} hasUserSelectedOffer=${InternalConfig.getUserSelectedOfferInfo() != null}"
            )
        }
        if (InternalConfig.getSelectedOfferInfo()?.isAutoApply == true &&
            !InternalConfig.isPaymentOptionSelected()
        ) {
            if (InternalConfig.getUserSelectedOfferInfo() != null) {
                CheckoutViewModel2.applySelectedOffer()
                mainViewModel?.showChangeOfferView(true)
            } else {
                mainViewModel?.showChangeOfferView(false)
                val payType = paymentType
                val viewModel = paymentViewModel
                if (payType != null && viewModel != null) {
                    viewModel.onPaymentTypeChanged(payType)
                }
            }
        }
    }

    /**
     * Stores the listener and marks the option as selected on both view models. The result comes
     * back later through the offerApplied observers, which call the listener.
     */
    override fun validateOffer(
        paymentOption: PaymentOption,
        validateOfferResultListener: ValidateOfferResultListener
    ) {
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx,
                "$TAG validateOffer",
                "bank=${paymentOption.bankName} type=${paymentOption.paymentType} additionalCharge=${paymentOption.additionalCharge}"
            )
        }
        validateOfferListener = validateOfferResultListener
        paymentViewModel?.selectedPaymentOption = paymentOption
        mainViewModel?.onPaymentOptionSelected(paymentOption, true)
    }

    /**
     * Resets the bank selection and posts Event(!isAutoApply) to offerChanged. Example: true posts
     * false, which reapplies a user-selected offer when one exists and otherwise hides the
     * change-offer view. False posts true, which shows the change-offer view.
     */
    override fun removeOffer(isAutoApply: Boolean) {
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx, "$TAG removeOffer", "isAutoApply=$isAutoApply"
            )
        }
        paymentViewModel?.let {
            it.resetBankSelection.value = true
            it.offerChanged.value = Event(!isAutoApply)
        }
    }

    override fun isActivityAlive(): Boolean {
        // requireActivity throws if the fragment is detached, so this is only meaningful while
        // attached.
        return !requireActivity().isFinishing && !requireActivity().isDestroyed
    }

    override fun showSnackBar(message: String?, iconRes: Int?, background: Int?) {
        ViewUtils.showSnackBar(message, iconRes, requireActivity(), background)
    }

    override fun getCurrentFocus(): View? {
        return requireActivity().currentFocus
    }

    /**
     * Looks up the search field in the whole activity. The listener runs only when that field
     * existed and actually had focus, and not otherwise.
     */
    override fun clearFocus(listener: (() -> Unit)?) {
        val searchView = requireActivity().findViewById<EditText>(R.id.search_src_text)
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus()
            listener?.invoke()
        }
    }

    override fun showSkuBottomSheet(show: Boolean) {
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx, "$TAG showSkuBottomSheet", "show=$show"
            )
        }
        mainViewModel?.showSkuDetails(show)
    }

    /**
     * Marks the adapter's offers as updated, drops the user-selected offer, hides the change-offer
     * view, and fetches convenience fees again with true.
     */
    override fun removeOffers() {
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx,
                "$TAG removeOffers",
                "hasUserSelectedOffer=${InternalConfig.getUserSelectedOfferInfo() != null}"
            )
        }
        netBankingAdapter.setOfferUpdated(true)
        InternalConfig.setUserSelectedOfferInfo(null)
        mainViewModel?.showChangeOfferView(false, false)
        paymentViewModel?.fetchConvenienceFees(true)
    }

    override fun addNewCard() {
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx,
                "$TAG addNewCard",
                "paymentType=$paymentType allBanksCount=${allBanks?.size}"
            )
        }
        // Requires allBanks to be set from the arguments. When no UPIOption collect entry is
        // found, only a snackbar is shown.
        val option = Utils.getUpiCollectPaymentOption(allBanks!!)
        if (null == option || option !is UPIOption) {
            ViewUtils.showSnackBar(
                context?.getString(R.string.payu_please_try_another_payment),
                R.drawable.payu_upi,
                requireActivity()
            )
        } else {
            val paymentFlowState = PaymentFlowState()
            allBanks?.let {
                val isVpaAvail = Utils.isPaymentOptionAvailable(it, "UPI")
                val isTezOmni =
                    Utils.isPaymentOptionAvailable(it, "TEZOMNI")
                // Picks the eligibility check from the bank list. UPI together with TEZOMNI needs
                // both VPA and mobile, UPI alone needs VPA, and anything else falls back to
                // mobile. UPITPV is not counted here.
                paymentFlowState.paymentState = if (isVpaAvail && isTezOmni) {
                    PaymentState.VpaAndMobileEligibility
                } else if (isVpaAvail) {
                    PaymentState.VPAEligibility
                } else {
                    PaymentState.MobileEligibility
                }
                val paymentModel = Utils.getPaymentModel(option, paymentFlowState)
                val fragment = WalletFragment()
                val bundle = Bundle()
                bundle.putParcelable("paymentModel", paymentModel)
                fragment.arguments = bundle
                // The collect flow opens in a WalletFragment shown under the UPI payment type,
                // with the payment model passed in its arguments.
                mainViewModel?.showFragment(fragment, "WalletFragment", PaymentType.UPI)
            }
            AnalyticsUtils.logL2ClickEvents(requireContext(), PaymentType.UPI, "Other")
        }
    }

    override fun showLoginSettings() {
        context?.let { ctx ->
            AnalyticsUtils.logEventNameForKibana(
                ctx, "$TAG showLoginSettings", null
            )
        }
        mainViewModel?.showGlobalVaultLogoutSheet()
    }

    private fun openPrivacyPolicy(view: View) {
        ViewUtils.openPrivacyUrl(requireActivity())
    }

    /**
     * Called from the mandate sheet's proceed button. For the "INTENT" code it first attaches the
     * UPI analytics string as the user agent. A SavedCardOption is marked as not new. The option
     * is then handed to updatePaymentState. Nothing happens when the fragment has no context.
     */
    private fun onBankClick(
        bankCode: String,
        paymentOption: PaymentOption,
        view: View
    ) {
        context?.let { ctx ->
            if ("INTENT" == bankCode) {
                val userAgent = Utils.getUpiAnalyticsString(ctx)
                paymentOption.userAgent = userAgent
            }
            mainViewModel?.let { viewmodelState ->
                if (paymentOption is SavedCardOption) {
                    viewmodelState.isNewPaymentOption = false
                }
                viewmodelState.updatePaymentState(paymentOption)
            }
        }
    }

    /**
     * Only the view reference is dropped. The fragment and its sections list stay alive until
     * onDestroy.
     */
    override fun onDestroyView() {
        AnalyticsUtils.logLifecycleEvent(requireContext(), TAG, "onDestroyView")
        recyclerView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        context?.let { AnalyticsUtils.logLifecycleEvent(it, TAG, "onDestroy") }
        // Dropping the listener here stops an offer result that arrives after destruction from
        // reaching it.
        validateOfferListener = null
        super.onDestroy()
    }

    override fun onDetach() {
        AnalyticsUtils.logLifecycleEvent(requireContext(), TAG, "onDetach")
        super.onDetach()
    }

    /**
     * A null option is ignored. The pg value decides the offer category, and the bank code and
     * option go to the activity view model, which runs the fee and offer check whose refusal the
     * mainViewModel offerMessage observer shows.
     */
    override fun fetchCf(paymentOption: PaymentOption?) {
        if (null != paymentOption) {
            val pg = Utils.getValueFromPaymentOption("pg", paymentOption.otherParams as? HashMap<String, Any?>) as String?
            val bankCode = Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as? HashMap<String, Any?>) as String?
            val subvention = Utils.getCategoryForOffer(pg)
            mainViewModel?.fetchConvenienceFee(
                subvention,
                bankCode,
                paymentOption = paymentOption
            )
        }
    }
}
