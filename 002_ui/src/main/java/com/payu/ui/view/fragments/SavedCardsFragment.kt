/*
 * Shows the user's saved cards (or Sodexo cards) in a RecyclerView, with an add-card header, a
 * manage mode that lists cards with delete icons, a view more/less toggle, an applied-offer banner
 * and a delete-confirmation bottom sheet. Arguments read in onCreate choose the mode. onCreateView
 * binds the views, obtains an activity-scoped CheckoutViewModel2 and a fragment-scoped
 * SavedCardsViewModel, registers LiveData observers, and then seeds view-model values that those
 * observers turn into visibility and list changes. The fragment is itself the click listener, the
 * bottom-sheet listener and the adapter's SavedOptionsListener, so adapter events (delete, offer
 * validation, quick selection, Sodexo balance) come back here and are forwarded to the view models
 * or the API layer. The measured card height flows from showMoreButton through
 * onSavedCardDataLoaded into savedCardHeight, which later reloads need already set.
 */
package com.payu.ui.view.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.SavedCardsListAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.BaseViewModel
import com.payu.ui.viewmodel.CheckoutViewModel2
import com.payu.ui.viewmodel.CheckoutViewModelFactory
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.SavedCardsViewModel
import com.payu.ui.viewmodel.SodexoOptionsFilter

class SavedCardsFragment : Fragment(), View.OnClickListener, RoundedCornerBottomSheet.OnBottomSheetListener, SavedCardsListAdapter.SavedOptionsListener {

    companion object {
        @JvmField
        var itemHeight = 0
    }

    /**
     * Activity-scoped through ViewModelProvider(activity), so other fragments of that activity see
     * the same instance. It carries navigation (showFragment, dataCleared, resetFlag), the Sodexo
     * card list and offer state.
     */
    var sharedViewModel: CheckoutViewModel2? = null
    /**
     * Fragment-scoped and built by CheckoutViewModelFactory from the card list. Both view models
     * stay null if the activity was finishing or destroyed in onCreateView, and then every ?. call
     * on them below does nothing.
     */
    var cardViewModel: SavedCardsViewModel? = null
    /**
     * Starts as an empty list, and onCreate replaces it only with a non-null argument list, so the
     * !! in onCreateView holds unless other code assigns null.
     */
    var payUSavedCards: ArrayList<PaymentMode>? = ArrayList()
    var rcvSavedCards: RecyclerView? = null
    var cardsAdapter: SavedCardsListAdapter? = null
    var containerLayout : ConstraintLayout? = null
    var tvSavedCardTxt: TextView? = null
    var viewMoreCards: ConstraintLayout?=null
    var tvViewMoreCardsText : TextView? = null

    var tvManage :TextView? = null
    var tvSiSummaryTitle: TextView? = null
    var siSummaryTitleLayout: ConstraintLayout? = null
    var topBar : ConstraintLayout?=null
    var manageLayout : Group?=null
    /**
     * Together with shouldShowManageCards, decides topBar visibility and which ViewUtils height
     * setter onSavedCardDataLoaded uses.
     */
    var shouldHideAddCard = false
    /**
     * Holds the latest delete-confirmation sheet. It is created in onDeleteClicked and dismissed
     * by the deleteStatus observer or by the No button.
     */
    var bottomSheet: RoundedCornerBottomSheet? = null
    var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var shouldShowManageCards = false
    /**
     * Compared against "Cards" and "Sodexo" throughout. Any other value sets no access text, keeps
     * the CARD payment type in onSavedCardDataLoaded and routes the header click to the card tab.
     */
    var initiatedFrom = "Cards"

    var tvAccessSavedOption  : TextView? = null
    var layoutHeight = 0
    var changeOfferLayout: ConstraintLayout? = null
    var tvRemoveOffer: TextView? = null
    var tvOfferTitle: TextView? = null
    var tvOfferDetails: TextView? = null
    var tvOfferDisc: TextView? = null
    /**
     * Null until onSavedCardDataLoaded copies totalsSavedCard into it; reloadSavedCards and the
     * final loadCards call depend on it.
     */
    var savedCardHeight: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These Bundle keys match the ones written by the manage branch of onClick, which opens a
        // new instance of this fragment.
        arguments?.let { args ->
            val savedCards = args.getParcelableArrayList<PaymentMode>("PayUSavedCards")
            shouldHideAddCard = args.getBoolean("should_hide_add_card")
           // When the key is absent, initiatedFrom keeps its "Cards" default.
           args.get("initiated_from")?.let {
               initiatedFrom = args.getString("initiated_from").toString()
           }

            shouldShowManageCards = args.getBoolean("should_show_manage_cards")
            // A missing list keeps the empty default rather than null.
            if (savedCards != null) {
                payUSavedCards = savedCards
            }
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_card, container, false)
        rcvSavedCards = view?.findViewById(R.id.rcvSavedCards)
        containerLayout = view?.findViewById(R.id.rvTransparent)
        viewMoreCards = view?.findViewById(R.id.viewMoreCards)
        tvManage = view?.findViewById(R.id.tvManage)
        tvViewMoreCardsText = view?.findViewById(R.id.viewMoreCardsText)
        topBar = view?.findViewById(R.id.rlHeaderAddNewCard)
        manageLayout = view?.findViewById(R.id.rlManageSavedOptions)
        tvSavedCardTxt = view?.findViewById(R.id.tvSavedCardTxt)
        tvSiSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        siSummaryTitleLayout = view.findViewById(R.id.tv_si_summary_title_layout)

        tvAccessSavedOption = view.findViewById(R.id.tvAccessSavedOption)
        val otherOptionLayout = view.findViewById<ConstraintLayout>(R.id.clOtherOption)
        tvOfferTitle = view.findViewById(R.id.tvOfferTitle)
        tvOfferDetails = view.findViewById(R.id.tvOfferDetails)
        tvOfferDisc = view.findViewById(R.id.tvOfferDisc)
        tvRemoveOffer = view.findViewById(R.id.tvRemoveOfferButton)
        changeOfferLayout = view.findViewById(R.id.changeOfferOption)

        // Both clicks go to onClick, which dispatches on the view id.
        tvManage?.setOnClickListener(this)
        tvRemoveOffer?.setOnClickListener(this)

        // View models are created only for a live activity. Otherwise they stay null and
        // observeViewModels registers no observers on them.
        if (activity != null && !activity!!.isFinishing && !activity!!.isDestroyed) {
            sharedViewModel = activity?.let {
                ViewModelProvider(it).get(CheckoutViewModel2::class.java)
            } ?: throw Exception("Invalid Activity")
            // The factory receives the card list under the "PayUSavedCards" key of this map.
            val cardObject = HashMap<String, Any?>()
            cardObject["PayUSavedCards"] = payUSavedCards!!
            cardViewModel = ViewModelProvider(
                this,
                CheckoutViewModelFactory(activity?.application!!, cardObject)
            ).get(SavedCardsViewModel::class.java)
        }


        // Adds a CardHeightLayoutListener to the container's view tree; onScrollVisibilityChanged
        // adds another one each time refreshRequired emits true.
        containerLayout?.viewTreeObserver?.addOnGlobalLayoutListener(CardHeightLayoutListener(this))

        // Observers are registered before the values below are set. LiveData delivers to an
        // observer only once its owner is at least STARTED, so these values reach the helpers
        // after this method returns, by which time cardsAdapter exists.
        observeViewModels()

     cardViewModel?.let {
         // "Cards" and "Sodexo" get different add-new strings, and both hide the manage link
         // through isShowManage. Other values leave both unset.
         if(initiatedFrom == "Cards"){
             it.setAccessOption.value = it.application.getString(R.string.payu_add_new_card_small)

         }
         else if(initiatedFrom == "Sodexo"){
             it.setAccessOption.value = it.application.getString(R.string.payu_add_new_sodexo_card_small)
         }

         if(initiatedFrom == "Cards"){
             it.isShowManage.value = false
         }
         else if(initiatedFrom == "Sodexo"){
             it.isShowManage.value = false
         }

     }


        // Manage mode works through four flags. The header gives way to the manage group
        // (removeTopBar), the adapter switches to displayedSavedCardList with delete icons
        // (useFilteredList), and the title and manage link are hidden (isTopBtnAddCard).
        // updateSavedCardsList reads displayedSavedCardList with !!, so it must be non-null when
        // that observer runs.
        if(shouldShowManageCards){
            cardViewModel?.let {

                it.refreshDisplayedCards()
                it.showAddNewCard.value = true
                it.removeTopBar.value = true
                it.useFilteredList.value = true
                it.isTopBtnAddCard.value = true
            }
        }

        // The Sodexo balance is requested once on view creation, with a SodexoOptionsFilter
        // wrapping the card view model. fetchSodexoBalance sends the same request when the adapter
        // asks for it.
        if(initiatedFrom == "Sodexo")
            cardViewModel?.let {
                SdkUiInitializer.getApiLayer()
                    ?.getBalanceFromSodexo(SodexoOptionsFilter(it)
                    )
            }


        viewMoreCards?.setOnClickListener {
            if(activity != null && !requireActivity().isFinishing) {
                if (tvViewMoreCardsText?.text.toString() == requireActivity().applicationContext.getString(R.string.payu_view_more_cards)) {
                }
            }
            cardViewModel?.let {
                // The label text is the toggle state: matching "view more" expands to the full
                // savedCardList, and anything else collapses. Collapsing reloads the shortened
                // list through the cardsVisible observer.
                if (tvViewMoreCardsText?.text.toString() == it.application.getString(R.string.payu_view_more_cards)) {
                    it.viewMoreText.value = it.application.getString(R.string.payu_view_less_cards)
                    it.cardsVisible.value = true
                    it.savedCardsData.value = it.savedCardList
                } else {
                    it.cardsVisible.value = false
                    it.viewMoreText.value = it.application.getString(R.string.payu_view_more_cards)
                }
            }

        }

        // Opens AddCardFragment through the shared view model, passing initiatedFrom so the new
        // screen gets the same source. The analytics event needs a live activity, but navigation
        // happens regardless.
        topBar?.setOnClickListener {

            if(activity != null && !requireActivity().isFinishing) {
                AnalyticsUtils.logCardsL2ClickEvents(requireActivity().applicationContext,"Add Card",false)
            }
            val tabHost = AddCardFragment()
            val bundle = Bundle()
            bundle.putSerializable("initiated_from",initiatedFrom)
            tabHost.arguments = bundle
            if(initiatedFrom=="Sodexo") {
                sharedViewModel?.showFragment(tabHost, "SODEXO", PaymentType.SODEXO)
            }
            else {
                sharedViewModel?.showFragment(tabHost, "ADD CARD", PaymentType.CARD)
            }

        }



        // Sets the initial header state: it is visible only when neither flag is set. For example,
        // hide=false and manage=false give VISIBLE, while either flag true gives GONE. The
        // showAddNewCard observer can change this afterwards.
        if(!shouldHideAddCard && !shouldShowManageCards)
        {
            topBar?.visibility = View.VISIBLE
        }
        else
        {
            topBar?.visibility = View.GONE
        }


        // The adapter starts empty; the savedCardsData, useFilteredList and shared
        // savedCardsLiveData observers fill it later.
        if (activity != null && !requireActivity().isFinishing && !requireActivity().isDestroyed) {
            rcvSavedCards?.layoutManager = LinearLayoutManager(activity)
            cardsAdapter = SavedCardsListAdapter(this ,arrayListOf())
            rcvSavedCards?.adapter = cardsAdapter
        }

        return view
    }

    /**
     * Wires each SavedCardsViewModel LiveData to one helper, plus the Sodexo list and offer state
     * from the shared view model. All observers use viewLifecycleOwner, so they stop with the
     * view, and the method needs both view models set first, which onCreateView does just before
     * calling it.
     */
    @SuppressLint("UseRequireInsteadOfGet", "NotifyDataSetChanged")
    fun observeViewModels() {
        cardViewModel?.showAddNewCard?.observe(viewLifecycleOwner) { updateAddCardHeaderVisibility(it) }
        cardViewModel?.removeTopBar?.observe(viewLifecycleOwner)  { updateManageGroupVisibility(it) }
        cardViewModel?.isShowManage?.observe(viewLifecycleOwner)  { updateManageTextVisibility(it) }
        cardViewModel?.isTopBtnAddCard?.observe(viewLifecycleOwner){ updateSavedCardsTitleVisibility(it) }
        cardViewModel?.useFilteredList?.observe(viewLifecycleOwner) { updateSavedCardsList(it) }
        cardViewModel?.savedCardsData?.observe(viewLifecycleOwner)    { updateSavedCardsAdapter(it) }
        cardViewModel?.emptyState?.observe(viewLifecycleOwner)     { onSavedCardsStateChanged(it) }
        cardViewModel?.modelSiNote?.observe(viewLifecycleOwner)    { showSiSummaryTitle(it) }

        // These serve the delete flow: deleteStatus closes the sheet, progressDialogVisible and
        // loading drive the progress dialog, and paymentAmount carries an ErrorResponse shown as a
        // snackbar.
        cardViewModel?.deleteStatus?.observe(viewLifecycleOwner)         { dismissBottomSheet(it)   }
        cardViewModel?.progressDialogVisible?.observe(viewLifecycleOwner)        { toggleProgressDialog(it) }
        cardViewModel?.loading?.observe(viewLifecycleOwner)              { handleProgressEvent(it) }
        cardViewModel?.paymentAmount?.observe(viewLifecycleOwner)        { showErrorSnackBar(it)    }

        cardViewModel?.refreshRequired?.observe(viewLifecycleOwner)        { onScrollVisibilityChanged(it) }
        cardViewModel?.cardsTitle?.observe(viewLifecycleOwner)             { setSavedCardsTitle(it)    }
        cardViewModel?.hasMoreCards?.observe(viewLifecycleOwner)           { updateViewMoreCardsVisibility(it)  }
        cardViewModel?.cardsVisible?.observe(viewLifecycleOwner)           { reloadSavedCards(it)      }
        cardViewModel?.viewMoreText?.observe(viewLifecycleOwner)           { setViewMoreCardsText(it)  }

        cardViewModel?.setAccessOption?.observe(viewLifecycleOwner)    { setAccessSavedOptionText(it) }

        // Observe sodexo-specific cards list
        sharedViewModel?.savedCardsLiveData?.observe(viewLifecycleOwner) { updateSodexoCardsList(it) }
        // Offer state lives in the activity-scoped view model, not in the card view model.
        sharedViewModel?.showOfferViewLiveData?.observe(viewLifecycleOwner) { updateOfferView(it) }
        sharedViewModel?.offerChangedEvent?.observe(viewLifecycleOwner) { onChangeOfferEvent(it) }
        sharedViewModel?.offerMessage?.observe(viewLifecycleOwner) { onOfferValidationResult(it) }
    }

    // ── Helpers───────────────────────────────────────────────────────────────

    @SuppressLint("NotifyDataSetChanged")
    private fun updateAddCardHeaderVisibility(show: Boolean) {
        // Applies unless both flags are true (that case stays GONE from onCreateView). True hides
        // the header and false shows it, so with shouldHideAddCard true and manage mode off, a
        // false value still makes it visible.
        if (!shouldHideAddCard || !shouldShowManageCards) {
            topBar?.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    private fun updateManageGroupVisibility(show: Boolean) {
        manageLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun updateManageTextVisibility(show: Boolean) {
        if (show) {
            tvManage?.visibility = View.VISIBLE
            // Tints the manage text with the configured primaryColor, passing
            // one_payu_colorPrimary alongside.
            ViewUtils.updateTextColor(
                requireContext(),
                tvManage,
                SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor,
                R.color.one_payu_colorPrimary
            )
        } else {
            tvManage?.visibility = View.GONE
        }
    }

    private fun updateSavedCardsTitleVisibility(isTopBtnAddCardField: Boolean) {
        // updateManageTextVisibility also sets tvManage, so whichever LiveData is dispatched last
        // decides its visibility. True hides both the title and the manage text.
        tvSavedCardTxt?.visibility = if (isTopBtnAddCardField) View.GONE else View.VISIBLE
        tvManage?.visibility       = if (isTopBtnAddCardField) View.GONE else View.VISIBLE
    }

    private fun updateSavedCardsList(showRemovePage: Boolean) {
        if (showRemovePage) {
            // Requires displayedSavedCardList to be non-null once useFilteredList is true, or the
            // !! throws.
            cardsAdapter?.savedCardsList = cardViewModel?.displayedSavedCardList!!
            cardsAdapter?.showDeleteIcon = true
            cardsAdapter?.notifyDataSetChanged()
        } else {
            // Non-filtered mode shows the full savedCardList without delete icons; the !! likewise
            // needs that list to be non-null.
            cardsAdapter?.savedCardsList = cardViewModel?.savedCardList!!
            cardsAdapter?.showDeleteIcon = false
            cardsAdapter?.notifyDataSetChanged()
        }
    }

    private fun updateSavedCardsAdapter(list: ArrayList<PaymentMode>) {
        // Updates are dropped while the shared view model is missing or the fragment is detached
        // (context null).
        if (sharedViewModel != null && context != null) {
            cardsAdapter?.savedCardsList = list
            cardsAdapter?.notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onSavedCardsStateChanged(isFetched: Boolean) {
        // With the add-card header hidden, the screen is popped (resetFlag) whatever the fetch
        // result. Otherwise the tab host replaces this fragment only after a successful fetch,
        // without a back-stack entry.
        if (shouldHideAddCard) {
            sharedViewModel?.resetFlag?.value = true
            sharedViewModel?.resetFlag?.value = true
        } else {
            if (isFetched) {
                sharedViewModel?.resetFlag?.value = true
                // The AddCardFragment gets initiatedFrom in its arguments, as in the header click
                // handler.
                sharedViewModel?.dataCleared?.value = FragmentModel().apply {
                    val tabHostFragment = AddCardFragment()
                    val bundle = Bundle()
                    bundle.putSerializable("initiated_from",initiatedFrom)
                    tabHostFragment.arguments = bundle
                    fragment         = tabHostFragment
                    addToBackStack = false
                    tag = "ReplacedFragment"
                }
            }
        }
    }

    private fun showSiSummaryTitle(modelSiNote: String?) {
        // Shown only outside manage mode and only for a non-empty note. Nothing here hides the
        // layout again, so a later empty note leaves the old text visible.
        if (!modelSiNote.isNullOrEmpty() && !shouldShowManageCards) {
            siSummaryTitleLayout?.visibility  = View.VISIBLE
            tvSiSummaryTitle?.text = modelSiNote
        }
    }

    private fun  dismissBottomSheet(shouldDismiss: Boolean) {
        // deleteStatus becomes true in onDeleteConfirmed, so the sheet closes as soon as a delete
        // request starts.
        if (shouldDismiss) bottomSheet?.dismiss()
    }

    private fun toggleProgressDialog(show: Boolean) {
        if (show) ViewUtils.showProgressDialog(context)
        else      ViewUtils.hideProgressDialog()
    }

    private fun handleProgressEvent(event: Event<Boolean>) {
        // loading wraps its flag in an Event. Only a true result from getContentIfNotHandled shows
        // the dialog; false or null hides it.
        if (event.getContentIfNotHandled() == true) ViewUtils.showProgressDialog(context)
        else                                        ViewUtils.hideProgressDialog()
    }

    private fun showErrorSnackBar(response: ErrorResponse) {
        // paymentAmount emits an ErrorResponse, and only its errorMessage is shown, with the cards
        // icon.
        ViewUtils.showSnackBar(
            response.errorMessage,
            R.drawable.payu_cards,
            activity
        )
    }

    fun onScrollVisibilityChanged(isIntentedScroll: Boolean) {
        // Each true value adds a new CardHeightLayoutListener to the container; false does
        // nothing.
        if (isIntentedScroll && containerLayout?.viewTreeObserver != null) {
            containerLayout!!.viewTreeObserver.addOnGlobalLayoutListener(
                CardHeightLayoutListener(this)
            )
        }
    }

    private fun setSavedCardsTitle(title: String?) {
        tvSavedCardTxt?.text = title
    }

    private fun updateViewMoreCardsVisibility(show: Boolean) {
        viewMoreCards?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setViewMoreCardsText(text: String?) {
        tvViewMoreCardsText?.text = text
    }

    private fun setAccessSavedOptionText(text: String?) {
        tvAccessSavedOption?.text = text
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun updateSodexoCardsList(list: ArrayList<PaymentMode>) {
        // The shared list replaces the adapter's list only in Sodexo mode and while attached; card
        // screens are fed by savedCardsData instead.
        if (context != null && initiatedFrom == "Sodexo") {
            cardsAdapter?.savedCardsList = list
            cardsAdapter?.notifyDataSetChanged()
        }
    }

    // Shows the applied offer(s); several distinct offer keys get a count, a single one its title and description
    private fun updateOfferView(show: Boolean) {
        if (show) {
            changeOfferLayout?.visibility = View.VISIBLE
            // Distinct keys are counted through a set. Entries keyed A, A and B give size 2, so
            // the title shows the count 2 and the description is hidden.
            val offerKeys = HashSet<String>()
            InternalConfig.selectedOfferInfo?.offerMap?.values?.forEach { info ->
                info.offerKey?.let { offerKeys.add(it) }
            }
            val size = offerKeys.size
            if (size > 1) {
                tvOfferTitle?.text = requireContext().getString(R.string.payu_offer_applied_text, size.toString())
                tvOfferDisc?.visibility = View.GONE
            } else if (size == 1) {
                // With one distinct key the map may still hold several entries; the title and
                // description come from the entry under the map's first key.
                val offerKey = InternalConfig.selectedOfferInfo?.offerMap?.keys?.first()
                tvOfferTitle?.text = InternalConfig.selectedOfferInfo?.offerMap?.get(offerKey)?.title
                tvOfferDisc?.visibility = View.VISIBLE
                tvOfferDisc?.text = InternalConfig.selectedOfferInfo?.offerMap?.get(offerKey)?.description
            } else {
                // A null map, no entries or no non-null offerKey gives size 0, which hides the
                // banner even though show is true.
                changeOfferLayout?.visibility = View.GONE
            }
            // The SKU details line follows isSkuOffer, independent of the key count.
            if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                tvOfferDetails?.visibility = View.VISIBLE
            } else {
                tvOfferDetails?.visibility = View.GONE
            }
        } else {
            changeOfferLayout?.visibility = View.GONE
        }
    }

    private fun onChangeOfferEvent(event: Event<Boolean>) {
        // A null content is passed on as false.
        sharedViewModel?.showChangeOfferView(event.getContentIfNotHandled() ?: false)
    }

    private fun onOfferValidationResult(result: Pair<Event<Boolean>, *>) {
        // The snackbar appears only when the event content is true and a user-selected offer
        // exists. failureReason is preferred, with the not-applicable string as fallback, and the
        // pair's second element is never read.
        if (result.first.getContentIfNotHandled() == true && InternalConfig.userSelectedOfferInfo != null) {
            ViewUtils.showSnackBar(
                InternalConfig.selectedOfferInfo?.failureReason
                    ?: requireContext().getString(R.string.payu_offer_not_applicable_on_this),
                R.drawable.verification,
                requireActivity(),
                R.color.payu_color_FCE9E9
            )
        }
    }


    override fun onClick(view: View?) {

        when(view?.id) {
            R.id.tvManage -> {
                // Manage mode opens a new instance fed with the view model's savedCardList, but
                // it is opened only when payUSavedCards is non-empty.
                val savedCards = payUSavedCards
                if (activity != null && !requireActivity().isFinishing && savedCards != null) {
                    if(savedCards.size > 0) {
                        // The new instance gets the view model's savedCardList, not
                        // payUSavedCards. If that list is null, the new instance's onCreate keeps
                        // its empty default.
                        val removeCards = cardViewModel?.savedCardList
                        val hideAddCard = shouldHideAddCard
                        sharedViewModel?.dataCleared?.value = FragmentModel().apply { this.fragment = SavedCardsFragment().apply { val args= Bundle()
                            args.putParcelableArrayList("PayUSavedCards", removeCards)
                            args.putBoolean("should_hide_add_card", hideAddCard)
                            args.putBoolean("should_show_manage_cards",true)
                            this.arguments = args
                        }
                            // Logs with the first card's type; a null type makes the !! throw.
                            AnalyticsUtils.logManageCard(requireActivity().applicationContext,"Manage Cards",savedCards.get(0)?.type!!)
                        }
                    }


                }
            }
            R.id.tvRemoveOfferButton ->{
                // Removing the offer hides the change-offer view through the shared view model,
                // with both flags false.
                sharedViewModel?.showChangeOfferView(false, false)
            }

        }



    }

    /**
     * Called by the bottom sheet with its inflated layout. It fills the sheet from the selected
     * card and wires the Yes and No buttons.
     */
    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        val cardImage = view.findViewById<ImageView>(R.id.ivCardIssuerIcon)
        val bankName = view.findViewById<TextView>(R.id.tvBankName)
        val cardScheme = view.findViewById<TextView>(R.id.tvCardScheme)
        val cardNumber = view.findViewById<TextView>(R.id.tvCardNumber)
        val yes = view.findViewById<TextView>(R.id.tvYes)
        val no = view.findViewById<Button>(R.id.btnNo)


        // The No button takes the configured primaryColor as its background and baseTextColor as
        // its text color.
        ViewUtils.updateBackgroundColor(
            requireContext(),
            no,
            SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor,
            R.color.one_payu_colorPrimary
        )

        ViewUtils.updateButtonTextColor(no,SdkUiInitializer.getApiLayer()?.getConfig()?.baseTextColor)

        // selectedCard is assigned in onDeleteClicked after show(); show() commits its transaction
        // asynchronously, so the sheet inflates and reaches this callback after the assignment. If
        // selectedCard is null, no click listeners are attached.
        cardViewModel?.selectedCard?.let { card ->
            cardNumber.text =
                Utils.getFormattedString(card.cardNumber, card.cardBinInfo?.cardScheme)
            // The bank name is hidden when it is null, empty, or the word "null" in any case with
            // surrounding spaces, such as " NULL ".
            if (card.bankName.isNullOrEmpty() || card.bankName!!.trim().equals("null", true)) {
                bankName.visibility = View.GONE
            } else bankName.text = card.bankName
            cardScheme.text = card.cardBinInfo?.cardType?.typeName
            cardScheme.visibility = View.VISIBLE
            // The icon request passes the card and a placeholder drawable in an ImageParam;
            // CardIssuerIconCallback receives the result for cardImage.
            SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(
                ImageParam(card, true, R.drawable.payu_cards_placeholder),
                CardIssuerIconCallback(cardImage)
            )
            // Yes passes this sheet so that the offline branch of onDeleteConfirmed can close it
            // directly.
            yes.setOnClickListener { v: View ->
                onDeleteConfirmed(
                    roundedCornerBottomSheet,
                    v
                )
            }
            no.setOnClickListener { view: View -> onDeleteCancelled(view) }
        }
    }





    override fun handleBottomSheetClose() {
    }

    override fun bottomSheetDetach() {
    }

    override fun bottomSheetAttach() {
    }



    /**
     * Any snackbar or progress dialog opened by this screen is closed together with its view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ViewUtils.dismissSnackBar()
        ViewUtils.hideProgressDialog()
    }

    @SuppressLint("NotifyDataSetChanged")
    private  fun reloadSavedCards(showAllCards: Boolean) {
        if (!showAllCards) {
            // Requires savedCardHeight to be set by onSavedCardDataLoaded first; otherwise the !!
            // throws. Collapsing "view less" reaches here through cardsVisible = false.
            cardViewModel?.loadCards(savedCardHeight!!, initiatedFrom)
        }
    }

    /**
     * Opens the confirmation sheet only for a live activity, but records selectedCard and
     * deleteToken in every case. The sheet reads selectedCard in getInflatedView, and
     * onDeleteConfirmed sends it for deletion.
     */
    override fun onDeleteClicked(position: Int, savedCardOption: SavedCardOption) {

        if(activity != null && !requireActivity().isFinishing && !requireActivity().isDestroyed) {

            bottomSheet = RoundedCornerBottomSheet.newInstance(R.layout.layout_delete_saved_option)
            bottomSheet?.show(requireActivity().supportFragmentManager, "savedCardBottomSheet")
            bottomSheet?.setListener(this)
        }
        cardViewModel?.selectedCard = savedCardOption
        cardViewModel?.deleteToken = savedCardOption.cardToken


    }


    // On delete confirmation click
    private fun onDeleteConfirmed(sheet: RoundedCornerBottomSheet, view: View) {
        // Nothing happens while the activity is finishing, and the sheet then stays open.
        if(activity != null && !requireActivity().isFinishing) {
            if (ViewUtils.isInternetAvailable(requireContext())) {
                ViewUtils.dismissSnackBar()

                cardViewModel?.let {
                    // Setting deleteStatus to true fires the dismissBottomSheet observer
                    // synchronously, so the sheet closes before deleteSavedOption runs. The view
                    // model is passed as the callback for the result.
                    it.deleteStatus.value = true

                    it.selectedCard?.let { option ->
                        SdkUiInitializer.getApiLayer()?.deleteSavedOption(option, it)
                    }
                }
            } else {
                // Offline, the sheet closes, a network receiver is registered on the application
                // context and a no-internet snackbar is shown. The card stays selected.
                sheet.dismiss()
                NetworkManager.registerReceiver(requireContext().applicationContext)
                ViewUtils.showSnackBar(
                    resources.getString(R.string.payu_no_internet_connection),
                    R.drawable.payu_no_internet,
                    activity
                )
            }
        }
    }


    // On delete cancellation click
    private fun onDeleteCancelled(view: View) {
        if(activity != null && !requireActivity().isFinishing) {
            bottomSheet?.dismiss()
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        // Resets both ViewUtils heights, whichever of them onSavedCardDataLoaded set.
        ViewUtils.setSavedCardHeight( 0 )
        ViewUtils.setSavedCardHeightWithAddCard( 0 )
    }

    override fun validateOffer(paymentOption: PaymentOption) {
        cardViewModel?.let {
            // Proceeds only when BaseViewModel.isOfferAvailable() returns true. Progress is shown
            // only when the option has a payment type name.
            if(BaseViewModel.isOfferAvailable()) {
                // bankName is sent as the account id, and cardToken is null unless the option is a
                // SavedCardOption.
                val accountId = paymentOption.bankName

                val cardToken = (paymentOption as? SavedCardOption)?.cardToken

                paymentOption.paymentType?.name?.let { paymentType ->

                    it.loading.value = Event(true)

                    SdkUiInitializer.getApiLayer()?.validateOfferDetails(paymentType,null,accountId,cardToken,it)
                }

            }
        }
    }

    override fun quickOptionSelected(paymentMode: PaymentMode) {

        // Quick selection and bottom-sheet requests from the adapter go straight to the shared
        // view model.
        sharedViewModel?.onQuickOptionSelected(paymentMode)
    }

    override fun showBottomSheet(type: PaymentType?, option: PaymentOption?) {
        sharedViewModel?.showBottomSheet(type, option)
    }

    override fun fetchSodexoBalance() {
        cardViewModel?.let {
            // Sends the same Sodexo balance request as onCreateView.
            SdkUiInitializer.getApiLayer()?.getBalanceFromSodexo( SodexoOptionsFilter(it)
            )
        }
    }

    /**
     * Routes showMoreButton to onSavedCardDataLoaded, the only place savedCardHeight is set. It
     * uses viewLifecycleOwner, so it must be called while the view exists.
     */
    fun observeSavedCardData(){
        cardViewModel?.showMoreButton?.observe(viewLifecycleOwner ) { onSavedCardDataLoaded(it) }
    }

@SuppressLint("UseRequireInsteadOfGet")
private fun onSavedCardDataLoaded(shouldSetRecyclerHeight: Boolean) {
    // Stores the measured height, publishes it to ViewUtils, then loads cards with it.
    // cardViewModel.totalsSavedCard must be non-null here, or each !! below throws.
    if(shouldSetRecyclerHeight){
        // For example, a totalsSavedCard of 480 with the add-card header shown goes to
        // setSavedCardHeightWithAddCard; in manage mode or with the header hidden it goes to
        // setSavedCardHeight.
        savedCardHeight  = cardViewModel?.totalsSavedCard
        val hasElements  = !shouldHideAddCard && !shouldShowManageCards

        if (hasElements) {
            ViewUtils.setSavedCardHeightWithAddCard(savedCardHeight!!)
        } else {
            ViewUtils.setSavedCardHeight( savedCardHeight!!  )
        }

        containerLayout?.viewTreeObserver?.removeOnGlobalLayoutListener( globalLayoutListener )
        cardViewModel?.let {
            // The title is the generic saved-option string when the add-card header is hidden, and
            // the saved-card string otherwise. The SI note is looked up for SODEXO only in Sodexo
            // mode, and for CARD otherwise.
            if (shouldHideAddCard) it.cardsTitle.value = it.application.getString(R.string.payu_saved_option)
            else
                it.cardsTitle.value = it.application.getString(R.string.payu_saved_card)
            val paymentType = if (initiatedFrom != "Sodexo") PaymentType.CARD
                else                              PaymentType.SODEXO
            it.modelSiNote.value = Utils.getCustomeNoteDetails(
                paymentType,
                SdkUiInitializer.getApiLayer()?.getConfig()?.customNoteDetails
            )
        }

        // reloadSavedCards passes this same stored height to loadCards again when the list
        // collapses.
        cardViewModel?.loadCards( savedCardHeight!!, initiatedFrom )
    }

}

}
