/*
 * Shows a scrollable list of bank and payment options (net banking, UPI, EMI, BNPL and wallets)
 * and keeps it in step with two view models. onCreate reads the fragment arguments. onViewCreated
 * then builds the NetBankingAdapter, gets the activity-wide PaymentViewModel and a fragment-scoped
 * CheckoutViewModel, and registers observers. Each observer turns a LiveData value into adapter
 * calls that add, replace or remove typed AdapterViewSections. The local `sections` list remembers
 * added sections so they can be found again by type. Adapter callbacks come back through the
 * listener interfaces and drive selection, offers, the toolbar and the payment API, so the adapter
 * must exist before any observer or callback runs.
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
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.customViews.OfferDetailsSheet
import com.payu.ui.view.customViews.OtmBottomSheetBuilder
import com.payu.ui.view.fragments.olw.OlwLoaderFragment
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.OlwOptionFetchedCallback
import com.payu.ui.viewmodel.PaymentViewModel
import org.json.JSONObject

/**
 * Passes itself to the adapter and to the top-banks section as every listener they need, so row
 * clicks, offer actions and EMI choices all land in the overrides below.
 */
class NetBankingFragment : Fragment(), OnBankAdapterListener, OnOfferDetailsListener, OfferApplyListener,
    OnNetBankingAdapterListener {

    /**
     * Used as the tag of the OTM bottom sheet builder shown for pre-auth UPI payments.
     */
    private val logTag = javaClass.simpleName

    /**
     * Comes from the arguments and goes into the CheckoutViewModel config only when no offers list
     * was passed. addNewCard dereferences it with !!, so it must be non-null whenever that
     * callback fires.
     */
    private var allBanksList: ArrayList<PaymentOption>? = null
    /**
     * When non-empty, the CheckoutViewModel is built in offers mode and the standalone offer
     * section is never added (see updateOfferSection).
     */
    private var offersList: ArrayList<PaymentOption>? = null
    private var paymentType: PaymentType? = null
    private var paymentState : PaymentState? = null
    private var mainViewModel: PaymentViewModel? = null
    private var checkoutViewModel: CheckoutViewModel? = null
    /**
     * Added to the parsed payment amount when the currency-switch sub header is built. It is 0.0
     * when the argument is absent.
     */
    private var additionalCharge: Double = 0.0
    private var isSkuOffer: Boolean = false

    private var validateOfferListener : ValidateOfferResultListener? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Sections this fragment has added to the adapter, searched by type with find, which returns
     * the first match. Replacing a section means finding it here and removing it from the adapter
     * before adding the new one.
     */
    private val sections = ArrayList<AdapterViewSections>()
    /**
     * Assigned in onViewCreated before the view models are read or any observer is registered,
     * because every handler and adapter callback uses it.
     */
    private lateinit var netBankingAdapter: NetBankingAdapter
    /**
     * Gates addLoginSectionIfNeeded; when false, no login section is added from there on view
     * creation or when showLoginSection emits true.
     */
    private var showLoginView = false

    /**
     * Copies the launch arguments into fields. Without a bundle, every field keeps its default:
     * null lists and types, 0.0 charge and false flags.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            bundle.getParcelableArrayList<PaymentOption>("savedBanksList")
            allBanksList = bundle.getParcelableArrayList("allBanksList")
            offersList = bundle.getParcelableArrayList("offersList")
            // A safe cast, so a missing key or a value of another type leaves paymentType null.
            // That in turn skips the type-specific branches later.
            paymentType = bundle.get("paymentType") as? PaymentType
            paymentState = bundle.get("paymentState") as? PaymentState
            // getDouble returns 0.0 for a missing key, so a launch without a charge adds nothing
            // to the amount.
            additionalCharge = bundle.getDouble("additionalCharge")
            isSkuOffer = bundle.getBoolean("isSkuOffer")
            showLoginView = bundle.getBoolean("showLoginView")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_net_banking, container, false)
    }

    /**
     * The order matters. The adapter is created first, then the shared view model, because
     * addLoginSectionIfNeeded reads phone and timer from it. The CheckoutViewModel comes next, and
     * observers are registered only once both view models exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.nbRecyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireActivity())

        // A local copy of the field, used only to build the screen name below.
        val paymentType = this.paymentType
        netBankingAdapter = NetBankingAdapter(
            paymentState,
            this,
            this,
            this
        )
        recyclerView?.adapter = netBankingAdapter

        // ViewModelProvider(this) inside run uses the activity as owner, so this PaymentViewModel
        // is the same instance other screens of the activity see.
        mainViewModel = requireActivity().run {
            ViewModelProvider(this)[PaymentViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
        addLoginSectionIfNeeded()
        // The config takes one of two exclusive shapes. With offersList holding, say, two items,
        // it carries only offersList and isSkuOffer. Otherwise it carries paymentState,
        // paymentType and allBanksList, each only if non-null.
        val config = hashMapOf<String, Any>()
        if (offersList.isNullOrEmpty().not()){
            config["offersList"] = offersList!!
            config["isSkuOffer"] = isSkuOffer
        }else {
            paymentState?.let { config["paymentState"] = it }
            paymentType?.let { config["paymentType"] = it }
            allBanksList?.let { config["allBanksList"] = it }
        }
        var application = requireActivity().application

        // Scoped to this fragment. ViewModelProvider returns an existing instance for the same
        // owner, so the factory and its config take effect only when the instance is first
        // created.
        checkoutViewModel =  ViewModelProvider(this, CheckoutViewModelFactory(application, config)).get(
                CheckoutViewModel::class.java)

        // For paymentType NB this yields "L3 NB" or "L2 NB". A null type prints as "L2 null"
        // through the string template.
        if (checkoutViewModel?.isPassedTrue == true)
            mainViewModel?.screenName?.value = "L3 ${paymentType?.name}"
        else
            mainViewModel?.screenName?.value = "L2 ${paymentType?.name}"

        observeViewModels()
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so it stops with the view. Values already set
     * are delivered once that lifecycle starts, which makes the order below the order in which the
     * initial sections are added.
     */
    private fun observeViewModels() {
        checkoutViewModel?.resetBankSelection?.observe(viewLifecycleOwner) { updateResetBankSelection(it) }
        checkoutViewModel?.allBanksText?.observe(viewLifecycleOwner) { updateAllBanksText(it) }
        checkoutViewModel?.allBanksIcon?.observe(viewLifecycleOwner) { updateAllBanksIcon(it) }
        checkoutViewModel?.showUpiCollect?.observe(viewLifecycleOwner) { updateUpiCollectSection(it) }
        checkoutViewModel?.showTezOmni?.observe(viewLifecycleOwner) { updateTezOmniView(it) }
        checkoutViewModel?.showOfferViewInUpiCollect?.observe(viewLifecycleOwner) { updateOfferViewInUpi(it) }
        checkoutViewModel?.showSwitchCurrency?.observe(viewLifecycleOwner) { updateCurrencySection(it) }
        checkoutViewModel?.bankList?.observe(viewLifecycleOwner) { updateBankList(it) }
        checkoutViewModel?.offerList?.observe(viewLifecycleOwner) { updateOfferList(it) }
        checkoutViewModel?.skuOfferList?.observe(viewLifecycleOwner) { updateSkuOfferList(it) }
        checkoutViewModel?.hideSearchView?.observe(viewLifecycleOwner) { updateHideSearchView(it) }
        checkoutViewModel?.hideSearchSection?.observe(viewLifecycleOwner) { updateSearchSection(it) }
        checkoutViewModel?.summary?.observe(viewLifecycleOwner) { updateSummary(it) }
        checkoutViewModel?.showOtmMessage?.observe(viewLifecycleOwner) { updateOtmMessage(it) }
        // These four observe the activity-wide view model, so events sent by other screens of the
        // same activity also reach this list.
        mainViewModel?.showOfferSection?.observe(viewLifecycleOwner) { updateOfferSection(it) }
        mainViewModel?.offerSelected?.observe(viewLifecycleOwner) { updateSelectedOffer(it) }
        checkoutViewModel?.displayTopBanks?.observe(viewLifecycleOwner) { updateDisplayTopBanks(it) }
        checkoutViewModel?.changeOfferEvent?.observe(viewLifecycleOwner) { handleOfferChangeEvent(it) }
        checkoutViewModel?.validateOfferEvent?.observe(viewLifecycleOwner) { handleOfferValidation(it) }
        checkoutViewModel?.removeOffersEvent?.observe(viewLifecycleOwner) { updateRemoveOffers(it) }
        checkoutViewModel?.offerErrorEvent?.observe(viewLifecycleOwner) { showOfferSnackBar(it) }
        checkoutViewModel?.showProgress?.observe(viewLifecycleOwner) { updateProgressDialog(it) }
        checkoutViewModel?.progressEvent?.observe(viewLifecycleOwner) { handleProgressEvent(it) }
        mainViewModel?.emiOptionsUpdated?.observe(viewLifecycleOwner) { updateEmiOptions(it) }
        mainViewModel?.showTpvAccountView?.observe(viewLifecycleOwner) { updateTpvAccountView(it) }
        mainViewModel?.showLoginSection?.observe(viewLifecycleOwner) { updateLoginSection(it) }
        mainViewModel?.bankItemError?.observe(viewLifecycleOwner) { updateErrorOnBankItem(it) }
        checkoutViewModel?.chargesForOption?.observe(viewLifecycleOwner) { updateChargesForOption(it) }
        mainViewModel?.refreshSelectedOption?.observe(viewLifecycleOwner) { refreshPayment(it) }
        mainViewModel?.changeOfferEvent?.observe(viewLifecycleOwner) { handleChangeOfferEvent(it) }
        mainViewModel?.validateOfferEvent?.observe(viewLifecycleOwner) { handleValidateOfferEvent(it) }
        // Registered last, and it also applies the current timer value straight away rather than
        // only through the observer.
        observeLoginTimer()
    }

    /**
     * Applies the login timer both by observing and by reading the current value at once. When the
     * observer later receives the same value, updateLoginTimer finds the section created here and
     * updates it instead of adding a second one. An empty or null current value does nothing here.
     */
    private fun observeLoginTimer() {
        mainViewModel?.loginTimer?.observe(viewLifecycleOwner) { timer ->
            updateLoginTimer(timer)
        }
        mainViewModel?.loginTimer?.value?.let { timerString ->
            if (timerString.isNotEmpty()) {
                // The safe cast gives null when no login section has been recorded; the else
                // branch then creates one.
                val loginSection = sections.find { it is AdapterViewSections.LoginSection } as? AdapterViewSections.LoginSection
                val phone = mainViewModel?.getPhoneNumber()
                if (loginSection != null) {
                    loginSection.timerString = timerString
                    loginSection.phoneNumber = phone
                    // findIndexOfSection returns -1 when the adapter no longer holds the section,
                    // and the row update is then skipped.
                    val idx = netBankingAdapter.findIndexOfSection(loginSection)
                    if (idx != -1) {
                        netBankingAdapter.updateSection(idx, loginSection)
                        // The payload form of notifyItemChanged makes RecyclerView call the
                        // payload overload of onBindViewHolder for that row rather than a plain
                        // rebind.
                        netBankingAdapter.notifyItemChanged(idx, "NO_ANIM")
                    }
                } else {
                    val newSection = AdapterViewSections.LoginSection(
                        timerString = timerString,
                        phoneNumber = phone
                    )
                    sections.add(newSection)
                    netBankingAdapter.addSection(newSection)
                }
            }
        }
    }

    /**
     * Does nothing unless showLoginView was passed true. It first takes any recorded login section
     * out of the adapter, then adds a fresh one only if a phone number exists or the timer text is
     * non-empty. For example, with phone null and timer "", nothing is added.
     */
    private fun addLoginSectionIfNeeded() {
       if (!showLoginView) return
        sections.find { it is AdapterViewSections.LoginSection }?.let {
            netBankingAdapter.removeSections(it)
        }
        val phone = mainViewModel?.getPhoneNumber()
        val timerStr = mainViewModel?.loginTimer?.value
        val timerNonEmpty = !timerStr.isNullOrEmpty()
        // Either value alone is enough: a phone with no timer still gets a section, with
        // timerString null.
        if (phone != null || timerNonEmpty) {
            val loginSection = AdapterViewSections.LoginSection(
                timerString = timerStr,
                phoneNumber = phone
            )
            sections.add(loginSection)
            netBankingAdapter.addSection(loginSection)
        }
    }

    /**
     * Only true acts; false leaves the adapter's current selection untouched.
     */
    private fun updateResetBankSelection(reset: Boolean) {
        if (reset) {
            netBankingAdapter.setResetBankSelection()
        }
    }

    /**
     * Chooses among three paths. With banks and user account info present, the received list goes
     * to the adapter as is, with no top banks. With banks only, NB uses the top and other bank
     * lists from Utils in place of the received list, UPI uses the UPI intent list, and other
     * types keep the received list. A null or empty list runs the empty-list handling.
     */
    private fun updateBankList(bankList: ArrayList<PaymentOption>?) {
        var topBanksSection: AdapterViewSections.TopBanks? = null
        if (!bankList.isNullOrEmpty() && !InternalConfig.userAccountInfoList.isNullOrEmpty()) {
            netBankingAdapter.setBankListData(bankList)
        } else if (!bankList.isNullOrEmpty()) {
            // Only NB has top banks; for every other type this list is empty, so the empty check
            // below then depends on the filtered list alone.
            val topBankList = if (paymentType == PaymentType.NB) {
                Utils.getTopBankList()
            } else {
                ArrayList()
            }
            var banksFilteredList = bankList
            if (paymentType == PaymentType.NB) {
                banksFilteredList = Utils.getOtherBanksList()
                val type = paymentType
                // The top-banks section is built only when Utils returns at least one top bank and
                // the type is known. It is added after the list data further down.
                if (topBankList.isNotEmpty() && type != null) {
                    topBanksSection = AdapterViewSections.TopBanks(
                        type,
                        topBankList,
                        paymentState,
                        childFragmentManager,
                        this,
                        this
                    )
                }
            }
            if (paymentType == PaymentType.UPI) {
                banksFilteredList = Utils.getUpiIntentList()
            }
            // For UPI with collect or Tez omni enabled but no intent apps in the list, the collect
            // screen opens directly through addNewCard. The return skips the empty handling and
            // any top-banks section.
            if ((checkoutViewModel?.showUpiCollect?.value == true || checkoutViewModel?.showTezOmni?.value == true)
                && paymentType == PaymentType.UPI && banksFilteredList.isEmpty()
            ) {
                addNewCard()
                return
            }
            // Both lists empty counts as no banks. For example, an NB screen where Utils returns
            // no top and no other banks lands here even though the received bankList was
            // non-empty.
            if (topBankList.isEmpty() && banksFilteredList.isEmpty()) {
                checkoutViewModel?.handleEmptyList()
                checkoutViewModel?.let {
                    // Setting resetBankSelection true triggers updateResetBankSelection through
                    // its observer. Event(false) goes to handleOfferChangeEvent, which either
                    // hides the change-offer view or restores the user's chosen offer.
                    it.resetBankSelection.value = true
                    it.changeOfferEvent.value = Event(false)
                }
            } else {
                netBankingAdapter.setBankListData(banksFilteredList)
            }
            // Recorded in sections as well, so a later find by type can locate it.
            topBanksSection?.let {
                sections.add(it)
                netBankingAdapter.updateTopBanks(it)
            }
        } else {
            checkoutViewModel?.handleEmptyList()
            checkoutViewModel?.let {
                it.resetBankSelection.value = true
                it.changeOfferEvent.value = Event(false)
            }
        }
    }

    /**
     * A null text is ignored and the adapter keeps its last text.
     */
    private fun updateAllBanksText(text: String?) {
        text?.let{
            netBankingAdapter.setAllBanksText(it)
        }
    }

    /**
     * Forwards the icon even when null, so a null emission clears whatever the adapter is showing.
     */
    private fun updateAllBanksIcon(iconRes: Int?) {
        val icon = iconRes ?: null
        netBankingAdapter.setAllBanksIcon(icon)
    }

    /**
     * Acts only on true. It drops any recorded AddNewCard section from the adapter, then hands a
     * UPI collect section to the adapter through setUpiCollectView. That section is not recorded
     * in sections.
     */
    private fun updateUpiCollectSection(show: Boolean?) {
        if (show == true) {
            val sectionToRemove = sections.find { it is AdapterViewSections.AddNewCard }
            if (sectionToRemove != null) {
                netBankingAdapter.removeSections(sectionToRemove)
            }

            // Needs the view model's allBanksList to be non-null, since !! throws otherwise. If
            // checkoutViewModel is null, the title is null.
            val title = checkoutViewModel?.let { checkoutViewModel ->
                checkoutViewModel.allBanksList!!.let { bankList ->
                    val isUpiAvailable= Utils.isPaymentOptionAvailable(bankList, "UPI") || Utils.isPaymentOptionAvailable(bankList, "UPITPV")
                    val isTez = Utils.isPaymentOptionAvailable(bankList, "TEZOMNI")
                    // Title choice: UPI (or UPITPV) and TEZOMNI both available gives the "UPI ID
                    // or phone number" string, UPI alone gives the "UPI ID" string, and any other
                    // case, including Tez alone, gives the "phone number" string.
                    if (isUpiAvailable && isTez) {
                        checkoutViewModel.applicationContext.getString(R.string.payu_pay_by_upi_id_or_phone_number)
                    } else if (isUpiAvailable) {
                        checkoutViewModel.applicationContext.getString(R.string.payu_pay_by_upi_id)
                    } else {
                        checkoutViewModel.applicationContext.getString(R.string.payu_pay_by_phone_number)
                    }
                }
            }

            // The sub header is the same string resource whichever title was chosen above; it is
            // null if the fragment has no context.
            val newSubHeader = context?.getString(R.string.payu_or_phone_number)
            val upiCollectSection = AdapterViewSections.AddNewCard(
                title,
                newSubHeader,
                true,
                true,
                R.drawable.payu_add_icon,
                R.drawable.payu_upi,
                true,
                false,
                false
            )
            netBankingAdapter.setUpiCollectView(upiCollectSection)
        }
    }

    /**
     * Forwards the flag unchanged; the adapter decides how the Tez omni view reacts.
     */
    private fun updateTezOmniView(show: Boolean) {
        netBankingAdapter.setShowTezOmniView(show)
    }

    /**
     * Forwards whether the offer view appears inside the UPI collect section.
     */
    private fun updateOfferViewInUpi(show: Boolean) {
        netBankingAdapter.setShowOfferViewInUPICollect(show)
    }

    /**
     * On true, it rebuilds the currency-switch section with the amount plus additionalCharge. On
     * false or null, it only removes a recorded AddNewCard section from the adapter.
     */
    private fun updateCurrencySection(show: Boolean?) {
        if (show == true){
            // The plain let (not ?.let) runs even for null, and then keeps null. For example,
            // amount "100.50" with additionalCharge 2.0 gives 102.5. A missing or non-numeric
            // amount gives null, and formatAmount then receives null.
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull().let {
                if (it == null) it else it + additionalCharge
            }
            // A previous AddNewCard section is taken out of the adapter first, so the new currency
            // section does not sit beside the old one.
            sections.find { it is AdapterViewSections.AddNewCard }?.let {
                netBankingAdapter.removeSections(it)
            }
            val string = context?.getString(R.string.payu_choose_currency_to_pay)
            val subHeader = context?.getString(R.string.payu_equivalent_to_amount, Utils.formatAmount(amount?.toString()))
            val switchCurrencySection = AdapterViewSections.AddNewCard(
                string,
                subHeader,
                true,
                false,
                null,
                R.drawable.payu_all_currencies,
                true,
                true,
                false
            )
            sections.add(switchCurrencySection)
            netBankingAdapter.addSection(switchCurrencySection)
        }else{
            sections.find { it is AdapterViewSections.AddNewCard }?.let {
                netBankingAdapter.removeSections(it)
            }
        }
    }

    /**
     * A null list is ignored and the adapter keeps its previous offers.
     */
    private fun updateOfferList(data: ArrayList<PaymentOption>?) {
        data?.let {
            netBankingAdapter.setOfferListData(it)
        }
    }

    /**
     * Same as updateOfferList, but for the SKU offer data.
     */
    private fun updateSkuOfferList(data: ArrayList<PaymentOption>?) {
        data?.let {
            netBankingAdapter.setSkuOfferListData(it)
        }
    }

    /**
     * Forwards the flag for the search view inside the list.
     */
    private fun updateHideSearchView(hide: Boolean) {
        netBankingAdapter.setHideSearchView(hide)
    }

    /**
     * Always removes a recorded search section first, then adds a new one only when the emitted
     * value is false. For example, emitting true leaves no search section, and emitting false
     * twice still leaves a single section in the adapter.
     */
    private fun updateSearchSection(show: Boolean) {
        val sectionToRemove = sections.find { it is AdapterViewSections.SearchSection }
        if (sectionToRemove != null) {
            netBankingAdapter.removeSections(sectionToRemove)
        }
        if (!show) {
            val searchBankSection = AdapterViewSections.SearchSection()
            sections.add(searchBankSection)
            netBankingAdapter.addSection(searchBankSection)
        }
    }

    /**
     * Adapter callback passed straight to the shared view model.
     */
    override fun updateSelectedOfferForUserSelected() {
        mainViewModel?.updateSelectedOfferForUserSelected()
    }

    /**
     * Replaces the summary row with one for the new amount. A null or empty amount leaves any
     * existing summary as it is.
     */
    private fun updateSummary(amount: String?) {
        if (amount?.isNotEmpty() == true) {
            val sectionToRemove = sections.find { it is AdapterViewSections.Summary }
            if (sectionToRemove != null) {
                netBankingAdapter.removeSections(sectionToRemove)
            }

            val summarySection = AdapterViewSections.Summary(amount)
            sections.add(summarySection)
            netBankingAdapter.addSection(summarySection)
        }
    }

    /**
     * Adds a new OTM message section each time true arrives; false does nothing.
     */
    private fun updateOtmMessage(isPreAuthPayment: Boolean) {
        if (isPreAuthPayment) {
            val otmMessageSection = AdapterViewSections.OTMMessageView(
                getString(R.string.payu_setup_otm),
                getString(R.string.payu_setup_otm_message)
            )
            sections.add(otmMessageSection)
            netBankingAdapter.addSection(otmMessageSection)
        }
    }

    /**
     * Always removes a recorded offer section first. A new one is added only when show is true and
     * offersList is null or empty, so in offers mode the section stays hidden.
     */
    private fun updateOfferSection(show: Boolean?) {
        val sectionToRemove = sections.find { it is AdapterViewSections.Offer }
        if (sectionToRemove != null) {
            netBankingAdapter.removeSections(sectionToRemove)
        }
        if (show == true && offersList.isNullOrEmpty().not() == false) {
            val offerSection = AdapterViewSections.Offer()
            sections.add(offerSection)
            netBankingAdapter.addSection(offerSection)
        }
    }

    /**
     * For EMI, payment options are refreshed on every emission, true or false. For other types,
     * only true refreshes. If the selected offer exists and is not auto-applied, the adapter is
     * first cleared and marked as offer-updated.
     */
    private fun updateSelectedOffer(selectedOffer: Boolean) {
        when (paymentType) {
            PaymentType.EMI -> {
                paymentType?.let { checkoutViewModel?.updatePaymentOptions(it) }
            }
            else -> {
                paymentType?.let { paymentType ->
                    if (selectedOffer) {
                        if (InternalConfig.selectedOfferInfo != null && InternalConfig.selectedOfferInfo?.isAutoApply == false) {
                            netBankingAdapter.setClearBankAdapter()
                            netBankingAdapter.setOfferUpdated(true)
                        }
                        checkoutViewModel?.updatePaymentOptions(paymentType)
                    }
                }
            }
        }
    }


    /**
     * Adapter callback forwarded to the shared view model.
     */
    override fun showChangeOfferView(isChangeOfferView: Boolean, updateCta: Boolean) {
        mainViewModel?.showChangeOfferView(isChangeOfferView, updateCta)
    }

    /**
     * Adapter callback forwarded to the shared view model.
     */
    override fun updateOffer() {
        mainViewModel?.updateOffer()
    }

    /**
     * Signals the shared view model to hide its bottom sheet; whoever observes
     * hideBottomSheetEvent acts on it.
     */
    override fun hideBottomSheet() {
        mainViewModel?.hideBottomSheetEvent?.value = true
    }

    /**
     * Forwards whether the adapter shows the top-banks block.
     */
    private fun updateDisplayTopBanks(displayTopBanks: Boolean) {
        netBankingAdapter.setDisplayTopBanks(displayTopBanks)
    }

    /**
     * Takes the Boolean content of the event; null content does nothing. True shows the
     * change-offer view. False with no user-selected offer hides it. False while a user-selected
     * offer exists restores that offer and shows the change-offer view instead.
     */
    private fun handleOfferChangeEvent(event: Event<*>) {
        val offer = event.contentIfNotHandled as Boolean?
        if (offer != null) {
            if (offer || InternalConfig.userSelectedOfferInfo == null) {
                mainViewModel?.showChangeOfferView(offer)
            } else {
                mainViewModel?.updateSelectedOfferForUserSelected()
                mainViewModel?.showChangeOfferView(true)
            }
        }
    }

    /**
     * Acts only when the content is true and a payment option is already selected. It reports
     * success to the listener stored by validateOffer (skipped if none was stored), then opens the
     * offer details sheet for the shared view model's selected option.
     */
    private fun handleOfferValidation(event: Event<*>) {
        if (event.contentIfNotHandled == true && InternalConfig.isPaymentOptionSelected){
            validateOfferListener?.onValidateOfferResponse(true)
            val offerDetailsSheet = OfferDetailsSheet(requireContext())
            offerDetailsSheet.show(mainViewModel?.selectedPaymentOption)
        }
    }

    /**
     * Only true acts; it runs the same path as the removeOffers adapter callback.
     */
    private fun updateRemoveOffers(remove: Boolean) {
        if (remove) {
            removeOffers()
        }
    }

    /**
     * The pair holds the event first and an optional message second. With a selected offer, that
     * offer's failureReason is shown, or a generic "not applicable" string when the reason is
     * null. Without one, the second value is cast to String and shown only if non-null.
     */
    private fun showOfferSnackBar(event: Pair<Event<*>, *>) {
        if (event.first.contentIfNotHandled == true) {
            if (InternalConfig.selectedOfferInfo != null) {
                val selectedOfferInfo = InternalConfig.selectedOfferInfo
                val offerMsg = selectedOfferInfo?.failureReason ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this)
                ViewUtils.showSnackBar(offerMsg, R.drawable.verification, requireActivity(),  R.color.payu_color_FCE9E9)
            } else {
                val offerMsgString = event.second as String?
                offerMsgString?.let { ViewUtils.showSnackBar(it, R.drawable.verification, requireActivity(),  R.color.payu_color_FCE9E9) }
            }
        }
    }

    /**
     * Driven by a plain Boolean; false always hides the dialog.
     */
    private fun updateProgressDialog(showOrHide: Boolean) {
        if (showOrHide) {
            ViewUtils.showProgressDialog(context)
        } else {
            ViewUtils.hideProgressDialog()
        }
    }

    /**
     * Event-based twin of updateProgressDialog; any content other than true, including null, hides
     * the dialog.
     */
    private fun handleProgressEvent(event: Event<*>) {
        if (event.contentIfNotHandled == true) {
            ViewUtils.showProgressDialog(context)
        } else {
            ViewUtils.hideProgressDialog()
        }
    }

    /**
     * Runs only for true on an EMI screen. It walks bank, issuer and tenure options and flags
     * no-cost EMI and offer availability by bank code. When an issuer has tenures, each tenure's
     * code is checked; otherwise the issuer's own code is. For example, if issuer A has tenures
     * with codes X and Y and noCostEmi contains Y, then the bank, A and the Y tenure are marked
     * no-cost. Tenures never get the offer flag.
     */
    private fun updateEmiOptions(show: Boolean) {
        val paymentType = this.paymentType
        if (show && paymentType == PaymentType.EMI) {
            checkoutViewModel?.let { viewModel ->
                viewModel.allBanksList?.let { emiList ->
                    for (bankOption in emiList) {
                        bankOption.optionList?.forEach { issuerOption ->
                            if (!issuerOption.optionList.isNullOrEmpty()) {
                                issuerOption.optionList?.forEach { tenureOption ->
                                    val bankCode = (tenureOption.otherParams as HashMap<String, String>)["bankCode"]
                                    if (InternalConfig.noCostEmi?.contains(bankCode) == true) {
                                        (bankOption as EMIOption).isNoCostEmi = true
                                        (issuerOption as EMIOption).isNoCostEmi = true
                                        (tenureOption as EMIOption).isNoCostEmi = true
                                    }
                                    if (InternalConfig.offerBankListEmi?.contains(bankCode) == true) {
                                        (bankOption as EMIOption).isOfferAvailable = true
                                        (issuerOption as EMIOption).isOfferAvailable = true
                                    }
                                }
                            } else {
                                val bankCode = (issuerOption.otherParams as HashMap<String, String>)["bankCode"]
                                if (InternalConfig.noCostEmi?.contains(bankCode) == true) {
                                    (bankOption as EMIOption).isNoCostEmi = true
                                    (issuerOption as EMIOption).isNoCostEmi = true
                                }
                                if (InternalConfig.offerBankListEmi?.contains(bankCode) == true) {
                                    (bankOption as EMIOption).isOfferAvailable = true
                                    (issuerOption as EMIOption).isOfferAvailable = true
                                }
                            }
                        }
                    }
                    // Puts the same list, with its flags now set, back into the view model before
                    // asking it to refresh this payment type's options.
                    viewModel.allBanksList = emiList
                }
                viewModel.refreshPaymentOptions(paymentType)
            }
            // Rebinds every row, so the new flags show even on rows whose data objects were
            // changed in place.
            netBankingAdapter.notifyDataSetChanged()
        }
    }

    /**
     * On true, shows the TPV account list, or an empty list when the view model has none. The UPI
     * check is passed for both flags; false does nothing.
     */
    private fun updateTpvAccountView(show: Boolean) {
        if (show) {
            val accList = mainViewModel?.getTpvAccountList() ?: ArrayList()
            val accountInfoView = AdapterViewSections.TpvAccountView(accList)
            val isUpi = paymentType == PaymentType.UPI
            netBankingAdapter.setTpvAccountInfoView(accountInfoView, isUpi, isUpi)
        }
    }

    /**
     * On false, a recorded login section stays while the timer text is non-empty and only gets its
     * phone refreshed; otherwise it is removed from both the adapter and sections. Then the
     * selected option's error is set to "" and re-emitted through bankItemError, so
     * updateErrorOnBankItem pushes the cleared row to the adapter. On true, the section is rebuilt
     * through addLoginSectionIfNeeded.
     */
    private fun updateLoginSection(show: Boolean) {
        if (!show) {
            sections.find { it is AdapterViewSections.LoginSection }?.let {
                val timerString = mainViewModel?.loginTimer?.value
                if (!timerString.isNullOrEmpty()) {
                    val phone = mainViewModel?.getPhoneNumber()
                    val loginSection = it as? AdapterViewSections.LoginSection
                    loginSection?.phoneNumber = phone
                    val idx = netBankingAdapter.findIndexOfSection(it)
                    if (idx != -1) {
                        netBankingAdapter.updateSection(idx, it)
                        netBankingAdapter.notifyItemChanged(idx, "NO_ANIM")
                    }
                } else {
                    netBankingAdapter.removeSections(it)
                    sections.remove(it)
                }
            }
            mainViewModel?.let {
                val selectedOption = it.selectedPaymentOption
                selectedOption?.error = ""
                it.bankItemError.value = selectedOption
            }
        } else {
            addLoginSectionIfNeeded()
        }
    }

    /**
     * A null option is ignored; otherwise the adapter is told which row carries an error.
     */
    private fun updateErrorOnBankItem(paymentOption: PaymentOption?) {
        paymentOption?.let { netBankingAdapter.setErrorOnBankListItem(it) }
    }

    /**
     * Works out the toolbar total as amount minus the selected offer's instant discount; for
     * example, "500" with a 50.0 discount gives 450.0. Fee combinations win when present and the
     * merchant did not pass the charge. Otherwise the option's own charge and GST are used, but
     * only if both are non-null and non-zero; if neither holds, the toolbar is left alone.
     */
    private fun updateChargesForOption(option: PaymentOption?) {
        if (option != null) {
            val paymentParams = SdkUiInitializer.apiLayer?.payUPaymentParams
            val totalAmount = paymentParams?.amount?.let {
                it.toDouble() - (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
            }
            val isAdditionalChargePassedByMerchant = Utils.isAdditionalChargePassedByMerchant()
            if(option.feeCombinations != null && !isAdditionalChargePassedByMerchant) {
                val cfObj = CFManager.getCFandTaxAmountFromFeeComb(option.feeCombinations)

                mainViewModel?.let {
                    it.updateToolbar(totalAmount, cf = cfObj?.first, gst = cfObj?.second, instantDiscountForSelectedOption = InternalConfig.selectedOfferInfo != null)
                }
            }
            else if (option.additionalCharge != null && option.additionalCharge != 0.0
                && option.gstValue != null && option.gstValue != 0.0) {
                mainViewModel?.let {
                    it.updateToolbar(
                        totalAmount, option.additionalCharge, option.gstValue,
                        option.gstPercentageValue, instantDiscountForSelectedOption = InternalConfig.selectedOfferInfo != null)
                }
            }
        }
    }

    /**
     * Refreshes offers only when true arrives and the shared view model has a selected option,
     * passing null as the argument.
     */
    private fun refreshPayment(update: Boolean) {
        if (update) {
            mainViewModel?.selectedPaymentOption?.let { checkoutViewModel?.refreshOffers(null) }
        }
    }

    /**
     * Events on the shared view model reuse the handler for the checkout view model's own
     * change-offer events.
     */
    private fun handleChangeOfferEvent(event: Event<*>) {
        handleOfferChangeEvent(event)
    }

    /**
     * Events on the shared view model reuse the handler for the checkout view model's own
     * validate-offer events.
     */
    private fun handleValidateOfferEvent(event: Event<*>) {
        handleOfferValidation(event)
    }

    /**
     * Updates a recorded login section with the new timer and current phone, even when the timer
     * is null. With no section yet, one is created only if the timer is non-empty or a phone
     * exists.
     */
    private fun updateLoginTimer(timer: String?) {
        val loginSection = sections.find { it is AdapterViewSections.LoginSection }
        val phone = mainViewModel?.getPhoneNumber()
        if (loginSection != null) {
            val ls = loginSection as? AdapterViewSections.LoginSection
            ls?.timerString = timer
            ls?.phoneNumber = phone
            val idx = netBankingAdapter.findIndexOfSection(loginSection)
            if (idx != -1) {
                netBankingAdapter.updateSection(idx, loginSection)
                netBankingAdapter.notifyItemChanged(idx, "NO_ANIM")
            }
        } else {
            if (timer.isNullOrEmpty().not() || phone != null) {
                val newLoginSection = AdapterViewSections.LoginSection(timerString = timer, phoneNumber = phone)
                sections.add(newLoginSection)
                netBankingAdapter.addSection(newLoginSection)
            }
        }
    }

    /**
     * Handles only options that have a sub list and are EMIOption; others are ignored. A
     * bank-level option may first go back and pop the payment stack, which happens only when the
     * shared view model exists. It then pushes a payment model with a toolbar built from the
     * option's charge. Any other level opens its sub list as the next EMI screen.
     */
    override fun emiSelected(paymentOption: PaymentOption, popStack: Boolean) {
        if (paymentOption.optionList != null) {
            (paymentOption as? EMIOption)?.let { emiOption ->
                if (emiOption.isBankOption) {
                    val activity = requireActivity()
                    if (popStack) {
                        mainViewModel?.let {
                            it.navigateBack.value = true
                            OfferFilterManager.getPaymentStack().pop()
                        }
                    }
                    SdkUiInitializer.apiLayer?.let { apiLayer ->
                        val paymentFlowState = PaymentFlowState()
                        paymentFlowState.paymentState = paymentState
                        val paymentModel = Utils.getPaymentModel(paymentOption, paymentFlowState)
                        apiLayer.updatePaymentState(
                            paymentModel,
                            ViewUtils.getToolbar(activity.applicationContext, paymentOption.additionalCharge)
                        )
                    }
                } else {
                    mainViewModel?.openOptionList(paymentOption.optionList!!, PaymentType.EMI)
                }
            }
        }
    }

    /**
     * Sets the top-bank or regular-bank flag, which itemUnSelected checks together. The toolbar
     * then uses CF data for the bank code when it exists, live pricing is on for the option's mode
     * and the merchant did not pass the charge. Otherwise it uses the option's own charge, GST and
     * GST percentage, each defaulting to 0.0. The type-specific step follows.
     */
    override fun itemSelected(paymentOption: PaymentOption, showSku: Boolean, isTopBank: Boolean) {
        if (isTopBank) {
            checkoutViewModel?.isTopBankSelected = true
        } else {
            checkoutViewModel?.isBankSelected = true
        }
        val bankCode = (paymentOption.otherParams as? HashMap<String, Any>)?.let { Utils.getBankCodeFromMap(it) }
        // A missing bank code is looked up as "", so an option without otherParams still goes
        // through the CF check.
        val cfAndTax = CFManager.getCFandTaxAmount(bankCode ?: "")
        val isAdditionalChargePassedByMerchant = Utils.isAdditionalChargePassedByMerchant()
        if (cfAndTax != null && Utils.isPricingLiveModeEnabled(CFManager.getPaymentModeNameForCF(paymentOption))
            && !isAdditionalChargePassedByMerchant) {
            mainViewModel?.let {
                val totalAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.let { amount ->
                    amount.toDouble() - (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
                }
                it.updateToolbar(
                    totalAmount,
                    isEnachPayment = Utils.isEnachPayment(paymentOption.paymentType),
                    cf = cfAndTax.first,
                    gst = cfAndTax.second,
                    instantDiscountForSelectedOption = true
                )
            }
        } else {
            mainViewModel?.let {
                val totalAmount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.let { amount ->
                    amount.toDouble() - (InternalConfig.selectedOfferInfo?.totalInstantDiscount ?: 0.0)
                }
                it.updateToolbar(
                    totalAmount,
                    paymentOption.additionalCharge ?: 0.0,
                    paymentOption.gstValue ?: 0.0,
                    paymentOption.gstPercentageValue ?: 0.0,
                    Utils.isEnachPayment(paymentOption.paymentType),
                    instantDiscountForSelectedOption = true
                )
            }
        }
        // toString turns a missing value into the text "null", which matches none of the codes
        // compared below.
        val bankCodeValue = Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as? HashMap<String, Any>).toString()
        when (paymentOption.paymentType) {
            // Only pre-auth UPI transactions do more here: the OTM sheet is shown, and payment
            // starts only when its proceed button is tapped. Other UPI selections stop after the
            // toolbar update.
            PaymentType.UPI -> {
                // pre-auth transactions show the OTM details sheet before paying
                if (SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams?.isPreAuthTxn == true) {
                    val otmBottomSheet = OtmBottomSheetBuilder(childFragmentManager, logTag)
                    otmBottomSheet.privacyClickListener = View.OnClickListener {
                        ViewUtils.openPrivacyUrl(requireActivity())
                    }
                    otmBottomSheet.proceedClickListener = View.OnClickListener {
                        context?.let { ctx ->
                            if (bankCodeValue == "INTENT") {
                                paymentOption.userAgent = Utils.getUpiAnalyticsString(ctx)
                            }
                            mainViewModel?.let { viewModel ->
                                if (paymentOption is SavedCardOption) {
                                    viewModel.isNewCardFlow = false
                                }
                                viewModel.makePayment(paymentOption)
                            }
                        }
                    }
                    val bottomSheet = RoundedCornerBottomSheet.newInstance(R.layout.upi_otm_details_bottom_sheet)
                    bottomSheet.setListener(otmBottomSheet)
                    bottomSheet.show(otmBottomSheet.fragmentManager, otmBottomSheet.sheetTag)
                }
            }
            PaymentType.BNPL -> {
                // Only these two bank codes open the SKU sheet; other BNPL options stop after the
                // toolbar update.
                if (bankCodeValue == "TWID" || bankCodeValue == "OLAM") {
                    mainViewModel?.showSkuBottomSheet(showSku)
                }
            }
            PaymentType.WALLET -> {
                // Selected first, because the balance fetch below reads
                // viewModel.selectedPaymentOption.
                mainViewModel?.selectPaymentOption(paymentOption, true)
                // The user counts as logged in when the first element of the stored token pair is
                // non-empty; otherwise the login flow starts.
                val storedToken = Utils.getGlobalVaultStoredUserToken(requireContext()).first as CharSequence?
                val isUserLoggedIn = !storedToken.isNullOrEmpty()
                if (isUserLoggedIn) {
                    mainViewModel?.let { viewModel ->
                        val context = requireContext()
                        // The loader sheet is shown before the balance fetch. The fetch runs only
                        // when both a phone number and the API layer exist, and its callback
                        // receives the shared view model and context.
                        viewModel.bottomSheetFragment.value = OlwLoaderFragment()
                        val phoneNumber = viewModel.getPhoneNumber()
                        val apiLayer = SdkUiInitializer.apiLayer
                        if (phoneNumber != null && apiLayer != null) {
                            val selectedOption = viewModel.selectedPaymentOption
                            val otherParams = selectedOption?.otherParams as? HashMap<String, Any> ?: HashMap()
                            apiLayer.fetchBalanceForOlw(
                                selectedOption as? OlwPaymentOption,
                                phoneNumber,
                                Utils.getBankCodeFromMap(otherParams),
                                OlwOptionFetchedCallback(viewModel, context)
                            )
                        }
                    }
                } else {
                    mainViewModel?.startOlwLogin()
                }
                // Logged in both branches, recording the wallet name and whether the user was
                // already logged in.
                val eventData = JSONObject()
                eventData.put("wallet_name", paymentOption.bankName)
                eventData.put("isUserAlreadyLoggedIn", isUserLoggedIn)
                AnalyticsUtils.logKibanaInfoEvent(requireContext(), "olw_item_click", eventData)
            }
            else -> {}
        }
    }

    /**
     * Clears only the flag for the kind of row that was unselected. The selection and toolbar are
     * reset only when neither flag is left set. For example, with a top bank and a regular bank
     * both flagged, unselecting the top bank resets nothing.
     */
    override fun itemUnSelected(isTopBank: Boolean) {
        if (isTopBank) {
            checkoutViewModel?.isTopBankSelected = false
        } else {
            checkoutViewModel?.isBankSelected = false
        }
        val viewModel = checkoutViewModel
        if (viewModel != null && !viewModel.isTopBankSelected && !viewModel.isBankSelected) {
            viewModel.selectedPaymentOption = null
            mainViewModel?.selectPaymentOption(null, true)
            mainViewModel?.resetToolbar(
                Utils.isEnachPayment(paymentType),
                InternalConfig.selectedOfferInfo?.totalInstantDiscount != null
            )
        }
    }

    /**
     * Acts only for an auto-applied offer when no payment option is selected. A user-selected
     * offer is restored and the change view shown; otherwise the change view is hidden and payment
     * options are reloaded for the current type.
     */
    override fun removeOffer() {
        if (InternalConfig.selectedOfferInfo?.isAutoApply == true && !InternalConfig.isPaymentOptionSelected) {
            if (InternalConfig.userSelectedOfferInfo != null) {
                mainViewModel?.updateSelectedOfferForUserSelected()
                mainViewModel?.showChangeOfferView(true)
            } else {
                mainViewModel?.showChangeOfferView(false)
                val type = paymentType
                if (type != null) {
                    checkoutViewModel?.updatePaymentOptions(type)
                }
            }
        }
    }

    /**
     * Stores the listener that handleOfferValidation later notifies, and selects the option in
     * both view models. The result arrives afterwards through validateOfferEvent.
     */
    override fun validateOffer(paymentOption: PaymentOption, validateOfferResultListener: ValidateOfferResultListener) {
        validateOfferListener = validateOfferResultListener
        checkoutViewModel?.selectedPaymentOption = paymentOption
        mainViewModel?.selectPaymentOption(paymentOption, true)
    }

    /**
     * The event carries the negation; for example, isOfferRemoved true sends Event(false) to
     * handleOfferChangeEvent, after the bank selection is reset.
     */
    override fun removeOffer(isOfferRemoved: Boolean) {
        checkoutViewModel?.let {
            it.resetBankSelection.value = true
            it.changeOfferEvent.value = Event(!isOfferRemoved)
        }
    }

    /**
     * requireActivity throws if the fragment is not attached, so callers get an exception rather
     * than false in that state.
     */
    override fun isActivityAlive(): Boolean {
        return !requireActivity().isFinishing && !requireActivity().isDestroyed
    }

    override fun showSnackBar(message: String?, icon: Int?, backgroundColor: Int?) {
        ViewUtils.showSnackBar(message, icon, requireActivity(), backgroundColor)
    }

    /**
     * Returns whichever view holds focus in the host activity, or null when none does.
     */
    override fun getCurrentFocus(): View? {
        return requireActivity().currentFocus
    }

    /**
     * Looks up the search field across the whole activity. The callback runs only when that field
     * existed and actually had focus.
     */
    override fun clearFocus(onFocusCleared: (() -> Unit)?) {
        val searchText = requireActivity().findViewById<EditText>(R.id.search_src_text)
        if (searchText != null && searchText.hasFocus()) {
            searchText.clearFocus()
            onFocusCleared?.invoke()
        }
    }

    /**
     * Adapter callback forwarded to the shared view model.
     */
    override fun showSkuBottomSheet(showSku: Boolean) {
        mainViewModel?.showSkuBottomSheet(showSku)
    }

    /**
     * Marks the adapter as offer-updated and drops the user's chosen offer. It then hides the
     * change-offer view without a CTA update and reloads offers, in that order.
     */
    override fun removeOffers() {
        netBankingAdapter.setOfferUpdated(true)
        InternalConfig.userSelectedOfferInfo = null
        mainViewModel?.showChangeOfferView(false, false)
        checkoutViewModel?.refreshOffers(true)
    }

    /**
     * Needs allBanksList non-null, since !! throws otherwise. The flow state follows availability:
     * TEZOMNI and UPI give VpaAndMobileEligibility, UPI alone gives VPAEligibility, and anything
     * else gives MobileEligibility. The payment model is handed to a WalletFragment through its
     * arguments. When no UPI collect option is found, a snackbar is shown instead.
     */
    override fun addNewCard() {
        val paymentOption = Utils.getUpiCollectPaymentOption(allBanksList!!)
        if (paymentOption is UPIOption){
            val paymentFlowState = PaymentFlowState()
            allBanksList?.let {
                val shouldShowTez = Utils.isPaymentOptionAvailable(it, "TEZOMNI")
                val shouldShowUPI = Utils.isPaymentOptionAvailable(it, "UPI")
                if (shouldShowTez && shouldShowUPI) {
                    paymentFlowState.paymentState = PaymentState.VpaAndMobileEligibility
                } else if (shouldShowUPI) {
                    paymentFlowState.paymentState = PaymentState.VPAEligibility
                } else
                    paymentFlowState.paymentState = PaymentState.MobileEligibility
                val paymentModel = Utils.getPaymentModel(paymentOption, paymentFlowState)
                val walletFragment = WalletFragment()
                val bundle = Bundle()
                bundle.putParcelable("paymentModel", paymentModel)
                walletFragment.arguments = bundle
                mainViewModel?.showFragment(walletFragment, "WalletFragment", PaymentType.UPI)
            }
            // Logged after the wallet screen is requested, as a UPI L2 click labelled "Other".
            AnalyticsUtils.logL2ClickEvents(
                requireContext(), PaymentType.UPI, "Other")
        }else{
            val msg = context?.getString(R.string.payu_please_try_another_payment)
            ViewUtils.showSnackBar(msg, R.drawable.payu_upi, requireActivity())
        }
    }

    /**
     * Forwarded to the shared view model.
     */
    override fun showLoginSettings() {
        mainViewModel?.showLoginSettings()

    }


    /**
     * Drops the RecyclerView reference when the view goes, since the fragment instance can outlive
     * its view.
     */
    override fun onDestroyView() {
        recyclerView = null
        super.onDestroyView()
    }

    /**
     * Clears the stored validation listener so no result is delivered to it after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        validateOfferListener = null
        super.onDestroy()
    }

    /**
     * Reads pg and bankCode from the option's otherParams, derives the offer category from pg, and
     * asks the shared view model for the convenience fee. A null option does nothing.
     */
    override fun fetchCf(paymentOption: PaymentOption?) {
        if (paymentOption != null) {
            val pg = Utils.getValueFromPaymentOption("pg", paymentOption.otherParams as? HashMap<String, Any>) as String?
            val bankCode = Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as? HashMap<String, Any>) as String?
            val category = Utils.getCategoryForOffer(pg)
            mainViewModel?.fetchConvenienceFee(category, bankCode, paymentOption = paymentOption)
        }
    }

}
