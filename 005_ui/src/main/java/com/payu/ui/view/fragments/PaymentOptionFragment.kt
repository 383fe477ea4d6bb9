/*
 * Renders the first checkout screen of payment options and keeps it in step with a
 * PaymentViewModel shared with the host activity. onViewCreated binds the views, gets the
 * activity-scoped view model and then registers the LiveData observers, and from then on the view
 * model's emissions drive the private render methods: quick, other and recommended options, the
 * offer banner, the timer, the summaries and the bottom sheets. The fragment is also the listener
 * for the adapters and sheets it creates, and it passes clicks, offer validation and amount
 * changes back to the view model. Offer state is read from and written to InternalConfig.
 * Validation requests store a result listener, which is answered later when the view model posts
 * its offer events.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.HorizontalTilesAdapter
import com.payu.ui.model.adapters.OtherPaymentOptionsAdapter
import com.payu.ui.model.adapters.QuickOptionsAdapter
import com.payu.ui.model.adapters.RecommendedOptionAdapter
import com.payu.ui.model.listeners.BottomSheetValidateApiListener
import com.payu.ui.model.listeners.BottomSheetValidateResultListener
import com.payu.ui.model.listeners.OfferApplyListener
import com.payu.ui.model.listeners.OnOtherPaymentOptionsAdapterListener
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.managers.ClwBottomSheetHandler
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.customViews.CustomBottomSheet
import com.payu.ui.view.customViews.CustomBottomSheetBuilder
import com.payu.ui.view.customViews.OfferDetailsSheet
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.QuickPayFetchListener

/**
 * PaymentOptionFragment
 *  - Displays the checkout payment options
 */

class PaymentOptionFragment : Fragment(), View.OnClickListener, BottomSheetValidateApiListener,
    QuickOptionsAdapter.OnQuickOptionAdapterListener, OfferApplyListener,
    OnOtherPaymentOptionsAdapterListener {

    /**
     * Used as the tag for the consent bottom sheet builder.
     */
    private val TAG: String = "PaymentOptionFragment"
    /**
     * Set in onViewCreated from the activity's ViewModelProvider, so other fragments of the same
     * activity get the same instance. It stays null before that call.
     */
    var viewModel: PaymentViewModel? = null
    private var quickOptionLayout: ConstraintLayout? = null
    private var savedOptionsLayout: ConstraintLayout? = null
    private var otherOptionsLayout: ConstraintLayout? = null
    private var googleVaultInfo: ImageView? = null
    private var globalVaultSettingsIv: ImageView? = null
    private var unlockSavedOptionsLayout: ConstraintLayout? = null
    private var quickOptionsRecycler: RecyclerView? = null
    private var otherOptionsRecycler: RecyclerView? = null
    private var quickOptionsView: ConstraintLayout? = null
    private var viewAllTv: TextView? = null
    private var siSummaryTitle: TextView? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var offerDiscount: TextView? = null
    private var removeOffer: TextView? = null
    private var changeOfferLayout: ConstraintLayout? = null
    /**
     * Posted by screenLoadTime and sent with the screen-loaded analytics event when other payment
     * modes arrive. It is still null if that event fires first.
     */
    private var loadingTime: Long? = null
    private var savedOptionTitleLayout: RelativeLayout? = null
    private var unlockSavedOptionsResultTv: TextView? = null
    private var leftRecommendedRecycler: RecyclerView? = null
    private var timerTextView: TextView? = null
    private var phoneNumberLayout: TextView? = null
    private var recommendedTextLayout: ConstraintLayout? = null
    /**
     * Holds the latest paymentModesLiveData list, which onOfferStatusChanged filters into quick
     * options. It is set to null in onDestroyView and refilled when the observer receives a value
     * again.
     */
    var paymentModesData: ArrayList<PaymentMode>? = ArrayList()
    /**
     * Holds the other payment modes last shown, as the same PaymentMode objects;
     * updateOfferValidity writes isOfferValid onto them.
     */
    private var otherPaymentOptionList = ArrayList<PaymentMode>()
    private var phonesetting: ConstraintLayout? = null
    /**
     * Counts the recommended tiles without the unlock tile. It is set by showRecommendedOptions
     * and reported by the analytics calls in setPaymentModes.
     */
    private var recommendedOptionCount: Int = 0
    /**
     * Written at the end of setPaymentModes, so the analytics sent earlier in that same call carry
     * the value from the previous call.
     */
    private var savedCardoptionCount: Int = 0
    private var isGvUser: Boolean = false
    /**
     * Set to true when isSiTxn emits true. No path in this class sets it back to false.
     */
    private var isGvOptionHidden: Boolean = false
    /**
     * True while the quick options list is expanded. setPaymentModes reuses it, so a new list
     * keeps the current expanded or collapsed state.
     */
    private var viewAllStatus: Boolean = false
    /**
     * Kept from the last validate call, so the offer events observed later can report the result
     * to that caller. Both listeners are cleared in onDestroyView.
     */
    private var validateOfferListener: ValidateOfferResultListener? = null
    private var validateBottomSheetListener: BottomSheetValidateResultListener? = null
    private var quickOptionList: ArrayList<PaymentMode> = ArrayList()
    /**
     * Reused across updates through setQuickOptionList. setPaymentModes drops it when a
     * user-selected offer exists, so a fresh adapter gets built.
     */
    private var quickOptionsAdapter: QuickOptionsAdapter? = null
    private var imageView: ImageView? = null
    private var tpvInfo: TextView? = null
    private var tpvSummaryLL: ConstraintLayout? = null
    private var siSummaryLayout: ConstraintLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Passes attachToRoot as false because the fragment machinery attaches the returned view
        // to the container itself.
        return inflater.inflate(R.layout.checkout_payment_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cardOptionsScrollView = view.findViewById<ScrollView>(R.id.svCheckoutOptions)
        val llQuickOptionBefore = view.findViewById<ConstraintLayout>(R.id.ll_quick_options)
        quickOptionLayout = view.findViewById(R.id.rlQuickOptionLayout)
        savedOptionsLayout = view.findViewById(R.id.llSavedOptionsGlobalVaultResult)
        otherOptionsLayout = view.findViewById(R.id.ll_other_options)
        unlockSavedOptionsLayout = view.findViewById(R.id.clUnlockSavedOptions)
        quickOptionsRecycler = view.findViewById(R.id.rv_quick_options)
        // Starts horizontal, but showQuickOptions installs a vertical layout manager every time it
        // renders.
        quickOptionsRecycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        otherOptionsRecycler = view.findViewById(R.id.rv_other_options)
        otherOptionsRecycler?.layoutManager = LinearLayoutManager(context)
        googleVaultInfo = view.findViewById(R.id.tvGvUnlockSavedOptionsResultInfo)
        googleVaultInfo?.setOnClickListener(this)
        globalVaultSettingsIv = view.findViewById(R.id.ivGvSettings)
        globalVaultSettingsIv?.setOnClickListener(this)
        savedOptionTitleLayout = view.findViewById(R.id.rlGlobalVaultTitle)
        unlockSavedOptionsResultTv = view.findViewById(R.id.tvUnlockSavedOptionsResult)
        quickOptionsView = view.findViewById(R.id.rlCheckoutOptions)
        viewAllTv = view.findViewById(R.id.tvViewAll)
        viewAllTv?.setOnClickListener(this)
        // Stays hidden until setOtherPaymentModes receives a non-null list.
        quickOptionsView?.visibility = View.GONE
        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        offerTitle = view.findViewById(R.id.tvOfferTitle)
        offerDetails = view.findViewById(R.id.tvOfferDetails)
        offerDiscount = view.findViewById(R.id.tvOfferDisc)
        removeOffer = view.findViewById(R.id.tvRemoveOfferButton)
        changeOfferLayout = view.findViewById(R.id.changeOfferOption)
        removeOffer?.setOnClickListener(this)
        leftRecommendedRecycler = view.findViewById(R.id.rvrecommendedoptions)
        timerTextView = view.findViewById(R.id.tvTimer)
        phoneNumberLayout = view.findViewById(R.id.tvGlobalVaultPhoneNumber)
        phoneNumberLayout?.setOnClickListener(this)
        recommendedTextLayout = view.findViewById(R.id.inrecommendedoption)
        recommendedTextLayout?.setOnClickListener(this)
        offerDetails?.setOnClickListener(this)
        leftRecommendedRecycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        phonesetting = view.findViewById(R.id.phonesettinglayout)
        imageView = view.findViewById(R.id.ivManageOption)
        tpvInfo = view.findViewById(R.id.tvTpvInfo)
        tpvSummaryLL = view.findViewById(R.id.tpv_summary_layout)
        siSummaryLayout = view.findViewById(R.id.siSummary)
        imageView?.setOnClickListener { openManageCards(it) }
        activity?.let {
            // Scoping the view model to the activity shares its state with the rest of the
            // checkout flow. Without an activity, the fragment cannot get that view model and
            // throws.
            viewModel = ViewModelProvider(it)[PaymentViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
        viewModel?.screenName?.value = "L1 Checkout Screen"
        // Called only after every view field is bound, because the observer callbacks write to
        // those fields.
        observeViewModel()
    }

    override fun onClick(view: View?) {
        // Handles the views registered with this listener in onViewCreated; any other id falls
        // through with no effect.
        when (view?.id) {
            R.id.tvViewAll -> {
                if (activity != null && !requireActivity().isDestroyed && !requireActivity().isFinishing) {
                    // The link's current text sets the new state: it reads View All while
                    // collapsed, so a click expands, and any other text collapses. For example,
                    // with 5 quick options, clicking View All shows all 5 and relabels the link
                    // View Less.
                    viewAllStatus = viewAllTv?.text.toString() == context?.getString(R.string.payu_view_all)
                    viewModel?.quickOptions?.value?.let { setQuickOptions(it, viewAllStatus) }
                    AnalyticsUtils.logCheckoutL1CTAClickEvent(
                        requireActivity().applicationContext,
                        "View All",
                        "Quick Options"
                    )
                }
                // Runs on every View All click, even when the activity check above fails and the
                // list is not redrawn.
                viewModel?.showChangeOfferView(false)
            }
            R.id.tvRemoveOfferButton -> {
                // Clear the user selected offer
                InternalConfig.userSelectedOfferInfo = null
                viewModel?.showChangeOfferView(false)
                // After the global offer is cleared, the transaction discount is removed before
                // the offers for the same option are requested again.
                viewModel?.removetxndiscountLD()
                // Fetch the offer details again for the selected payment option
                viewModel?.let { paymentViewModel ->
                    paymentViewModel.selectedPaymentOption?.let {
                        // Both pg and bankCode are read from the option's otherParams, and pg goes
                        // through Utils.getCategoryForOffer before the lookup.
                        val pg = Utils.getValueFromPaymentOption("pg", it.otherParams as HashMap<String, Any?>)
                        val bankCode = Utils.getValueFromPaymentOption("bankCode", it.otherParams as HashMap<String, Any?>)
                        val offerPg: String? = Utils.getCategoryForOffer(pg as String?)
                        // The card token is passed only when the selected option is a
                        // SavedCardOption; for every other option it is null.
                        paymentViewModel.getSpecifcOfferDetails(
                            offerPg,
                            bankCode as String?,
                            (paymentViewModel.selectedPaymentOption as? SavedCardOption)?.cardToken,
                            it,
                            true
                        )
                    }
                }
            }
            R.id.tvGvUnlockSavedOptionsResultInfo -> {
                // The event carries only a layout id, with no extra data.
                viewModel?.showBottomSheetEvent?.value = Pair(R.layout.global_vault_info_bottomsheet, null)
            }
            R.id.tvGlobalVaultPhoneNumber, R.id.ivGvSettings -> {
                // The phone number text and the settings icon both trigger the same logout call.
                viewModel?.logoutFromGlobalVault()
            }

            R.id.tvOfferDetails -> {
                viewModel?.offerView(true)
            }
        }
    }

    /**
     * Validates the offer for the given payment option from the bottom sheet.
     */

    override fun validate(option: PaymentOption?, bsResultListener: BottomSheetValidateResultListener) {
        // The listener is stored before the request, so onOfferValidated can answer it when
        // offerValidatedEvent fires. With a null option, the listener is still stored but no
        // request is made.
        validateBottomSheetListener = bsResultListener
        option?.let {
            val pg = Utils.getValueFromPaymentOption("pg", option.otherParams as HashMap<String, Any?>)
            val bankCode = Utils.getValueFromPaymentOption("bankCode", option.otherParams as HashMap<String, Any?>)
            val offerPg: String? = Utils.getCategoryForOffer(pg as String?)
            // Unlike the other overload, this one does not pass the option itself to the view
            // model.
            viewModel?.getSpecifcOfferDetails(offerPg, bankCode as String?)
        }
    }

    /**
     * Validates the offer for the given payment option.
     */

    override fun validate(paymentOption: PaymentOption, onValidateOfferResultListener: ValidateOfferResultListener) {
        // Stored for later: onOfferValidated reports true through it, and showOfferNotApplicable
        // reports false.
        validateOfferListener = onValidateOfferResultListener
        // The as? cast turns otherParams that are not a HashMap into null instead of throwing.
        val pg = Utils.getValueFromPaymentOption("pg", paymentOption.otherParams as? HashMap<String, Any?>)
        val bankCode = Utils.getValueFromPaymentOption("bankCode", paymentOption.otherParams as? HashMap<String, Any?>)
        val offerPg: String? = Utils.getCategoryForOffer(pg as String?)
        viewModel?.getSpecifcOfferDetails(offerPg, bankCode as String?, option = paymentOption)
    }

    /**
     * Shows the change offer view.
     */
    override fun showOfferView(isNonUPI: Boolean) {
        viewModel?.showChangeOfferView(isNonUPI)
    }

    override fun onItemClick(paymentMode: PaymentMode) {
        viewModel?.onOptionSelected(paymentMode)
    }

    /**
     * Updates the header amount for the given payment option, or resets it when there is none.
     */
    override fun updateHeaderAmount(option: PaymentOption?) {
        // With an option, the header is recomputed from its additional charge and GST, where a
        // missing gstValue counts as 0.0. Without an option, the header is reset.
        option?.let { paymentOption ->
            viewModel?.updateAmount(
                null,
                paymentOption.additionalCharge,
                paymentOption.gstValue?.toDouble() ?: 0.0,
                paymentOption.gstPercentageValue
            )
        } ?: run {
            viewModel?.resetHeaderAmount()
        }
    }

    /**
     * Posts an event to show or hide the change offer view.
     */
    override fun removeOffer(b: Boolean) {
        // The flag is inverted: removeOffer(true) posts Event(false), and removeOffer(false) posts
        // Event(true). The changeOfferViewEvent observer then passes that value to
        // showChangeOfferView.
        viewModel?.changeOfferViewEvent?.value = Event(!b)
    }

    override fun setSelectedPaymentMode(paymentMode: PaymentMode) {
        viewModel?.selectedPaymentMode = paymentMode
    }

    override fun otherOptionSelected(paymentMode: PaymentMode) {
        viewModel?.otherPaymentModeClick(paymentMode)
    }

    override fun updateSelectedPaymentOption(paymentOption: PaymentOption) {
        // Offers are switched on for a UPI intent option only when they are off in InternalConfig.
        // Every other payment type is left unchanged.
        if (paymentOption.paymentType == PaymentType.UPI_INTENT && !InternalConfig.isOfferEnabled) {
            viewModel?.enableOffer(paymentOption, true)
        }
    }

    override fun validateOffer() {
        viewModel?.validateOffer()
    }

    override fun showOfferNotAvailableSnackBar() {
        // Copied to a local val so the null check smart-casts it for the lines below.
        val viewModel = viewModel
        // Acts only while an offer is selected. It marks validation as failed and posts
        // isOfferReadyEvent, so showOfferNotApplicable notifies the stored listener and shows the
        // failure snackbar. It then hides the change offer view.
        if (viewModel !== null && InternalConfig.selectedOfferInfo !== null) {
            viewModel.offerValidatedEvent.value = Event(false)
            viewModel.isOfferReadyEvent.value = Pair(Event(true), null)
            viewModel.changeOfferViewEvent.value = Event(false)
        }
    }

    override fun updateHeaderAmount(paymentOption: PaymentOption, b: Boolean) {
        // True resets the header. False recomputes it from the option's charges, as the
        // single-argument overload does.
        if (b) {
            viewModel?.resetHeaderAmount()
        } else {
            viewModel?.updateAmount(
                null,
                paymentOption.additionalCharge,
                paymentOption.gstValue?.toDouble() ?: 0.0,
                paymentOption.gstPercentageValue
            )
        }
    }

    override fun onDestroyView() {
        // Clears the view references and listeners so the destroyed view tree is not held. The
        // view model, quickOptionList, otherPaymentOptionList, the counters and the flags are
        // kept.
        quickOptionLayout = null
        savedOptionsLayout = null
        otherOptionsLayout = null
        googleVaultInfo = null
        globalVaultSettingsIv = null
        unlockSavedOptionsLayout = null
        quickOptionsRecycler = null
        otherOptionsRecycler = null
        quickOptionsView = null
        viewAllTv = null
        siSummaryTitle = null
        offerTitle = null
        offerDetails = null
        offerDiscount = null
        removeOffer = null
        changeOfferLayout = null
        savedOptionTitleLayout = null
        unlockSavedOptionsResultTv = null
        leftRecommendedRecycler = null
        phoneNumberLayout = null
        recommendedTextLayout = null
        paymentModesData = null
        phonesetting = null
        validateOfferListener = null
        validateBottomSheetListener = null
        quickOptionsAdapter = null
        imageView = null
        tpvInfo = null
        tpvSummaryLL = null
        siSummaryLayout = null

        super.onDestroyView()
    }

    private fun observeViewModel() {
        // Every observer is tied to viewLifecycleOwner, so it stops with the view and is
        // registered again in the next onViewCreated.
        viewModel?.quickOptions?.observe(viewLifecycleOwner) {
            setPaymentModes(it)
        }
        viewModel?.gvTimerText?.observe(viewLifecycleOwner) {
            showGvTimer(it)
        }
        viewModel?.screenLoadTime?.observe(viewLifecycleOwner) {
            loadingTime = it
        }
        viewModel?.otherPaymentModes?.observe(viewLifecycleOwner) {
            setOtherPaymentModes(it)
        }
        viewModel?.refreshOtherOptions?.observe(viewLifecycleOwner) {
            // Redraws the current adapter without replacing its list, which picks up changes made
            // to the same PaymentMode objects.
            otherOptionsRecycler?.adapter?.notifyDataSetChanged()
        }
        viewModel?.siSummaryText?.observe(viewLifecycleOwner) {
            // Any emitted text shows the SI summary; nothing in this class hides it again.
            siSummaryLayout?.visibility = View.VISIBLE
            siSummaryTitle?.visibility = View.VISIBLE
            siSummaryTitle?.text = it
        }
        viewModel?.paymentModesLiveData?.observe(viewLifecycleOwner) {
            paymentModesData = it
        }
        viewModel?.isOfferApplied?.observe(viewLifecycleOwner) {
            onOfferStatusChanged(it)
        }
        viewModel?.resetPaymentOptionSelection?.observe(viewLifecycleOwner) {
            // Only true clears the global selection flag; false leaves it as it is.
            if (it) {
                InternalConfig.isPaymentOptionSelected = false
            }
        }
        viewModel?.showUnlockSavedOptionsResult?.observe(viewLifecycleOwner) {
            if (it) {
                unlockSavedOptionsResultTv?.visibility = View.VISIBLE
                savedOptionsLayout?.visibility = View.VISIBLE
            } else {
                unlockSavedOptionsResultTv?.visibility = View.GONE
                savedOptionsLayout?.visibility = View.GONE
            }
        }
        viewModel?.isGlVaultVisible?.observe(viewLifecycleOwner) {
            onGlobalVaultStateChanged(it)
        }
        viewModel?.gvLogoutEvent?.observe(viewLifecycleOwner) {
            onGvLogoutClicked(it)
        }
        viewModel?.openSavedCardsEvent?.observe(viewLifecycleOwner) {
            openSavedCards(it)
        }
        viewModel?.recommendedOptions?.observe(viewLifecycleOwner) {
            showRecommendedOptions(it)
        }
        viewModel?.isSiTxn?.observe(viewLifecycleOwner) {
            // Only true hides the saved options and sets isGvOptionHidden. A false value, such as
            // the one onGvLogoutClicked posts, changes nothing here.
            if (it) {
                savedOptionTitleLayout?.visibility = View.GONE
                savedOptionsLayout?.visibility = View.GONE
                isGvOptionHidden = true
            }
        }
        viewModel?.showPhoneSettings?.observe(viewLifecycleOwner) {
            if (it) {
                phonesetting?.visibility = View.VISIBLE
            } else {
                phonesetting?.visibility = View.GONE
            }
        }
        viewModel?.loadAndPayEvent?.observe(viewLifecycleOwner) {
            showLoadAndPay(it)
        }
        viewModel?.changeOfferViewEvent?.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let {
                viewModel?.showChangeOfferView(it)
            }
        }
        viewModel?.offerValidatedEvent?.observe(viewLifecycleOwner) {
            onOfferValidated(it)
        }
        viewModel?.validationErrorEvent?.observe(viewLifecycleOwner) {
            showValidationError(it)
        }
        viewModel?.isOfferReadyEvent?.observe(viewLifecycleOwner) {
            showOfferNotApplicable(it)
        }
        viewModel?.offerValidityEvent?.observe(viewLifecycleOwner) {
            // The emitted value is not read; each emission recomputes the offer validity of the
            // other payment modes.
            updateOfferValidity()
        }
        viewModel?.isTpvTxn?.observe(viewLifecycleOwner) {
            showTpvSummary(it)
        }
        viewModel?.showConsentEvent?.observe(viewLifecycleOwner) {
            // The comparison with true also treats null content as no.
            if (it.getContentIfNotHandled() == true) {
                showConsentSheet()
            }
        }
    }

    private fun openManageCards(v: View) {
        // Hands the current quick options to ManageSavedOptionsFragment under the same bundle key
        // that openSavedCards uses.
        val savedOptions = viewModel?.quickOptions?.value
        val fragment = ManageSavedOptionsFragment()
        val bundle = Bundle()
        bundle.putParcelableArrayList("PayUSavedCards", savedOptions)
        fragment.arguments = bundle
        viewModel?.navigateToFragment(fragment, null, null)
    }

    private fun openSavedCards(it: Boolean) {
        // Navigation happens only for true, and only while the activity exists and is neither
        // destroyed nor finishing.
        if (it && activity != null && !requireActivity().isDestroyed && !requireActivity().isFinishing) {
            val savedOptions = viewModel?.quickOptions?.value
            val initiatedFrom = context?.getString(R.string.payu_view_all)!!
            val fragment = SavedCardsFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList("PayUSavedCards", savedOptions)
            // Tells the saved cards screen to hide its add-card entry, and passes the View All
            // label as the place the screen was opened from.
            bundle.putBoolean("should_hide_add_card", true)
            bundle.putString("initiated_from", initiatedFrom)
            fragment.arguments = bundle
            viewModel?.navigateToFragment(fragment, null, null)
            AnalyticsUtils.logCheckoutL1CTAClickEvent(
                requireActivity().applicationContext,
                "Manage Cards",
                "Quick Options"
            )
        }
    }

    private fun showQuickOptions(quickOptions: ArrayList<PaymentMode>) {
        unlockSavedOptionsLayout?.visibility = View.GONE
        quickOptionLayout?.visibility = View.VISIBLE
        // A new vertical layout manager replaces the previous one on each call.
        quickOptionsRecycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter is created once and afterwards only given the new list. It is assigned to
        // the recycler again, so a recreated view gets it.
        if (quickOptionsAdapter == null) {
            quickOptionsAdapter = QuickOptionsAdapter(quickOptions, this)
        } else {
            quickOptionsAdapter?.setQuickOptionList(quickOptions)
        }
        quickOptionsRecycler?.adapter = quickOptionsAdapter
    }


    private fun setQuickOptions(quickOptions: ArrayList<PaymentMode>, viewAllStatus: Boolean) {
        // Two or fewer options are shown in full, with no link. With three or more, the expanded
        // state shows all of them under a View Less link, and the collapsed state shows the first
        // two under a View All link. For example, 4 collapsed options show 2.
        if (quickOptions.size <= 2) {
            showQuickOptions(quickOptions)
            viewAllTv?.visibility = View.GONE
        } else if (viewAllStatus) {
            showQuickOptions(quickOptions)
            viewAllTv?.text = context?.getString(R.string.payu_view_less)
            viewAllTv?.visibility = View.VISIBLE
        } else {
            // take(2) returns a new List, which is wrapped in an ArrayList for the adapter.
            showQuickOptions(ArrayList(quickOptions.take(2)))
            viewAllTv?.text = context?.getString(R.string.payu_view_all)
            viewAllTv?.visibility = View.VISIBLE
        }
    }

    private fun setPaymentModes(paymentModes: ArrayList<PaymentMode>?) {
        // Rebuilds the quick options section from the view model's list. A null or empty list
        // hides the section; otherwise the list is laid out and analytics are logged. The
        // stored-user state is updated in both cases.
        quickOptionList.clear()
        // The manage icon is shown only when the Utils check finds items other than the excluded
        // option kinds.
        if (Utils.isListHasItemsWithoutSodexoAndClw(paymentModes)) {
            imageView?.visibility = View.VISIBLE
        } else {
            imageView?.visibility = View.GONE
        }

        if (paymentModes == null || paymentModes.isEmpty()) {
            quickOptionLayout?.visibility = View.GONE
            quickOptionsRecycler?.visibility = View.GONE
            viewAllTv?.visibility = View.GONE
            savedOptionTitleLayout?.visibility = View.GONE

        } else {
            quickOptionLayout?.visibility = View.VISIBLE
            quickOptionsRecycler?.visibility = View.VISIBLE
            quickOptionList.addAll(paymentModes)
            savedOptionTitleLayout?.visibility = View.VISIBLE

            // With a user-selected offer, the adapter is dropped, so showQuickOptions builds a new
            // one instead of reusing the old one.
            if (InternalConfig.userSelectedOfferInfo !== null) {
                quickOptionsAdapter = null
            }
            setQuickOptions(paymentModes, viewAllStatus)
            // Both analytics events send the counters as they stood before this call, because
            // savedCardoptionCount is only updated below.
            AnalyticsUtils.logGvDataShown(
                requireContext(),
                "GV Data Shown",
                recommendedOptionCount,
                isGvUser,
                isGvOptionHidden,
                savedCardoptionCount
            )

            AnalyticsUtils.logGVDataForKibana(
                requireContext(),
                "GV Data Shown",
                recommendedOptionCount,
                savedCardoptionCount,
                isGvOptionHidden,
                isGvUser
            )
        }
        // The pair's first value is the stored user token, and its second is the phone number
        // shown in the header.
        val userToken = Utils.getGlobalVaultStoredUserToken(requireContext()).first
        if (userToken.isNullOrEmpty().not()) {
            val phoneNumber = Utils.getGlobalVaultStoredUserToken(requireContext()).second
            phoneNumberLayout?.text = phoneNumber
            isGvUser = true
            // An empty list keeps the previous savedCardoptionCount.
            if (!paymentModes.isNullOrEmpty()) {
                savedCardoptionCount = paymentModes.size
            }
        }

    }

    private fun showGvTimer(timerText: String?) {
        // Acts when a user token is stored or the timer text is non-empty. The settings icon and
        // isGvUser depend only on the token, so a timer without a token shows the phone settings
        // row but hides the icon.
        if (!Utils.getGlobalVaultStoredUserToken(requireContext()).first.isNullOrEmpty() || !timerText.isNullOrEmpty()) {
            val storedUserToken = Utils.getGlobalVaultStoredUserToken(requireContext())
            phoneNumberLayout?.text = storedUserToken.second
            timerTextView?.text = timerText
            globalVaultSettingsIv?.visibility =
                if (!Utils.getGlobalVaultStoredUserToken(requireContext()).first.isNullOrEmpty()) View.VISIBLE else View.GONE
            phonesetting?.visibility = View.VISIBLE
            isGvUser = !Utils.getGlobalVaultStoredUserToken(requireContext()).first.isNullOrEmpty()
        }
    }

    private fun setOtherPaymentModes(paymentModes: ArrayList<PaymentMode>?) {
        // A null list hides the section. Any other list, even an empty one, shows the section with
        // a new adapter, reveals the options container and logs the screen-loaded event with the
        // load time seen so far.
        if (paymentModes == null) {
            otherOptionsLayout?.visibility = View.GONE
        } else {
            otherOptionsLayout?.visibility = View.VISIBLE
            otherPaymentOptionList.clear()
            otherPaymentOptionList.addAll(paymentModes)
            quickOptionsView?.visibility = View.VISIBLE
            otherOptionsRecycler?.adapter =
                OtherPaymentOptionsAdapter(this, this, paymentModes, childFragmentManager, this)
            context?.let {
                AnalyticsUtils.logCheckoutScreenLoadedEvent(it, loadingTime)
            }
        }
    }

    private fun onOfferStatusChanged(isOfferApplied: Boolean) {
        // This branch runs when no offer is applied and the selected offer is not valid. It then
        // marks every payment mode as not offer-valid, reposts the list, hides the banner and
        // refilters quick options from the full list unless the transaction is a retry.
        if (!isOfferApplied && InternalConfig.selectedOfferInfo?.isValid != true) {
            viewModel?.let { paymentViewModel ->
                paymentViewModel.paymentModes?.forEach { it.isOfferValid = false }
                // Reposting the list makes the paymentModesLiveData observer set paymentModesData
                // to this same list.
                paymentViewModel.paymentModesLiveData.value = paymentViewModel.paymentModes
            }
            changeOfferLayout?.visibility = View.GONE
            if (!InternalConfig.isRetryTxn) {
                viewModel?.filterQuickOptions(paymentModesData)
            }
        } else {
            // The else branch narrows the quick options to the modes that match the user's
            // selected offer, then fills the banner from the selected offers.
            InternalConfig.userSelectedOfferInfo?.let { offerInfo ->
                val filteredModes = OfferFilterManager.filterPaymentMode(offerInfo, paymentModesData)
                // When no mode fits the offer, posting null to quickOptions empties the section,
                // because setPaymentModes treats null as an empty list.
                if (filteredModes.isNotEmpty()) {
                    viewModel?.filterQuickOptions(filteredModes)
                } else {
                    viewModel?.let {
                        it.hasQuickOptions = false
                        it.quickOptions.value = null
                    }
                }
            }
            changeOfferLayout?.visibility = View.VISIBLE
            // Distinct offer keys among the selected offers
            val offerKeys = HashSet<String>()
            InternalConfig.selectedOfferInfo?.offerMap?.values?.forEach { offer ->
                offer.offerKey?.let { offerKeys.add(it) }
            }
            // Offers that share an offerKey count once; for example, three entries with keys A, A
            // and B give a count of 2.
            val offerCount = offerKeys.size
            // With more than one distinct offer, the title shows the count and the discount line
            // is hidden.
            if (offerCount > 1) {
                offerTitle?.text =
                    requireContext().getString(R.string.payu_offer_applied_text, offerCount.toString())
                offerDiscount?.visibility = View.GONE
            } else if (offerCount == 1) {
                // With one distinct key, the title and description come from the map's first
                // entry. With none, the banner is hidden.
                val offerKey = InternalConfig.selectedOfferInfo?.offerMap?.keys?.first()
                offerTitle?.text = offerKey?.let { InternalConfig.selectedOfferInfo?.offerMap?.get(it) }?.title
                offerDiscount?.visibility = View.VISIBLE
                offerDiscount?.text = offerKey?.let { InternalConfig.selectedOfferInfo?.offerMap?.get(it) }?.description
            } else {
                changeOfferLayout?.visibility = View.GONE
            }
            // The offer details link is shown only for SKU offers; clicking it calls
            // offerView(true).
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                offerDetails?.visibility = View.VISIBLE
            } else {
                offerDetails?.visibility = View.GONE
            }
        }
    }

    private fun onGlobalVaultStateChanged(it: Boolean) {
        // True shows the no-saved-options message inside the saved section. False hides that
        // section and brings back the quick options list.
        if (it) {
            unlockSavedOptionsResultTv?.visibility = View.VISIBLE
            unlockSavedOptionsResultTv?.text = context?.getString(R.string.payu_no_saved_options)
            savedOptionsLayout?.visibility = View.VISIBLE
        } else {
            savedOptionsLayout?.visibility = View.GONE
            quickOptionLayout?.visibility = View.VISIBLE
            quickOptionsRecycler?.visibility = View.VISIBLE
            unlockSavedOptionsResultTv?.visibility = View.GONE
        }
    }

    private fun showRecommendedOptions(recommendedOptions: ArrayList<PaymentMode>?) {
        // A null list leaves the current tiles untouched.
        if (recommendedOptions == null) {
            return
        }
        // Skipped for SI transactions. The enableREOptions != false test also passes when the
        // config or the flag is null.
        if (!Utils.isSiTxn() && (SdkUiInitializer.apiLayer?.config?.enableREOptions != false
                    || InternalConfig.isQuickPayEnabled
                    || InternalConfig.isUserPersonalizedOffersAvailable)
        ) {
            val recommendedList = ArrayList<PaymentMode>()
            // Title and subtitle of the unlock tile
            val unlockTileText: Pair<String?, String?>? = viewModel?.let { paymentViewModel ->
                if (InternalConfig.isQuickPayEnabled && InternalConfig.isOfferEnabled
                    && InternalConfig.isUserPersonalizedOffersAvailable
                ) {
                    Pair(paymentViewModel.appContext.getString(R.string.payu_unlock_your_saved_options_and_more_offers), null)
                } else if (!InternalConfig.isQuickPayEnabled && InternalConfig.isOfferEnabled
                    && InternalConfig.isUserPersonalizedOffersAvailable
                ) {
                    Pair(paymentViewModel.appContext.getString(R.string.payu_unlock_more_offers_for_you), null)
                } else if (InternalConfig.isQuickPayEnabled) {
                    Pair(
                        paymentViewModel.appContext.getString(R.string.payu_unlock_saved_options),
                        paymentViewModel.appContext.getString(R.string.payu_view_your_saved)
                    )
                } else {
                    null
                }
            }
            val userToken = Utils.getGlobalVaultStoredUserToken(requireContext()).first
            // The unlock tile is added first, and only when no user token is stored.
            if (userToken.isNullOrEmpty()
                && (InternalConfig.isQuickPayEnabled || InternalConfig.isUserPersonalizedOffersAvailable)
                && unlockTileText != null
            ) {
                val unlockTile = PaymentMode()
                unlockTile.name = unlockTileText.first
                unlockTile.l1OptionSubText = unlockTileText.second
                val optionDetail = ArrayList<PaymentOption>()
                optionDetail.add(PaymentOption())
                unlockTile.optionDetail = optionDetail
                unlockTile.isGlobalVaultPaymentMode = true
                unlockTile.isUnlockOptionsTile = true
                recommendedList.add(unlockTile)
            }
            // Real recommendations are added only when enableREOptions is exactly true, so a null
            // config yields at most the unlock tile.
            if (SdkUiInitializer.apiLayer?.config?.enableREOptions == true) {
                recommendedList.addAll(recommendedOptions)
            }
            if (recommendedList.isEmpty()) {
                recommendedTextLayout?.visibility = View.GONE
            } else {
                recommendedTextLayout?.visibility = View.VISIBLE
                // The unlock tile is not counted. For example, the unlock tile plus 4
                // recommended options gives 5 entries and a count of 4.
                recommendedOptionCount = recommendedList.count { it.isUnlockOptionsTile != true }
            }
            // The adapter is set even for an empty list, and its clicks go to a
            // RecommendedOptionClickListener that holds this fragment.
            val adapter = if (viewModel != null) RecommendedOptionAdapter(recommendedList) else null
            leftRecommendedRecycler?.adapter = adapter
            adapter?.setOnItemClickListener(RecommendedOptionClickListener(this))
        }
    }

    private fun showLoadAndPay(it: Pair<Event<Boolean>, SodexoCardOption?>) {
        // The sheet opens only for a fresh true event, and only when both the card balance and the
        // payment amount are present. An amount string that does not parse as a number skips the
        // sheet.
        if (it.first.getContentIfNotHandled() == true) {
            val sodexoCardOption = it.second
            val listener = ClwLoadAndPayListener(sodexoCardOption, this)
            val balance = sodexoCardOption?.balance
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
            if (balance != null && amount != null) {
                val handler = ClwBottomSheetHandler(
                    context,
                    listener,
                    sodexoCardOption.bankName,
                    balance,
                    amount.toString()
                )
                val bottomSheet = RoundedCornerBottomSheet.newInstance(R.layout.load_and_pay_bottom_sheet, handler)
                bottomSheet.show(childFragmentManager, "bottomSheetFragment")
            }
        }
    }

    private fun showValidationError(it: Pair<Event<Boolean>, String?>) {
        // Shows the view model's message, or the generic try-another-payment text when that
        // message is null.
        if (it.first.getContentIfNotHandled() == true) {
            ViewUtils.showSnackBar(
                it.second ?: requireContext().getString(R.string.payu_please_try_another_payment),
                R.drawable.verification, requireActivity(),
                R.color.payu_color_FCE9E9
            )
        }

    }

    private fun showOfferNotApplicable(it: Pair<Event<Boolean>, String?>) {
        // The stored listener is told false on every fresh event. The snackbar appears only while
        // an offer is selected, and it prefers that offer's failureReason.
        if (it.first.getContentIfNotHandled() == true) {
            validateOfferListener?.onValidateOfferResponse(false)
            if (InternalConfig.selectedOfferInfo != null) {
                ViewUtils.showSnackBar(
                    InternalConfig.selectedOfferInfo?.failureReason
                        ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this),
                    R.drawable.verification, requireActivity(),
                    R.color.payu_color_FCE9E9
                )
            }
        }
    }

    private fun updateOfferValidity() {
        for (paymentMode in otherPaymentOptionList) {
            // Modes with a null type keep their flag. Every other mode is valid only when a user
            // offer is selected and Utils says its type supports offers.
            val type = paymentMode.type ?: continue
            paymentMode.isOfferValid =
                InternalConfig.userSelectedOfferInfo != null && Utils.isOfferAvailableInPaymentType(type)
        }
    }

    private fun showTpvSummary(it: Boolean) {
        // Acts only on true. It shares leftRecommendedRecycler with showRecommendedOptions, so
        // whichever runs last decides the adapter.
        if (it) {
            recommendedTextLayout?.visibility = View.VISIBLE
            tpvSummaryLL?.visibility = View.VISIBLE
            tpvInfo?.text = requireContext().getString(R.string.payu_tpv_info_summary)
            // A missing view model gives an empty tile list.
            val tiles = viewModel?.getTpvTiles() ?: ArrayList()
            val adapter = HorizontalTilesAdapter(tiles)
            leftRecommendedRecycler?.adapter = adapter
        }
    }

    private fun onOfferValidated(it: Event<Boolean>?) {
        // On a fresh true event, both stored listeners are told true, and then the offer details
        // sheet opens for the selected option.
        if (it?.getContentIfNotHandled() == true) {
            validateOfferListener?.onValidateOfferResponse(true)
            validateBottomSheetListener?.onValidateResultListener(true)
            val offerDetailsInfoLayout = OfferDetailsSheet(requireContext())
            offerDetailsInfoLayout.showOfferInfo(viewModel?.selectedPaymentOption)
        }
    }

    /**
     * Asks for the user's consent to personalised rewards when it has not been given yet
     * and a global vault user is stored.
     */
    private fun showConsentSheet() {
        val paymentViewModel = viewModel
        // Requires both a stored token and a stored phone number, and the stored consent must
        // still be null; a stored true or false skips the sheet.
        if (paymentViewModel != null && InternalConfig.isOfferEnabled
            && InternalConfig.isUserPersonalizedOffersAvailable
            && Utils.getUserConsent(paymentViewModel.appContext) == null
            && !Utils.getGlobalVaultStoredUserToken(paymentViewModel.appContext).first.isNullOrEmpty()
            && !Utils.getGlobalVaultStoredUserToken(paymentViewModel.appContext).second.isNullOrEmpty()
        ) {
            var consentBottomSheet: CustomBottomSheet? = null
            val builder = CustomBottomSheetBuilder(childFragmentManager, TAG)
            builder.title = getString(R.string.payu_unlock_your_personalised_rewards)
            builder.showPrimaryButton = true
            builder.primaryButtonText = getString(R.string.payu_confirm)
            builder.secondaryButtonText = getString(R.string.payu_skip)
            builder.showSecondaryButton = true
            AppCompatResources.getDrawable(requireContext(), R.drawable.payu_rewards)?.let {
                builder.drawable = it
            }
            // Skip stores false through Utils.storeUserConsent, while confirm is handled by
            // ConsentConfirmListener.
            builder.secondaryButtonClickListener = View.OnClickListener {
                Utils.storeUserConsent(requireContext(), false)
            }
            // Clears the local sheet reference when the sheet detaches.
            builder.onDetachCallBack = { consentBottomSheet = null }
            builder.primaryButtonClickListener = ConsentConfirmListener(this)
            val bottomSheet = builder.build(false)
            consentBottomSheet = bottomSheet
            bottomSheet.show()
        }
    }

    private fun onGvLogoutClicked(it: Boolean) {
        // In an SI transaction, isSiTxn is set to false; otherwise the vault section is hidden.
        // The method then resets the selection, asks for the unlock result and fetches quick pay
        // again, sending a missing token or number as an empty string.
        viewModel?.let { paymentViewModel ->
            if (Utils.isSiTxn()) {
                paymentViewModel.isSiTxn.value = false
            } else {
                paymentViewModel.isGlVaultVisible.value = false
            }
            val storedUserToken = Utils.getGlobalVaultStoredUserToken(paymentViewModel.appContext)
            paymentViewModel.resetPaymentOptionSelection.value = true
            paymentViewModel.showUnlockSavedOptionsResult.value = true
            val params = HashMap<String, String?>()
            params["userToken"] = storedUserToken.first ?: ""
            params["merchantid"] = paymentViewModel.merchantId
            params["mobileNumber"] = storedUserToken.second ?: ""
            SdkUiInitializer.apiLayer?.fetchGvQuickPay(params, false, QuickPayFetchListener(paymentViewModel))
        }

        // Runs after the LiveData writes above. While the observers are active, setValue calls
        // them at once, so the savedOptionsLayout shown by showUnlockSavedOptionsResult ends
        // hidden here.
        savedOptionsLayout?.visibility = View.GONE
        unlockSavedOptionsResultTv?.visibility = View.GONE
        googleVaultInfo?.visibility = View.GONE
        // The logout event is sent with no extra fields.
        val map1 = hashMapOf<String, Any>()
        AnalyticsUtils.logData(
            requireContext(),
            "GV Logout Clicked",
            map1
        )
    }


}
