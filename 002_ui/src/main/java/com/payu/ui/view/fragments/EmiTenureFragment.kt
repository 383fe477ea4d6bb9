/*
 * Shows a form for picking an EMI tenure. The layout and the input handlers depend on the
 * PaymentState passed in the arguments, along with an "emiList" of payment options. onCreate reads
 * the arguments. onCreateView then gets an activity-scoped CheckoutViewModel2 and a
 * fragment-scoped CardViewModel built from those arguments, inflates one of five layouts, binds
 * the matching handlers and registers the LiveData observers. User actions mostly go to
 * CardViewModel, and its LiveData drives the views back: pay-button state, loaders, summary texts,
 * and a RoundedCornerBottomSheet whose layout comes from layoutResId. When a sheet inflates,
 * getInflatedView fills in the tenure list and the save-card nudge, while offer state is read from
 * InternalConfig.
 */
package com.payu.ui.view.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.calculateEmi.CalculateEmiRequest
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenuresAdapter
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.CardInputFormatter
import com.payu.ui.view.customViews.OfferAppliedDialog
import com.payu.ui.view.fragments.handlers.CardInputHandler
import com.payu.ui.view.fragments.handlers.EmiTenureHandler
import com.payu.ui.view.fragments.handlers.ExpiryCvvHandler
import com.payu.ui.view.fragments.handlers.MobileNumberHandler
import com.payu.ui.view.fragments.handlers.OfferHandler
import com.payu.ui.view.fragments.handlers.OfferUiInterface
import com.payu.ui.view.fragments.handlers.PanNumberHandler
import com.payu.ui.view.fragments.handlers.VerifyErrorHandler
import com.payu.ui.viewmodel.CardViewModel
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.ViewModelFactory

/**
 * The fragment is its own click, checked-change, offer UI and bottom-sheet listener, so the views,
 * the offer handler and the sheets all report back to methods of this class.
 */
class EmiTenureFragment : Fragment(), View.OnClickListener, OfferUiInterface,
    RoundedCornerBottomSheet.OnBottomSheetListener,
    CompoundButton.OnCheckedChangeListener {
    /**
     * Created in onCreate. Its view fields, click and focus listeners and view model are set in
     * onCreateView once a layout has been inflated.
     */
    private var summaryHandler: EmiTenureHandler? = null
    private var emiSheetHandler: OfferHandler? = null
    /**
     * Obtained from the activity's ViewModelProvider, so other fragments of the same activity get
     * the same instance.
     */
    internal var offerViewModel: CheckoutViewModel2? = null
    private var summaryTitleLayout: RelativeLayout? = null
    private var summaryTitle: TextView? = null
    private var payButton: Button? = null
    /**
     * Scoped to this fragment and built through ViewModelFactory from the "emiList" and
     * "paymentState" values taken from the arguments.
     */
    internal var cardTenureViewModel: CardViewModel? = null
    private var cardNumMobileHandler: MobileNumberHandler? = null
    private var mobileHandler: VerifyErrorHandler? = null
    private var panHandler : PanNumberHandler? = null

    //card image and name
    private var cardImage: ImageView? = null
    private var footerEmiName: TextView? = null
    /**
     * Starts as the argument list, is replaced by cloned lists from emiOptionsLiveData and by
     * filtered lists when offers change, and is read by setupEmiTenures each time a sheet
     * inflates.
     */
    private var emiOptions: ArrayList<PaymentOption>? = ArrayList()
    /**
     * Baseline for offer filtering. It is filled from emiOptions the first time an offer filter
     * runs, and the else branch of the offer observer restores it.
     */
    private var filteredEmiOptions: ArrayList<PaymentOption>? = ArrayList()
    private var tenuresAdapter: EmiTenuresAdapter? = null
    /**
     * Holds only the latest sheet created by the layoutResId observer; every dismiss call in this
     * class acts on that one.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null

    private var emiSummaryLayout: ConstraintLayout? = null
    private var processingFeeLayout: ConstraintLayout? = null

    private var emiSummaryTitle: TextView? = null
    private var processingFeeTitle: TextView? = null

    /**
     * Last value from selectedEmiOptionLiveData; its tax and additional charge feed the amount
     * update, with 0.0 used where it is null.
     */
    private var selectedEmiOption: EMIOption? = null
    private var transparentView : View? = null
    private var addCardScrollView : NestedScrollView? = null
    private var addCardLayout : ConstraintLayout? = null
    /**
     * Kept so that showAddCardView and the tooltip observer can remove the listener they attached
     * earlier.
     */
    private var keyboardLayoutListener : ViewTreeObserver.OnGlobalLayoutListener? = null

    private var saveCardLayout : ConstraintLayout? = null
    private var savedCardNudgeIcon : ImageView? = null
    private var saveCardNudgePayButton : Button? = null
    private var continueWithoutSavingText : TextView? = null
    private var saveCardCheckBox: CheckBox? = null
    /**
     * Copied from nudgeDismissed and read by setupSaveCardNudge when the nudge sheet inflates, to
     * choose between the Back button and the save-and-pay buttons.
     */
    private var isBackMode = false

    /**
     * Selects the layout in onCreateView. It is null when the argument is missing or not a
     * PaymentState, and the !! in onCreateView then throws.
     */
    private var paymentState : PaymentState? = null

    private var cardInfoHandler : ExpiryCvvHandler? = null
    private var saveCardHandler: CardInputHandler? = null

    /**
     * Runs before onCreateView, so emiOptions and paymentState are set by the time the view model
     * arguments are built there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        summaryHandler = EmiTenureHandler(requireActivity())
        emiSheetHandler = OfferHandler(this)

        // getParcelableArrayList gives null when "emiList" is absent, which makes the !! on
        // emiOptions in onCreateView throw.
        arguments?.let { args ->
            emiOptions = args.getParcelableArrayList("emiList")
            // The value is read untyped and checked with is, so a value of another type becomes
            // null instead of failing a cast.
            val state = args.get("paymentState")
            paymentState = if(state is PaymentState) state else null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Throws when the fragment has no activity, because the shared view model can only come
        // from it.
        offerViewModel = activity?.let {
            ViewModelProvider(it).get(CheckoutViewModel2::class.java)
        } ?: throw Exception("Invalid Activity")


        // Both values are passed to ViewModelFactory for the fragment's CardViewModel, and each !!
        // throws if onCreate left that value null.
        val args = HashMap<String, Any>()
        args["emiList"] = emiOptions!!
        args["paymentState"] = paymentState!!

        // Stays null for any state not matched below; all the view setup in the apply block is
        // then skipped.
        var rootView: View?
        cardTenureViewModel = ViewModelProvider(this, ViewModelFactory(requireActivity().application, args)).get(
            CardViewModel::class.java)

        // Each state inflates its own layout and binds only the handlers it uses. For example,
        // CardTenureEligibility binds card input and expiry/CVV, while the mobile states add
        // VerifyErrorHandler and MobileNumberHandler.
        when(paymentState) {
            PaymentState.CardTenureEligibility -> {
                rootView = inflater.inflate(R.layout.fragment_card_tenure, container, false)

                saveCardHandler = cardTenureViewModel?.let { CardInputHandler(it) }
                saveCardHandler?.bindViews(rootView)

                cardInfoHandler = cardTenureViewModel?.let { ExpiryCvvHandler(it) }
                cardInfoHandler?.bindViews(rootView)
            }
            PaymentState.CardMobileTenureEligibility -> {
                rootView = inflater.inflate(R.layout.fragment_card_mobile_tenure, container, false)

                saveCardHandler = cardTenureViewModel?.let { CardInputHandler(it) }
                saveCardHandler?.bindViews(rootView)

                mobileHandler = cardTenureViewModel?.let { VerifyErrorHandler(it) }
                mobileHandler?.bindViews(rootView)
                // VerifyErrorHandler is told to observe right after its views are bound, in each
                // state that creates it.
                mobileHandler?.observeViewModel(requireContext())

                cardNumMobileHandler = cardTenureViewModel?.let { MobileNumberHandler(it) }
                cardNumMobileHandler?.bindViews(rootView)

                cardInfoHandler = cardTenureViewModel?.let { ExpiryCvvHandler(it) }
                cardInfoHandler?.bindViews(rootView)
            }
            PaymentState.CardnumMobileTenureEligibility -> {
                rootView = inflater.inflate(R.layout.fragment_cardnum_mobile_tenure, container, false)

                saveCardHandler = cardTenureViewModel?.let { CardInputHandler(it) }
                saveCardHandler?.bindViews(rootView)

                cardNumMobileHandler = cardTenureViewModel?.let { MobileNumberHandler(it) }
                cardNumMobileHandler?.bindViews(rootView)

                mobileHandler = cardTenureViewModel?.let { VerifyErrorHandler(it) }
                mobileHandler?.bindViews(rootView)
                mobileHandler?.observeViewModel(requireContext())

            }
            PaymentState.CardnumTenureEligibility -> {
                rootView = inflater.inflate(R.layout.fragment_cardnum_tenure, container, false)

                saveCardHandler = cardTenureViewModel?.let { CardInputHandler(it) }
                // The extra true argument to bindViews is passed only in this state, which binds
                // no expiry, mobile or PAN handler.
                saveCardHandler?.bindViews(rootView, true)
            }
            PaymentState.MobilePanTenureEligibility -> {
                rootView = inflater.inflate(R.layout.fragment_mobile_pan_tenure, container, false)

                mobileHandler = cardTenureViewModel?.let { VerifyErrorHandler(it) }
                mobileHandler?.bindViews(rootView)
                mobileHandler?.observeViewModel(requireContext())

                cardNumMobileHandler = cardTenureViewModel?.let { MobileNumberHandler(it) }
                cardNumMobileHandler?.bindViews(rootView )

                // PanNumberHandler takes the nullable view model directly, and its views are found
                // and assigned here instead of through a bindViews call.
                val panNumberHandler = PanNumberHandler(cardTenureViewModel)
                panHandler = panNumberHandler
                panNumberHandler.panEditText = rootView.findViewById(R.id.etPanNumber)
                panNumberHandler.panBorderEditText = rootView.findViewById(R.id.etPanNumber)
                panNumberHandler.panLabel = rootView.findViewById(R.id.tvPanNumberLabel)
                // The formatter is stored on the handler and then added as the field's text
                // watcher, so both steps depend on the PAN field being found in the layout.
                panNumberHandler.panEditText?.let { panNumberHandler.fragment = CardInputFormatter(it, 6, 0.toChar(), panNumberHandler) }
                panNumberHandler.panEditText?.addTextChangedListener(panNumberHandler.fragment)
                panNumberHandler.panErrorText = rootView.findViewById(R.id.tvErrorPan)
            }
            else -> rootView = null
        }

        // All five layouts go through the same id lookups; findViewById returns null for an id a
        // layout lacks, and the null-safe calls below then skip that view.
        rootView?.apply {
            emiSheetHandler?.bindViews(this)

            // Inside this block this is summaryHandler, so the installment row's click and focus
            // listeners go to the handler, not to the fragment.
            summaryHandler?.apply {
                subtitleText = findViewById(R.id.tvTotalAmountDisplay)
                tenureContainer = findViewById(R.id.rlEmiTenuresLayout)
                emiContainer = findViewById(R.id.rlEmiInstallment)
                subtitleView = findViewById(R.id.tvEmiInterest)
                selectedText = findViewById(R.id.tvSelectInstallment)
                tenureLabel = findViewById(R.id.tvSelectEmiInstallment)
                badgeText = findViewById(R.id.tvNoCostEmi)
                errorText = findViewById(R.id.tvEmiCashBackText)

                emiContainer?.setOnClickListener(this)
                viewModel = cardTenureViewModel
                emiContainer?.onFocusChangeListener = this
            }

            summaryTitleLayout = findViewById(R.id.tv_si_summary_title_layout)
            summaryTitle = findViewById(R.id.tv_si_summary_title)

            cardImage = findViewById(R.id.ivEmiIcon)
            footerEmiName = findViewById(R.id.tvFooterEmiName)

            emiSummaryLayout = findViewById(R.id.emiSummary)
            processingFeeLayout = findViewById(R.id.emiSummaryProcessingFee)
            // Both summary layouts contain a view with the same title id, so each lookup is scoped
            // to its own layout to get two separate TextViews.
            emiSummaryTitle = emiSummaryLayout?.findViewById(R.id.tv_emi_summary_title)
            processingFeeTitle = processingFeeLayout?.findViewById(R.id.tv_emi_summary_title)

            val selectedOfferAndRevokeOfferText: TextView? = findViewById(R.id.tvOfferDetails)
            val offerTitleText: TextView? = findViewById(R.id.tvOfferTitle)

            payButton = findViewById(R.id.btnPay)
            transparentView = findViewById(R.id.transparentView)
            addCardScrollView = findViewById(R.id.scrollViewAddCard)
            addCardLayout = findViewById(R.id.llAddCard)

            // Save card view
            saveCardCheckBox = findViewById(R.id.switchSaveCard)

            // The qualified this is needed because the receiver here is rootView; the fragment's
            // onClick handles btnPay, transparentView and ivSavedCardNudge.
            payButton?.setOnClickListener(this@EmiTenureFragment)
            transparentView?.setOnClickListener(this@EmiTenureFragment)

            // Save Card Nudge setup
            savedCardNudgeIcon = findViewById(R.id.ivSavedCardNudge)
            saveCardLayout = findViewById(R.id.rlSwitchSaveCard)
            savedCardNudgeIcon?.setOnClickListener(this@EmiTenureFragment)

            saveCardCheckBox?.setOnCheckedChangeListener(this@EmiTenureFragment)

            // The pay button takes the primary and text colors from SdkUiInitializer.apiLayer's
            // config, which may be null at either step.
            ViewUtils.updateBackgroundColor(requireContext(), payButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
            ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        }


        //EMI view models
        observeViewModels()

        //Observe viewModels
        cardInfoHandler?.observeViewModel(requireActivity())

        // The card, summary and offer handlers observe only when the card view model exists; the
        // offer handler also needs the shared view model.
        cardTenureViewModel?.let {
            saveCardHandler?.observeViewModel(requireContext())
            summaryHandler?.observeViewModel(it, requireContext())
            offerViewModel?.let { checkoutViewModel ->
                emiSheetHandler?.observeOffers(requireContext(), checkoutViewModel)
            }
        }

        // These two handlers are null unless their state's branch created them, so the calls do
        // nothing for other layouts.
        cardNumMobileHandler?.bindObservers(requireContext())
        panHandler?.observeViewModel(requireContext())

        return rootView
    }

    /**
     * Tap handler for the pay button, overlay, nudge icon and the two offer controls; each case
     * acts mostly through the two view models.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnPay -> {
                // This debounces repeated taps so prepareEmiPayment is not triggered twice.
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    ViewUtils.hideSoftKeyboard(requireActivity())
                    // The checkbox state is copied onto the current option before the branch
                    // below, so prepareEmiPayment sees the user's choice.
                    saveCardCheckBox?.run {
                        cardTenureViewModel?.currentEmiOption?.shouldSaveCard = isChecked
                    }
                    // If the save-card row is visible and unchecked, the nudge is shown instead of
                    // paying. If the row is hidden or checked, or the checkbox was not found,
                    // payment starts right away.
                    if(saveCardLayout?.visibility == View.VISIBLE && saveCardCheckBox?.isChecked == false){
                        cardTenureViewModel?.showSaveCardNudge()
                    } else {
                        cardTenureViewModel?.prepareEmiPayment()
                    }
                }
            }

            // Same three steps as onRemoveOffer: hide the change-offer view, request a fresh EMI
            // calculation, then mark the offer as not applied.
            R.id.tvRemoveOfferButton -> {
                if (MultipleClickHandler.isSafeOnClickListener()) {
                    offerViewModel?.showChangeOfferView(false)
                    cardTenureViewModel?.requestEmiCalculation()
                    cardTenureViewModel?.updateOfferApplied(false)
                }
            }

            // Setting tooltipVisible to false makes its observer remove the layout listener, hide
            // this overlay and re-enable scrolling.
            R.id.transparentView ->{
                cardTenureViewModel?.tooltipVisible?.value = false
                cardTenureViewModel?.inputChanged?.value = true
            }

            // nudgeDismissed is set before layoutResId, so isBackMode is already true when the
            // nudge sheet inflates and setupSaveCardNudge shows the Back button.
            R.id.ivSavedCardNudge -> {
                cardTenureViewModel?.run {
                    nudgeVisible.value = true
                    nudgeDismissed.value = true
                    layoutResId.value = R.layout.save_card_nudge_bottomsheet
                }
            }

            R.id.tvOfferDetails -> {
                offerViewModel?.showSkuDetails(true)
            }
        }
    }

    /**
     * Called by the offer handler; it runs the same steps as tapping tvRemoveOfferButton.
     */
    override fun onRemoveOffer() {
        offerViewModel?.showChangeOfferView(false)
        cardTenureViewModel?.requestEmiCalculation()
        cardTenureViewModel?.updateOfferApplied(false)
    }

    override fun onOfferDetailsClick() {
        offerViewModel?.showSkuDetails(true)
    }

    /**
     * Runs for every sheet layout, so both setup methods run each time; lookups for views a layout
     * lacks return null and are skipped.
     */
    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        setupEmiTenures(view)
        setupSaveCardNudge(view)
    }

    override fun handleBottomSheetClose() {
        bottomSheet?.dismiss()
    }

    override fun bottomSheetDetach() {}

    override fun bottomSheetAttach() {}

    /**
     * Shows a snackbar for either state and stores the choice on the current option at once, not
     * only when pay is pressed.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id){
            R.id.switchSaveCard -> {
                if(!isChecked)
                    ViewUtils.showSnackBar(resources.getString(R.string.payu_this_card_will_not_be_saved), R.drawable.payu_cards_placeholder, activity)
                else
                    ViewUtils.showSnackBar(resources.getString(R.string.payu_this_card_will_be_saved), R.drawable.payu_cards_placeholder, activity)

                cardTenureViewModel?.currentEmiOption?.shouldSaveCard = isChecked
            }
        }
    }

    /**
     * Registers every LiveData observer. Each mirrors view model state into the views, forwards it
     * to the offer view model, or calls back into the card view model.
     */
    private fun observeViewModels(){
        // Null or empty text leaves the title as it was; this observer only ever makes the title
        // visible.
        cardTenureViewModel?.tenureText?.observe(viewLifecycleOwner){ text ->
            text?.takeIf { it.isNotEmpty() }?.let {
                summaryTitleLayout?.visibility = View.VISIBLE
                summaryTitle?.text = it
            }
        }

        // Observed without any visible effect
        cardTenureViewModel?.emiOfferAvailable?.observe(viewLifecycleOwner){ _ -> }

        // The pay button's enabled state follows submitEnabled for every emitted value.
        cardTenureViewModel?.submitEnabled?.observe(viewLifecycleOwner){ enabled ->
            if(enabled) ViewUtils.enableView(payButton)
            else ViewUtils.disableView(payButton)
        }

        // cardImageDetails supplies the image, while cardImageUrl's value is set as the footer
        // name text.
        cardTenureViewModel?.cardImageDetails?.observe(viewLifecycleOwner) { imgUrl ->
           ImageViewUtils.setImage(cardImage, imgUrl)
        }

        cardTenureViewModel?.cardImageUrl?.observe(viewLifecycleOwner) { imgUrl ->
            footerEmiName?.text = imgUrl
        }

        // These observers are bound to the fragment's view lifecycle. Every element must be an
        // EMIOption, or the cast throws.
        cardTenureViewModel?.emiOptionsLiveData?.observe(viewLifecycleOwner){ paymentOptionList ->

            emiOptions = ArrayList()
            // A new list is built from each element's clone() result, so this list is never the
            // LiveData's own instance.
            paymentOptionList?.forEach { paymentOption: PaymentOption? ->
                emiOptions?.add((paymentOption as EMIOption).clone() as EMIOption)
            }
        }

        //show/hide emi bottom sheet
        cardTenureViewModel?.layoutResId?.observe(viewLifecycleOwner){ layoutResId ->
            if(!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                bottomSheet = RoundedCornerBottomSheet.newInstance(layoutResId)
                bottomSheet?.show(
                    requireActivity().supportFragmentManager,
                    bottomSheet?.tag
                )
                bottomSheet?.setListener(this@EmiTenureFragment)
            }
        }

        // Selecting a tenure closes the current sheet; the next observer does the same on the same
        // value.
        cardTenureViewModel?.emiTenureSelected?.observe(viewLifecycleOwner){
            if(it){
                bottomSheet?.dismiss()
            }
        }

        cardTenureViewModel?.emiTenureSelected?.observe(viewLifecycleOwner){ enabled ->
            if(enabled){
                bottomSheet?.dismiss()
            }
        }

        cardTenureViewModel?.progressDialogVisible?.observe(viewLifecycleOwner){ showLoader ->
            if(showLoader) ViewUtils.showProgressDialog(context)
            else ViewUtils.hideProgressDialog()
        }

        // loading carries an event. Only a first delivery of true shows the loader; false, or an
        // event already handled, hides it.
        cardTenureViewModel?.loading?.observe(viewLifecycleOwner){ showLoader ->
            if(showLoader.contentIfNotHandled == true)  ViewUtils.showProgressDialog(context)
            else ViewUtils.hideProgressDialog()
        }

        // A null text hides the whole summary row, and a non-null text shows it.
        cardTenureViewModel?.emiSummaryText?.observe(viewLifecycleOwner){ emiProcessingText ->
            if (emiProcessingText != null) {
                emiSummaryLayout?.visibility = View.VISIBLE
                emiSummaryTitle?.text = emiProcessingText
            } else emiSummaryLayout?.visibility = View.GONE
        }

        // Works the same way as the summary row: null hides the processing-fee row.
        cardTenureViewModel?.processingFeeText?.observe(viewLifecycleOwner){ processingFeeText ->
            if (processingFeeText != null) {
                processingFeeLayout?.visibility = View.VISIBLE
                processingFeeTitle?.text = processingFeeText
            } else processingFeeLayout?.visibility = View.GONE
        }

        // A retry flag of true revalidates the offer, passing "EMI" as the mode code.
        offerViewModel?.couponAppliedLiveData?.observe(viewLifecycleOwner){ retry ->
            if(retry) cardTenureViewModel?.validateOffer("EMI")
        }

        //handle offer change
        offerViewModel?.showChangeOfferLiveData?.observe(viewLifecycleOwner){ avail ->
            if ((!InternalConfig.isPaymentOptionSelected ||
                        InternalConfig.selectedOfferInfo?.isValidated == true) && avail) {

                // Only an empty baseline is refilled, so later passes filter the same first list
                // rather than an earlier result.
                if (filteredEmiOptions.isNullOrEmpty()) filteredEmiOptions = emiOptions
                var filteredOptions: ArrayList<PaymentOption>? = null

                // When offerViewModel is null, filteredOptions stays null and emiOptions becomes
                // null on the next line.
                offerViewModel?.let {
                    filteredOptions = OfferFilterManager.handleEMITenureOnOfferSelection(filteredEmiOptions)
                    if (filteredOptions.isNullOrEmpty()) {
                        it.showChangeOfferView(false)
                        filteredOptions = filteredEmiOptions
                    }
                }
                emiOptions = filteredOptions

                // The filtered list also becomes the card view model's payment option list.
                emiOptions?.let { options ->
                    cardTenureViewModel?.paymentOptionList = options
                }

                // Collects the keys of the selected offer's offer map into a list of ids.
                val offerIds: MutableList<String> = ArrayList()
                InternalConfig.selectedOfferInfo?.offerMap?.keys?.let { keys ->
                    for (i in keys) {
                        offerIds.add(i)
                    }
                }
            } else {
                // Restores the baseline only when it is non-empty; otherwise emiOptions and the
                // view model list are left unchanged.
                val previousOptions = filteredEmiOptions
                if(!previousOptions.isNullOrEmpty()) {
                    emiOptions = previousOptions
                    cardTenureViewModel?.paymentOptionList = previousOptions
                }
            }
        }

        // Each event is consumed once. true shows the change-offer view, and false hides it and
        // also marks the offer as not applied.
        cardTenureViewModel?.offerApplied?.observe(viewLifecycleOwner){ show ->
            show.contentIfNotHandled?.let{ flag ->
                offerViewModel?.showChangeOfferView(flag)
                if(!flag) cardTenureViewModel?.updateOfferApplied(false)
            }
        }

        cardTenureViewModel?.selectedEmiOptionLiveData?.observe(viewLifecycleOwner) { option ->
            selectedEmiOption = option
        }

        // Pushes the new amount with the selected option's tax and charges. isOfferApplied is true
        // when an instant discount exists or emiOfferInfo is set.
        cardTenureViewModel?.emiAmountValue?.observe(viewLifecycleOwner) { amount ->
            offerViewModel?.let {
                it.updateAmounts(
                    amount,
                    taxValFlat = selectedEmiOption?.gst ?: 0.0,
                    taxValPer = selectedEmiOption?.gstPercentageValue,
                    cfFromRes = selectedEmiOption?.additionalCharge ?: 0.0,
                    isOfferApplied = InternalConfig.selectedOfferInfo?.totalInstantDiscount != null || InternalConfig.emiOfferInfo != null
                )
            }
        }

        // Each new request body is passed straight to calculateEmi.
        cardTenureViewModel?.calculateEmiRequest?.observe(viewLifecycleOwner) { body ->
            cardTenureViewModel?.calculateEmi(body)
        }

        // Any emitted value, true or false, starts prepareEmiPayment.
        cardTenureViewModel?.emiOptionsVisible?.observe(viewLifecycleOwner){ hideIt ->
            cardTenureViewModel?.prepareEmiPayment()
        }

        // Any emitted value hides the SKU details.
        cardTenureViewModel?.emiFormVisible?.observe(viewLifecycleOwner){ hide ->
            offerViewModel?.showSkuDetails(false)
        }

        // The emitted code is passed as the mode for offer validation.
        cardTenureViewModel?.paymentModeLiveData?.observe(viewLifecycleOwner){ code ->
            cardTenureViewModel?.validateOffer(code)
        }

        // Every emission shows the same snackbar, whatever the value.
        cardTenureViewModel?.emiAmountChanged?.observe(viewLifecycleOwner){ changed ->
            ViewUtils.showSnackBar(
                requireContext().resources.getString(R.string.payu_tenure_revisit_message),
                R.drawable.payu_emi,
                requireActivity()
            )
        }

        // true attaches the overlay through showAddCardView. false removes the listener and
        // overlay and gives touches back to the scroll view.
        cardTenureViewModel?.tooltipVisible?.observe(viewLifecycleOwner) { show ->
            if(show) showAddCardView()
            else {
                ViewUtils.removeViewTreeListener(keyboardLayoutListener, addCardLayout)
                transparentView?.visibility = View.GONE
                addCardScrollView?.setOnTouchListener(null)
            }
        }

        // A first delivery of true shows the offer dialog for the shared selected payment option
        // and marks the offer as applied.
        cardTenureViewModel?.offerApplicable?.observe(viewLifecycleOwner){ show ->
            if(show.contentIfNotHandled == true){
                OfferAppliedDialog(requireContext()).showOfferAppliedDialog(offerViewModel?.selectedPaymentOption)
                cardTenureViewModel?.updateOfferApplied(true)
            }
        }

        // A snackbar appears only when an offer is selected, using its failure reason or a default
        // string. The applied flag is cleared whether or not the snackbar shows.
        cardTenureViewModel?.offerMessage?.observe(viewLifecycleOwner){ showFailureSnack ->
            if(showFailureSnack.first.contentIfNotHandled == true){
                if(InternalConfig.selectedOfferInfo != null){
                    val messageStr = InternalConfig.selectedOfferInfo?.failureReason
                        ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this)
                    ViewUtils.showSnackBar(
                        messageStr,
                        R.drawable.verification,
                        requireActivity(),
                        R.color.payu_color_FCE9E9
                    )
                }
                cardTenureViewModel?.updateOfferApplied(false)
            }
        }

        // Hides the keyboard whenever the nudge becomes visible.
        cardTenureViewModel?.nudgeVisible?.observe(viewLifecycleOwner){ showNudge ->
            if(showNudge == true) ViewUtils.hideSoftKeyboard(activity)
        }

        // This visibility is what the pay button checks to decide between showing the nudge and
        // paying.
        cardTenureViewModel?.saveCardVisible?.observe(viewLifecycleOwner){ visible ->
            if(visible) saveCardLayout?.visibility = View.VISIBLE
            else saveCardLayout?.visibility = View.GONE
        }

        cardTenureViewModel?.nudgeDismissed?.observe(viewLifecycleOwner){ backMode ->
            isBackMode = backMode
        }

        // A first delivery of true recalculates EMI for all selected offer keys and the view
        // model's bank codes. The amount is parsed from the payment params, giving 0.0 when it is
        // missing or not a number.
        cardTenureViewModel?.offerChanged?.observe(viewLifecycleOwner){ event ->
            if(event.contentIfNotHandled == true){
                val requiredIds: MutableList<String> = ArrayList()
                InternalConfig.selectedOfferInfo?.offerMap?.keys?.let { keys ->
                    for (i in keys) {
                        requiredIds.add(i)
                    }
                }
                cardTenureViewModel?.calculateEmi(
                    CalculateEmiRequest(
                        bankCodes = cardTenureViewModel?.getBankCodes() ?: emptyList(),
                        allBanks = false,
                        offerKey = requiredIds,
                        amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull() ?: 0.0,
                    )
                )
            }
        }
    }

    /**
     * Returns early for a null or empty list. The adapter is created once and reused, with later
     * sheets pushing the current list into it, and a tap on a row goes to selectEmiOption.
     */
    private fun setupEmiTenures(view: View) {
        if (emiOptions.isNullOrEmpty()) return
        val rvEmiTenures = view.findViewById<RecyclerView>(R.id.rvEmiTenures)
        val closeIcon = view.findViewById<ImageView>(R.id.ivCloseIcon)
        closeIcon?.setOnClickListener {
            bottomSheet?.dismiss()
        }
        rvEmiTenures?.layoutManager = LinearLayoutManager(context)
        if (tenuresAdapter == null) {
            tenuresAdapter = EmiTenuresAdapter(emiOptions) { emiOption: EMIOption?, tenure: String, totalAmount: String ->
                cardTenureViewModel?.selectEmiOption(emiOption, tenure, totalAmount)
            }
        } else {
            // emiOptions cannot be null here because of the early return at the top.
            tenuresAdapter?.setList(emiOptions!!)
        }
        rvEmiTenures?.adapter = tenuresAdapter
    }

    /**
     * The touch lint check is suppressed because the scroll view's touch listener never calls
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showAddCardView() {
        // Any earlier listener is removed before attaching a new one, so repeated tooltip events
        // do not stack listeners.
        ViewUtils.removeViewTreeListener(keyboardLayoutListener, addCardLayout)
        keyboardLayoutListener =ViewUtils.attachViewTreeListener(addCardLayout,transparentView)
        transparentView?.visibility = View.VISIBLE
        // Returning true consumes every touch, so the scroll view stays still while the overlay is
        // shown.
        addCardScrollView?.setOnTouchListener { _, _ -> true }
    }

    /**
     * Sets up the nudge sheet's button colors, then its labels and actions, which depend on
     * isBackMode at inflation time.
     */
    private fun setupSaveCardNudge(view: View) {
        saveCardNudgePayButton = view.findViewById(R.id.btnSaveCardNudgePayNow)
        continueWithoutSavingText = view.findViewById(R.id.tvContinueWithoutSaving)

        ViewUtils.updateBackgroundColor(requireContext(), saveCardNudgePayButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        ViewUtils.updateButtonTextColor(saveCardNudgePayButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        // In back mode the button reads Back, the continue link is hidden, and tapping only marks
        // the tenure selected without starting payment.
        if(isBackMode) {
            saveCardNudgePayButton?.text = resources.getString(R.string.payu_back)

            continueWithoutSavingText?.visibility = View.GONE

            saveCardNudgePayButton?.setOnClickListener {
                cardTenureViewModel?.markTenureSelected()
            }
        } else {
            saveCardNudgePayButton?.text = resources.getString(R.string.payu_save_card_and_pay)

            // Save-and-pay sets shouldSaveCard, sets emiTenureSelected to true, whose observer
            // closes the sheet, and then starts payment.
            saveCardNudgePayButton?.setOnClickListener {
                cardTenureViewModel?.let { viewModel ->
                    if (!isBackMode) viewModel.currentEmiOption?.shouldSaveCard = true
                    viewModel.emiTenureSelected.value = true
                }
                cardTenureViewModel?.prepareEmiPayment()
            }

            // Continue-without-saving marks the tenure selected and pays, leaving shouldSaveCard
            // as the checkbox last set it.
            continueWithoutSavingText?.setOnClickListener {
                cardTenureViewModel?.markTenureSelected()
                cardTenureViewModel?.prepareEmiPayment()
            }
        }
    }

    companion object
}
