/*
 * Shows a user's saved payment cards in a list, for both the normal card screen and a manage
 * screen that lets cards be deleted. Fragment arguments pick the mode. onCreateView wires the
 * views and gets an activity-scoped PaymentViewModel and a fragment-scoped SavedCardsViewModel,
 * then mirrors that view model's LiveData into view visibility, text and adapter contents. Tapping
 * a card opens a bottom sheet that confirms deletion. A global-layout listener leads to
 * observeLayoutHeight, which records the measured height in SnackbarHelper and then calls
 * loadSavedCards. Moving to another screen is done by posting a FragmentInfo to the activity view
 * model's fragmentRequest.
 */
package com.payu.ui.view.fragments

import android.app.ProgressDialog
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardScheme
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.SavedCardsAdapter
import com.payu.ui.model.managers.ConnectivityReceiverHolder
import com.payu.ui.model.models.FragmentInfo
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.HexColorValidator
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.model.widgets.BottomSheetLayoutFragment
import com.payu.ui.viewmodel.BankDetailsViewModelFactory
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.SavedCardsViewModel
import java.util.concurrent.TimeUnit

/**
 * Acts as its own click listener for the manage text, as the bottom-sheet listener for the delete
 * sheet, and as the adapter's listener for taps on saved cards.
 */
class SavedCardsFragment : Fragment(), View.OnClickListener,
    BottomSheetLayoutFragment.BottomSheetListener, SavedCardsAdapter.SavedOptionsListener {

    /**
     * Shared with the host activity through ViewModelProvider(activity); it carries
     * fragmentRequest, refreshSavedOptions and the alternate-flow card list.
     */
    var activityViewModel: PaymentViewModel? = null
    var cardsViewModel: SavedCardsViewModel? = null
    /**
     * Starts as an empty list and is only replaced by a non-null argument list, so the
     * savedCards!! in onCreateView does not throw.
     */
    var savedCards: ArrayList<PaymentMode>? = ArrayList()
    var recyclerView: RecyclerView? = null
    var adapter: SavedCardsAdapter? = null
    var transparentLayer: RelativeLayout? = null
    var savedCardText: TextView? = null
    var viewMoreCardsLayout: RelativeLayout? = null
    var viewMoreCardsText: TextView? = null
    var manageText: TextView? = null
    var siSummaryTitle: TextView? = null
    var siSummaryTitleLayout: RelativeLayout? = null
    var addNewCardHeader: RelativeLayout? = null
    var manageOptionsLayout: RelativeLayout? = null
    var savedCardsHeaderLayout: RelativeLayout? = null
    /**
     * True when the caller asked for the add-card header to be hidden; it also changes which
     * strings and which SnackbarHelper height field observeLayoutHeight uses.
     */
    var shouldHideAddCard: Boolean = false
    var bottomSheet: BottomSheetLayoutFragment? = null
    var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * True when this instance is the manage screen, which is opened from onClick with
     * should_show_manage_cards set.
     */
    var showManageCards: Boolean = false
    /**
     * Selects the flow: "Cards" or the alternate value checked throughout; it is passed on to
     * loadSavedCards and to the add-card screen.
     */
    var  initiatedFrom:String = "Cards"
    var accessSavedOptionText: TextView ? = null
    var pendingPosition: Int = 0
    /**
     * Stays null until isLayoutMeasured reports true in observeLayoutHeight; the loadSavedCards
     * calls unwrap it with !!.
     */
    var cardsLayoutHeight: Int? = null

    /**
     * Reads the options from the arguments; without arguments every default above stays in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val savedCardPaymentMode = it.getParcelableArrayList<PaymentMode>("PayUSavedCards")
            shouldHideAddCard = it.getBoolean("should_hide_add_card")
            if (it.get("initiated_from") != null) {
                // The null check above means this only overrides the "Cards" default when the key
                // is present.
                initiatedFrom = it.getString("initiated_from").toString()
            }
            showManageCards = it.getBoolean("should_show_manage_cards")

            if (savedCardPaymentMode != null) {
                savedCards = savedCardPaymentMode
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_card, container, false)
        recyclerView = view?.findViewById(R.id.rcvSavedCards)
        transparentLayer = view?.findViewById(R.id.rvTransparent)
        viewMoreCardsLayout = view?.findViewById(R.id.viewMoreCards)
        manageText = view?.findViewById(R.id.tvManage)
        viewMoreCardsText = view?.findViewById(R.id.viewMoreCardsText)
        addNewCardHeader = view?.findViewById(R.id.rlHeaderAddNewCard)
        manageOptionsLayout = view?.findViewById(R.id.rlManageSavedOptions)
        savedCardsHeaderLayout = view?.findViewById(R.id.rlSavedCardsHeader)
        savedCardText = view?.findViewById(R.id.tvSavedCardTxt)
        siSummaryTitle = view?.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = view?.findViewById(R.id.tv_si_summary_title_layout)
        accessSavedOptionText = view?.findViewById(R.id.tvAccessSavedOption)
        val otherMethodOptionLayout = view?.findViewById<RelativeLayout>(R.id.rlOtherOption)
        manageText?.let {
            it.setOnClickListener(this)
        }
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                // Scoped to the activity, so this fragment sees the same instance as the activity
                // and other fragments.
                activityViewModel = activity?.let { parent ->
                    ViewModelProvider(parent).get(PaymentViewModel::class.java)
                } ?: throw Exception("Invalid Activity")
                val params = HashMap<String, Any>()
                params["PayUSavedCards"] = savedCards!!
                // The factory receives the current card list under the same key used in the
                // arguments bundle.
                val paymentViewModelFactory = BankDetailsViewModelFactory(
                    activity?.application!!,
                    params
                )
                cardsViewModel = ViewModelProvider(this, paymentViewModelFactory).get(
                    SavedCardsViewModel::class.java
                )
                // These values are set before the observers are registered, but LiveData passes
                // the latest value to an observer once its owner becomes active, so the manage
                // state still reaches the views.
                if (showManageCards && cardsViewModel != null) {
                    cardsViewModel?.enableManageMode()
                    cardsViewModel?.hideAddCardHeader?.value = true
                    cardsViewModel?.showManageOptions?.value = true
                    cardsViewModel?.isManageMode?.value = true
                    cardsViewModel?.hideSavedCardsHeader?.value = true
                }

            }
        }

        // Each layout pass of the transparent layer reaches SavedCardsLayoutListener;
        // observeLayoutHeight removes the listener stored in globalLayoutListener once a height is
        // known.
        transparentLayer?.viewTreeObserver?.addOnGlobalLayoutListener(SavedCardsLayoutListener(this))

        //region ::::OBSERVE CARDS VIEWMODEL::::
        observeCardsViewModel()
        //endregion

        /*
         * setting text for add card option in different flows
         */
        if (cardsViewModel != null) {
            // Only the two known flow values change the add-card label and the manage link; any
            // other initiatedFrom leaves both LiveData values as they were.
            if (initiatedFrom == "Cards") {
                cardsViewModel?.addCardText?.value =
                    cardsViewModel?.context?.getString(R.string.payu_add_new_card_small)
            } else if (initiatedFrom == "Sodexo") {
                cardsViewModel?.addCardText?.value =
                    cardsViewModel?.context?.getString(R.string.payu_add_new_sodexo_card_small)
            }

            if (initiatedFrom == "Cards") {
                cardsViewModel?.showManageText?.value = true
            } else if (initiatedFrom == "Sodexo") {
                cardsViewModel?.showManageText?.value = false
            }
        }

        viewMoreCardsLayout?.setOnClickListener {
            activity?.let { parent ->
                if (!parent.isFinishing) {
                    viewMoreCardsText?.text.toString() ==
                            parent.applicationContext.getString(R.string.payu_view_more_cards)
                }
            }
            // The current label text is passed along so the view model can tell whether the list
            // should grow or shrink.
            cardsViewModel?.onViewMoreClicked(viewMoreCardsText?.text.toString())
        }

        addNewCardHeader?.setOnClickListener {
            activity?.let { parent ->
                if (!parent.isFinishing) {
                    val applicationContext = requireActivity().applicationContext
                    CtaTracker.isCtaClicked = true
                    val analyticsMap = HashMap<String, Any>()
                    // Seconds elapsed since the last tracked call to action, kept as a string; for
                    // example 2500 ms gives "2".
                    val timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(
                        System.currentTimeMillis() - CtaTracker.lastCtaTime
                    ).toString()
                    analyticsMap["Time"] = timeInSeconds
                    // Derived from the truncated seconds, so 2500 ms elapsed is reported as 2000,
                    // not 2500.
                    analyticsMap["Time milliseconds"] = timeInSeconds.toInt() * 1000
                    analyticsMap["CTA name"] = "Add Card"
                    analyticsMap["CTA page"] = "L2${PaymentType.CARD}"
                    analyticsMap["CTA type"] = "Action"
                    analyticsMap["Offer applied"] = false
                    AnalyticsTracker.trackEvent(applicationContext, "L2 Proceed clicked", analyticsMap)
                    // Resets the reference time so the next call to action measures from this tap.
                    CtaTracker.lastCtaTime = System.currentTimeMillis()
                }
            }
            val cardFragment = FragmentInfo()
            cardFragment.fragment = createAddCardFragment()
            // Posting to the shared fragmentRequest is how this fragment asks for navigation to
            // the add-card screen.
            activityViewModel?.fragmentRequest?.value = cardFragment
        }

        // Either flag hides the header at the start; the hideAddCardHeader observer can change it
        // later.
        if (shouldHideAddCard || showManageCards) {
            addNewCardHeader?.visibility = View.GONE
        } else {
            addNewCardHeader?.visibility = View.VISIBLE
        }

        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                recyclerView?.layoutManager = LinearLayoutManager(activity)
                // The adapter starts empty and is filled by the isManageMode, updatedSavedCards
                // and alternate-flow list observers.
                adapter = SavedCardsAdapter(context, activityViewModel!!, this, ArrayList(), false)
                recyclerView?.adapter = adapter
            }
        }
        return view
    }

    /**
     * Only the manage text is handled; the tap opens a new instance of this fragment in manage
     * mode, with the view model's current list.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvManage -> {
                if (activity != null && !requireActivity().isFinishing) {
                    val fragmentRequest = activityViewModel?.fragmentRequest
                    if (fragmentRequest != null) {
                        val cardFragment = FragmentInfo()
                        val manageCardsFragment = SavedCardsFragment()
                        val bundle = Bundle()
                        // The new instance gets cardsViewModel.savedCardsList rather than this
                        // instance's original argument list.
                        bundle.putParcelableArrayList("PayUSavedCards", cardsViewModel?.savedCardsList)
                        bundle.putBoolean("should_hide_add_card", shouldHideAddCard)
                        bundle.putBoolean("should_show_manage_cards", true)
                        manageCardsFragment.arguments = bundle
                        cardFragment.fragment = manageCardsFragment

                        val applicationContext = requireActivity().applicationContext
                        // Requires savedCards to have at least one entry with a non-null type;
                        // otherwise get(0) or the !! throws before navigation happens.
                        val paymentType = savedCards?.get(0)?.type!!
                        val analyticsMap = HashMap<String, Any>()
                        val timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(
                            System.currentTimeMillis() - CtaTracker.lastCtaTime
                        ).toString()
                        analyticsMap["Time"] = timeInSeconds
                        analyticsMap["Time milliseconds"] = timeInSeconds.toInt() * 1000
                        analyticsMap["CTA type"] = "Action"
                        analyticsMap["CTA page"] = "L2 $paymentType"
                        analyticsMap["CTA name"] = "Manage Cards"
                        AnalyticsTracker.trackEvent(applicationContext, "Manage Card", analyticsMap)
                        CtaTracker.lastCtaTime = System.currentTimeMillis()

                        // Navigation is requested only after the analytics event has been sent and
                        // lastCtaTime reset.
                        fragmentRequest.value = cardFragment
                    }
                }
            }
        }
    }

    /**
     * Fills the delete confirmation sheet with the card held in selectedSavedCard, which
     * onSavedCardClicked stores when a card is tapped.
     */
    override fun onSheetReady(view: View, roundedCornerBottomSheet: BottomSheetLayoutFragment) {
        val cardImage = view.findViewById<ImageView>(R.id.ivCardIssuerIcon)
        val bankName = view.findViewById<TextView>(R.id.tvBankName)
        val cardType = view.findViewById<TextView>(R.id.tvCardScheme)
        val cardNumber = view.findViewById<TextView>(R.id.tvCardNumber)
        val yesButton = view.findViewById<TextView>(R.id.tvYes)
        val noButton = view.findViewById<Button>(R.id.btnNo)
        val otherOptionLayout = view.findViewById<RelativeLayout>(R.id.rlOtherOption)

        // The No button takes the configured primary and text colours, with
        // R.color.one_payu_colorPrimary as the fallback tint.
        SnackbarHelper.applyBackgroundTint(
            requireContext(),
            noButton,
            SdkUiInitializer.apiLayer?.config?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        SnackbarHelper.applyTextColor(noButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)

        var card1 = cardsViewModel?.selectedSavedCard
        // Without a view model or a selected card, the sheet keeps its layout defaults and neither
        // button gets a click handler.
        if (cardsViewModel != null && card1 != null) {

            // Groups the card number digits for display depending on the card scheme
            var cardNumberString = card1.cardNumber
            val cardScheme = card1.cardBinInfo?.cardScheme
            if (cardScheme != null) {
                // For example, the first branch turns "123456789012345" into "1234 567890 12345",
                // and the regex branch turns "1234567812345678" into "1234 5678 1234 5678" with no
                // trailing space, because the lookahead skips the last group.
                cardNumberString = when (cardScheme) {
                    CardScheme.AMEX -> "${cardNumberString?.substring(0, 4)} " +
                            "${cardNumberString?.substring(4, 10)} " +
                            "${cardNumberString?.substring(10)}"
                    else -> cardNumberString?.replace(Regex("....(?!$)"), "$0 ")
                }
            }

            cardNumber.text = cardNumberString
            // A blank bank name hides its row rather than leaving an empty line.
            if (card1.bankName.trim().isNotEmpty()) {
                bankName.text = card1.bankName
            } else {
                bankName.visibility = View.GONE
            }

            cardType.text = card1.cardBinInfo?.cardType?.typeName
            cardType.visibility = View.VISIBLE

            /* Sets Card Logo */
            val savedCardImage = ImageParam(card1, true, R.drawable.payu_cards_placeholder)

            // The image may arrive in either form; other DrawableType values leave the placeholder
            // shown.
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                savedCardImage,
                object : OnFetchImageListener {
                    override fun onImageGenerated(result: ImageDetails) {
                        if (cardImage != null) {
                            if (result.type == DrawableType.Bitmap) {
                                cardImage.setImageBitmap(result.image as Bitmap)
                            } else if (result.type == DrawableType.PictureDrawable) {
                                // Picture-based drawables are drawn on a software layer, since
                                // hardware-accelerated canvases may not render Picture content.
                                cardImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                                cardImage.setImageDrawable(result.image as Drawable)
                            }
                        }
                    }
                }
            )

            // When online, the sheet is closed through the dismissBottomSheet LiveData, and the
            // delete request passes the view model, which handles the outcome.
            yesButton.setOnClickListener {
                activity?.let { parent ->
                    if (!parent.isFinishing) {
                        if (SnackbarHelper.isNetworkAvailable(context!!)) {
                            SnackbarHelper.dismissSnackbar()
                            cardsViewModel?.let { viewModel ->
                                viewModel.dismissBottomSheet.value = true
                                val selectedCard = viewModel.selectedSavedCard
                                if (selectedCard != null) {
                                    SdkUiInitializer.apiLayer?.deleteSavedOption(selectedCard, viewModel)
                                }
                            }
                        } else {
                            // When offline, a connectivity receiver is registered on the
                            // application context and stored in ConnectivityReceiverHolder, so it
                            // can be found later.
                            roundedCornerBottomSheet.dismiss()
                            val applicationContext = context!!.applicationContext
                            val networkReceiver = ConnectivityReceiverHolder.NetworkChangeReceiver()
                            ConnectivityReceiverHolder.networkReceiver = networkReceiver
                            applicationContext?.registerReceiver(
                                networkReceiver,
                                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                            )
                            SnackbarHelper.showSnackbar(
                                resources.getString(R.string.payu_no_internet_connection),
                                R.drawable.payu_no_internet,
                                activity
                            )
                        }
                    }
                }
            }
            noButton.setOnClickListener {
                activity?.let { parent ->
                    if (!parent.isFinishing) {
                        // This closes the sheet stored in bottomSheet, which onSavedCardClicked
                        // set to the sheet now showing.
                        bottomSheet?.dismiss()
                    }
                }
            }
        }
    }

    override fun onSheetCancelled() {

    }

    /**
     * SnackbarHelper keeps its snackbar and progress dialog in shared static fields; clearing them
     * here stops them from outliving this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (SnackbarHelper.snackbar != null && SnackbarHelper.snackbar!!.isShown) {
            SnackbarHelper.snackbar?.dismiss()
            SnackbarHelper.snackbar = null
            SnackbarHelper.snackbarMessage = null
            SnackbarHelper.snackbarIcon = null
        }
        if (SnackbarHelper.progressDialog != null && SnackbarHelper.progressDialog!!.isShowing) {
            SnackbarHelper.progressDialog!!.dismiss()
            SnackbarHelper.progressDialog = null
        }
    }

    /**
     * The sheet is only shown while the activity is alive, but the selection is always stored,
     * because onSheetReady reads it from the view model.
     */
    override fun onSavedCardClicked(i: Int, savedCardOption: SavedCardOption) {
        if (activity != null && !requireActivity().isFinishing && !activity?.isDestroyed!!) {
            val deleteSheet = BottomSheetLayoutFragment()
            val bundle = Bundle()
            bundle.putInt("layoutId", R.layout.layout_delete_saved_option)
            deleteSheet.arguments = bundle
            bottomSheet = deleteSheet
            deleteSheet.show(requireActivity().supportFragmentManager, "savedCardBottomSheet")
            // The listener is attached right after show(); showing a dialog fragment is
            // asynchronous, so the sheet calls onSheetReady later.
            bottomSheet?.setBottomSheetListener(this)
        }
        cardsViewModel?.let{
                it.selectedSavedCard=savedCardOption
            it.selectedCardToken=savedCardOption.cardToken
        }
    }

    /**
     * Resets the shared heights so the next instance measures again instead of reusing stale
     * values.
     */
    override fun onDestroy() {
        super.onDestroy()
        SnackbarHelper.savedCardHeight = 0
        SnackbarHelper.savedCardHeightWithAddCard = 0
    }

    /**
     * Mirrors each LiveData of the view models into the views; it must run after cardsViewModel is
     * created, since every call is skipped when it is null.
     */
    fun observeCardsViewModel() {
        cardsViewModel?.hideAddCardHeader?.observe(viewLifecycleOwner) {
            if (!shouldHideAddCard || !showManageCards) {
                if (it) {
                    addNewCardHeader?.visibility = View.GONE
                } else {
                    addNewCardHeader?.visibility = View.VISIBLE
                }
            }
        }
        cardsViewModel?.showManageOptions?.observe(viewLifecycleOwner) {
            if (it) {
                manageOptionsLayout?.visibility = View.VISIBLE
            } else {
                manageOptionsLayout?.visibility = View.GONE
            }
        }
        cardsViewModel?.hideSavedCardsHeader?.observe(viewLifecycleOwner) {
            if (it) {
                savedCardsHeaderLayout?.visibility = View.GONE
            } else {
                savedCardsHeaderLayout?.visibility = View.VISIBLE
            }
        }
        // Manage mode shows allSavedCards, and normal mode shows savedCardsList; both unwrap with
        // !!, so the matching list must be set in the view model first.
        cardsViewModel?.isManageMode?.observe(viewLifecycleOwner) {
            if (it) {
                adapter?.updateList(cardsViewModel?.allSavedCards!!)
                adapter?.isManageMode = true
                adapter?.notifyDataSetChanged()
            } else {
                adapter?.updateList(cardsViewModel?.savedCardsList!!)
                adapter?.isManageMode = false
                adapter?.notifyDataSetChanged()
            }
        }
        cardsViewModel?.updatedSavedCards?.observe(viewLifecycleOwner) {
            if (activityViewModel != null && context != null) {
                adapter?.updateList(it)
                adapter?.notifyDataSetChanged()
            }
        }
        // With the add-card header hidden, this only asks for saved options to be refreshed;
        // otherwise, once no cards are left, it also replaces this screen with the add-card
        // screen.
        cardsViewModel?.noSavedCardsLeft?.observe(viewLifecycleOwner) {
            if (shouldHideAddCard) {
                activityViewModel?.refreshSavedOptions?.value = true
                activityViewModel?.refreshSavedOptions?.value = true
            } else if (it) {
                activityViewModel?.refreshSavedOptions?.value = true
                activityViewModel?.fragmentRequest?.let { fragmentRequest ->
                    val fragmentInfo = FragmentInfo()
                    fragmentInfo.fragment = createAddCardFragment()
                    // Not added to the back stack, so Back does not come back to an empty
                    // saved-cards list.
                    fragmentInfo.addToBackStack = false
                    fragmentInfo.tag = "ReplacedFragment"
                    fragmentRequest.value = fragmentInfo
                }
            }
        }
        cardsViewModel?.customNote?.observe(viewLifecycleOwner) {
            // A null or empty note, or manage mode, leaves the summary row as it was; this
            // observer never hides it again.
            if (it != null && it.isNotEmpty() && !showManageCards) {
                siSummaryTitleLayout?.visibility = View.VISIBLE
                siSummaryTitle?.text = it
            }
        }
        cardsViewModel?.dismissBottomSheet?.observe(viewLifecycleOwner) {
            if (it) {
                bottomSheet?.dismiss()
            }
        }
        // Shows the shared dialog, creating it once with the current context; the false branch
        // dismisses it and nulls it, so the next true builds a new dialog.
        cardsViewModel?.showProgressDialog?.observe(viewLifecycleOwner) {
            if (it) {
                context?.let { currentContext ->
                    if (SnackbarHelper.progressDialog == null) {
                        SnackbarHelper.progressDialog = ProgressDialog(currentContext)
                        SnackbarHelper.progressDialog!!.setMessage(currentContext.getString(R.string.payu_please_wait))
                        SnackbarHelper.progressDialog!!.setCancelable(false)
                        SnackbarHelper.progressDialog!!.show()
                    } else {
                        SnackbarHelper.progressDialog!!.show()
                    }
                }
            } else {
                if (SnackbarHelper.progressDialog != null && SnackbarHelper.progressDialog!!.isShowing) {
                    SnackbarHelper.progressDialog!!.dismiss()
                    SnackbarHelper.progressDialog = null
                }
            }
        }
        cardsViewModel?.errorResponse?.observe(viewLifecycleOwner) {
            SnackbarHelper.showSnackbar(it.errorMessage, R.drawable.payu_cards, activity)
        }
        // Attaches a new layout listener so the list height is measured again when the view model
        // asks for it.
        cardsViewModel?.remeasureLayout?.observe(viewLifecycleOwner) {
            if (it) {
                transparentLayer?.viewTreeObserver?.addOnGlobalLayoutListener(SavedCardsLayoutListener(this))
            }
        }
        cardsViewModel?.savedCardHeaderText?.observe(viewLifecycleOwner) {
            savedCardText?.text = it
        }
        cardsViewModel?.showViewMoreCards?.observe(viewLifecycleOwner) {
            if (it) {
                viewMoreCardsLayout?.visibility = View.VISIBLE
            } else {
                viewMoreCardsLayout?.visibility = View.GONE
            }
        }
        // A false value reloads the cards, which needs cardsLayoutHeight to be set already by
        // observeLayoutHeight.
        cardsViewModel?.isCardsLoaded?.observe(viewLifecycleOwner) {
            if (!it) {
                cardsViewModel?.loadSavedCards(cardsLayoutHeight!!, initiatedFrom)
            }
        }
        cardsViewModel?.viewMoreText?.observe(viewLifecycleOwner) {
            viewMoreCardsText?.text = it
        }
        cardsViewModel?.addCardText?.observe(viewLifecycleOwner) {
            accessSavedOptionText?.text = it
        }
        cardsViewModel?.showManageText?.observe(viewLifecycleOwner) {
            if (it) {
                manageText?.visibility = View.VISIBLE
                val currentContext = requireContext()
                val primaryColor = SdkUiInitializer.apiLayer?.config?.primaryColor
                // A configured primary colour is used only if HexColorValidator accepts it;
                // otherwise the resource colour is used.
                if (!primaryColor.isNullOrEmpty() && HexColorValidator.isValidColor(primaryColor)) {
                    manageText?.setTextColor(Color.parseColor(primaryColor))
                } else {
                    manageText?.setTextColor(ContextCompat.getColor(currentContext, R.color.one_payu_colorPrimary))
                }
            } else {
                manageText?.visibility = View.GONE
            }
        }
        // The activity-level list feeds the adapter only in the alternate flow; in the "Cards"
        // flow it is ignored.
        activityViewModel?.sodexoCardsList?.observe(viewLifecycleOwner) {
            if (context != null && initiatedFrom == "Sodexo") {
                adapter?.updateList(it)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Observed on the fragment itself rather than the view lifecycle; once a height arrives, it
     * stores it, stops layout listening, sets the header text and custom note, and then loads the
     * cards.
     */
    fun observeLayoutHeight() {
        cardsViewModel?.isLayoutMeasured?.observe(this) {
            if (it) {
                cardsLayoutHeight = cardsViewModel?.layoutHeight
                // The normal flow stores the height in savedCardHeightWithAddCard. The hidden-add-card
                // and manage flows store it in savedCardHeight. onDestroy resets both to 0.
                if (!shouldHideAddCard && !showManageCards) {
                    SnackbarHelper.savedCardHeightWithAddCard = cardsLayoutHeight!!
                } else {
                    SnackbarHelper.savedCardHeight = cardsLayoutHeight!!
                }
                // Removing the listener stops further layout passes from measuring again until
                // remeasureLayout adds a new one.
                transparentLayer?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
                cardsViewModel?.let { viewModel ->
                    if (shouldHideAddCard) {
                        viewModel.savedCardHeaderText.value = viewModel.context.getString(R.string.payu_saved_option)
                    } else {
                        viewModel.savedCardHeaderText.value = viewModel.context.getString(R.string.payu_saved_card)
                    }
                    // Any initiatedFrom other than the alternate value looks up notes for
                    // PaymentType.CARD.
                    val paymentType = if (initiatedFrom != "Sodexo") PaymentType.CARD else PaymentType.SODEXO
                    val customNotes = SdkUiInitializer.apiLayer?.config?.customNoteDetails
                    // The last custom note configured for this payment type wins
                    var customNote: String?
                    if (customNotes != null && customNotes.isEmpty()) {
                        customNote = null
                    } else {
                        customNote = ""
                        customNotes?.forEach { note ->
                            if (note.custom_note_category != null &&
                                note.custom_note_category?.contains(paymentType) == true
                            ) {
                                customNote = note.custom_note
                            }
                        }
                    }
                    viewModel.customNote.value = customNote
                }
                // Loading waits for the measured height, which the view model uses along with the
                // flow name.
                cardsViewModel?.loadSavedCards(cardsLayoutHeight!!, initiatedFrom)
            }
        }
    }

    /**
     * Builds the add-card screen used by the header tap and by the no-cards-left case, passing the
     * current flow under "initiated_from".
     */
    private fun createAddCardFragment(): AddCardFragment {
        val addCardFragment = AddCardFragment()
        val bundle = Bundle()
        bundle.putSerializable("initiated_from", initiatedFrom)
        addCardFragment.arguments = bundle
        return addCardFragment
    }

    companion object
}
