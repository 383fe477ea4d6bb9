/*
 * Shows the shopper's saved cards in a RecyclerView and supports a manage mode where a card can be
 * deleted after confirming in a bottom sheet. The arguments bundle carries the card list and two
 * flags: onCreate reads them, and onCreateView builds the views, gets an activity-scoped
 * PaymentViewModel and a fragment-scoped BankListViewModel seeded with the cards, then subscribes
 * observers tied to the view lifecycle. Tapping Manage posts a new instance of this fragment, with
 * the manage flag set, through the PaymentViewModel's tab-item LiveData. Deletion runs in order:
 * showDeleteConfirmation stores the index and card in BankListViewModel and opens the sheet,
 * onBottomSheetCreated fills the sheet from that stored card, and its yes button either deletes
 * through the API layer or, when offline, registers a connectivity receiver and shows a snackbar.
 * onDestroyView and onDestroy reset static UI state kept in UiUtils.
 */
package com.payu.ui.view.fragments

import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.adapters.PaymentModeAdapter
import com.payu.ui.model.managers.NetworkStateManager
import com.payu.ui.model.models.TabItem
import com.payu.ui.model.utils.CardUtils
import com.payu.ui.model.utils.UiUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.BankListViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory

class SavedCardsFragment : Fragment(), View.OnClickListener,
    RoundedCornerBottomSheet.BottomSheetListener,
    PaymentModeAdapter.SavedCardActionListener {

    /**
     * Scoped to the activity, so other fragments of the same activity share this instance. It is
     * set only in onCreateView while the activity is alive.
     */
    var savedCardsViewModel: PaymentViewModel? = null
    /**
     * Scoped to this fragment and built by ViewModelFactory from a map holding savedCards. The
     * delete flow keeps the selected card and index here.
     */
    var manageCardsViewModel: BankListViewModel? = null
    /**
     * Starts empty and is replaced in onCreate only when the arguments hold a non-null list.
     */
    var savedCards: ArrayList<PaymentMode> = ArrayList<PaymentMode>()
    var savedCardsRecycler: RecyclerView? = null
    var adapter: PaymentModeAdapter? = null
    var transparentLayer: RelativeLayout? = null
    var savedCardsText: TextView? = null
    var viewMoreCardsLayout: RelativeLayout? = null
    var viewMoreCardsText: TextView? = null
    var manageButton: TextView? = null
    var addNewCardHeader: RelativeLayout? = null
    var manageOptionsLayout: RelativeLayout? = null
    var savedCardsHeader: RelativeLayout? = null
    /**
     * Read from "should_hide_add_card". Together with showManageCards it decides whether the
     * add-card header is visible, and it is passed on unchanged to the manage-mode instance.
     */
    var hideAddCard: Boolean = false
    /**
     * Replaced on each showDeleteConfirmation call. The cancel button dismisses whatever sheet
     * this field holds at that moment.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * True only for instances made by the three-argument newInstance with manageCards set to true.
     */
    private var showManageCards: Boolean = false
    private var pendingIndex: Int? = null


    companion object {

        /**
         * Stores no "should_show_manage_cards" entry, so Bundle.getBoolean returns its default of
         * false in onCreate and the fragment opens in normal mode.
         */
        @JvmStatic
        fun newInstance(
            savedCards: ArrayList<PaymentMode>?,
            hideAddCard: Boolean
        ): SavedCardsFragment {
            val fragment = SavedCardsFragment()
            val args = Bundle()
            // This key must match the key read in onCreate.
            args.putParcelableArrayList(
                "PayUSavedCards",
                savedCards
            )
            args.putBoolean("should_hide_add_card", hideAddCard)
            fragment.setArguments(args)
            return fragment
        }

        /**
         * onClick calls this with manageCards = true to open the manage-mode variant.
         */
        @JvmStatic
        fun newInstance(
            savedCards: ArrayList<PaymentMode>?,
            hideAddCard: Boolean,
            manageCards: Boolean
        ): SavedCardsFragment {
            val fragment = SavedCardsFragment()
            val args = Bundle()
            args.putParcelableArrayList(
                "PayUSavedCards",
                savedCards
            )
            args.putBoolean("should_hide_add_card", hideAddCard)
            args.putBoolean("should_show_manage_cards", manageCards)
            fragment.setArguments(args)
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are null only when the fragment was built without a factory; the field
        // defaults then stay in place.
        val args = getArguments()
        if (args != null) {
            val cardsList = args.getParcelableArrayList<PaymentMode>(
                "PayUSavedCards"
            )

            hideAddCard = args.getBoolean("should_hide_add_card")
            showManageCards =
                args.getBoolean("should_show_manage_cards")

            // A null list passed to the factory keeps the empty default, so the view model map
            // below always gets a non-null list.
            if (cardsList != null) {
                this.savedCards = cardsList
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_card, container, false)
        savedCardsRecycler = view?.findViewById(R.id.rcvSavedCards)
        transparentLayer = view?.findViewById(R.id.rvTransparent)
        viewMoreCardsLayout = view?.findViewById(R.id.viewMoreCards)
        manageButton = view?.findViewById(R.id.tvManage)
        viewMoreCardsText = view?.findViewById(R.id.viewMoreCardsText)
        addNewCardHeader = view?.findViewById(R.id.rlHeaderAddNewCard)
        manageOptionsLayout = view?.findViewById(R.id.rlManageSavedOptions)
        savedCardsHeader = view?.findViewById(R.id.rlSavedCardsHeader)
        savedCardsText = view?.findViewById(R.id.tvSavedCardTxt)
        manageButton?.setOnClickListener(this)

        // Activity-scoped view model
        val act = activity
        // Both view models are obtained only while the activity is alive. Otherwise they stay
        // null, and every ?.observe call below does nothing.
        if (act != null && !act.isFinishing && !act.isDestroyed) {
            savedCardsViewModel = activity?.let {
                ViewModelProvider(it).get(PaymentViewModel::class.java)
            } ?: throw Exception("Invalid Activity")
            // The map uses the same "PayUSavedCards" key as the arguments and is handed to
            // ViewModelFactory.
            val modelMap: HashMap<String, ArrayList<PaymentMode>?> = HashMap()
            modelMap["PayUSavedCards"] = savedCards

            // Because the owner is this fragment, each manage-mode instance created from onClick
            // gets its own BankListViewModel, seeded from the list passed in its arguments.
            manageCardsViewModel =
                ViewModelProvider(
                    this,
                    ViewModelFactory(
                        activity?.application!!,
                        modelMap
                    )
                ).get(BankListViewModel::class.java)

            // These values are set before the observers below attach. LiveData delivers the latest
            // value to an observer once it becomes active, so in manage mode each of these four
            // observers starts by receiving true.
            if (showManageCards && manageCardsViewModel != null) {
                manageCardsViewModel?.manageModeLiveData?.value = true
                manageCardsViewModel?.deleteStateLiveData?.value = true
                manageCardsViewModel?.progressLiveData?.value = true
                manageCardsViewModel?.errorLiveData?.value = true
            }
        }


        transparentLayer?.getViewTreeObserver()
            ?.addOnGlobalLayoutListener(LayoutReadyListener(this))

        // The view is the lifecycle owner, so these observers are removed when the view is
        // destroyed.
        manageCardsViewModel?.manageModeLiveData?.observe(
            viewLifecycleOwner,
            ManageModeObserver(this)
        )

        manageCardsViewModel?.deleteStateLiveData?.observe(
            viewLifecycleOwner,
            DeleteStateObserver(this)
        )


        manageCardsViewModel?.errorLiveData?.observe(
            viewLifecycleOwner,
            ErrorObserver(this)
        )

        manageCardsViewModel?.progressLiveData?.observe(
            viewLifecycleOwner,
            ProgressObserver(this)
        )

        manageCardsViewModel?.navigationLiveData?.observe(
            viewLifecycleOwner,
            NavigationObserver(this)
        )

        manageCardsViewModel?.cardListLiveData?.observe(
            viewLifecycleOwner,
            CardListObserver(this)
        )

        manageCardsViewModel?.deleteLiveData?.observe(
            viewLifecycleOwner,
            DeleteSuccessObserver(this)
        )

        manageCardsViewModel?.snackbarLiveData?.observe(
            viewLifecycleOwner,
            SnackbarObserver(this)
        )

        manageCardsViewModel?.cardUpdateLiveData?.observe(
            viewLifecycleOwner,
            CardUpdateObserver(this)
        )

        manageCardsViewModel?.manageOptionsLiveData?.observe(
            viewLifecycleOwner,
            ManageOptionsObserver(this)
        )

        manageCardsViewModel?.selectedCardLiveData?.observe(
            viewLifecycleOwner,
            SelectedCardObserver(this)
        )

        manageCardsViewModel?.loadingLiveData?.observe(
            viewLifecycleOwner,
            LoadingObserver(this)
        )

        manageCardsViewModel?.cardTypeLiveData?.observe(
            viewLifecycleOwner,
            CardTypeObserver(this)
        )

        manageCardsViewModel?.clearCacheLiveData?.observe(
            viewLifecycleOwner,
            ClearCacheObserver(this)
        )

        // Both click listeners are nested classes that hold this fragment as parent and reach its
        // fields directly.
        viewMoreCardsLayout?.setOnClickListener(ViewMoreClickListener(this))

        addNewCardHeader?.setOnClickListener(AddNewCardClickListener(this))

        // For example, hideAddCard = false and showManageCards = false shows the header; if either
        // flag is true, the header is GONE.
        if (!hideAddCard && !showManageCards) {
            addNewCardHeader?.setVisibility(View.VISIBLE)
        } else {
            addNewCardHeader?.setVisibility(View.GONE)
        }

        // Repeats the liveness check from above. When it passes, savedCardsViewModel was already
        // set by the same check, so the !! holds. The adapter starts with an empty list and
        // receives this fragment as its saved-card action listener.
        if (act != null && !act.isFinishing && !act.isDestroyed) {
            savedCardsRecycler?.setLayoutManager(LinearLayoutManager(act))
            adapter =
                PaymentModeAdapter(
                    context,
                    savedCardsViewModel!!,
                    this,
                    ArrayList()
                )
            savedCardsRecycler?.adapter = adapter
        }
        return view
    }

    /**
     * Only tvManage is registered with this listener. Its branch builds a manage-mode instance
     * from the view model's current savedCardList. A null list there leaves that instance with an
     * empty list. Nothing happens if the tab-item LiveData is unavailable.
     */
    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.tvManage -> {
                    val item =
                        savedCardsViewModel?.getTabItemLiveData()
                    if (item != null) {
                        val mangeTabItem = TabItem()
                        mangeTabItem.fragment = newInstance(
                            manageCardsViewModel?.savedCardList,
                            hideAddCard, true
                        )
                        item.value = mangeTabItem
                    }

                }

                else -> {}
            }

        }
    }



    /**
     * Runs because showDeleteConfirmation registered this fragment as the sheet's listener. It
     * reads the card stored there; if none is stored, the sheet stays unfilled and neither button
     * gets a listener.
     */
    override fun onBottomSheetCreated(
        view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet
    ) {
        val cardLogoIcon = view.findViewById<ImageView>(R.id.ivCardIssuerIcon)
        val bankNameText = view.findViewById<TextView>(R.id.tvBankName)
        val cardSubTypeText = view.findViewById<TextView>(R.id.tvCardScheme)
        val cardNumberText = view.findViewById<TextView>(R.id.tvCardNumber)
        val yesBtn = view.findViewById<TextView>(R.id.tvYes)
        val cancelBtn = view.findViewById<Button>(R.id.btnNo)
        val savedCard = manageCardsViewModel?.selectedSavedCard
        if (savedCard != null) {
            val cardNumber = savedCard.cardNumber
            val cardType = savedCard.cardBinInfo?.cardScheme
            cardNumberText.text =
                CardUtils.formatCardNumber(cardNumber, cardType)
            val bankName = savedCard.bankName
            // A blank name is treated as missing: for example, "  " trims to empty, so the bank
            // name view is hidden.
            if ((bankName as CharSequence).trim().isNotEmpty()) {
                bankNameText.text = savedCard.bankName
            } else {
                bankNameText.visibility = View.GONE
            }

            val cardTypeName = savedCard.cardBinInfo?.cardType?.typeName
            cardSubTypeText.text = cardTypeName
            cardSubTypeText.visibility = View.VISIBLE
            // Requests the card image with a placeholder drawable; the callback puts the returned
            // bitmap into the issuer icon.
            val cardImageParams =
                ImageParam(
                    savedCard,
                    true,
                    R.drawable.payu_cards_placeholder
                )
            val apiLayer =
                SdkUiInitializer.apiLayer
            apiLayer?.getImageForPaymentOption(
                cardImageParams,
                object : OnFetchImageListener {
                    override fun onImageGenerated(bitmap: Bitmap) {
                        cardLogoIcon.setImageBitmap(bitmap)
                    }
                })
            yesBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // When online, any visible global snackbar is dismissed and its message and
                    // action are cleared. deleteLiveData is then set to true before
                    // deleteSavedOption runs, with the view model passed as its second argument.
                    // The sheet is not dismissed on this path.
                    if (UiUtils.isNetworkAvailable(context!!)) {
                        if (UiUtils.snackbar != null && UiUtils.snackbar!!.isShown()) {
                            UiUtils.snackbar?.dismiss()
                            UiUtils.snackbar = null
                            UiUtils.snackbarMessage = null
                            UiUtils.snackbarAction = null
                        }
                        val viewModel = manageCardsViewModel
                        if (viewModel != null) {
                            viewModel.deleteLiveData.value = true
                            val storedCard = viewModel.selectedSavedCard
                            val api = SdkUiInitializer.apiLayer
                            if (storedCard != null && api != null) {
                                api.deleteSavedOption(storedCard, viewModel)
                            }
                        }
                    } else {
                        // When offline, the sheet closes and any earlier receiver is unregistered
                        // first, so only one stays registered. unregisterReceiver throws
                        // IllegalArgumentException for a receiver that is not registered, and that
                        // exception is ignored here.
                        roundedCornerBottomSheet.dismiss()
                        val app =
                            context!!.applicationContext
                        val previousReceiver = NetworkStateManager.receiver
                        if (previousReceiver != null) {
                            try {
                                app.unregisterReceiver(previousReceiver)
                            } catch (e: IllegalArgumentException) {
                            }
                        }
                        // The new receiver is registered on the application context, so it stays
                        // registered after this fragment is gone.
                        NetworkStateManager.receiver = NetworkStateManager.NetworkReceiver()
                        if (app != null) {
                            app.registerReceiver(
                                NetworkStateManager.receiver, IntentFilter(
                                    "android.net.conn.CONNECTIVITY_CHANGE"
                                )
                            )
                        }
                        UiUtils.showSnackbar(
                            getResources().getString(R.string.payu_no_internet_connection),
                            R.drawable.payu_no_internet,
                            getActivity()
                        )
                    }
                }
            })

            cancelBtn.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Dismisses the sheet held in the field, which is the one most recently
                        // created in showDeleteConfirmation.
                        bottomSheet?.dismiss()
                    }
                })
        }
    }

    override fun onBottomSheetDismissed() {}

    /**
     * The snackbar and progress dialog live in static UiUtils fields, so they are dismissed and
     * cleared here to keep them from outliving this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if ((UiUtils.snackbar != null) && UiUtils.snackbar!!.isShown()) {
            UiUtils.snackbar?.dismiss()
            UiUtils.snackbar = null
            UiUtils.snackbarMessage = null
            UiUtils.snackbarAction = null
        }
        val progressDialog = UiUtils.progressDialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss()
            UiUtils.progressDialog = null
        }
    }

    /**
     * The selection is stored after show(), yet the sheet can still read it: a fragment
     * transaction commits later, so onBottomSheetCreated runs after this method returns. If the
     * activity is finishing, no sheet opens, but the selection is stored anyway.
     */
    override fun showDeleteConfirmation(index: Int, savedCardOption: SavedCardOption) {
        val layoutId =
            R.layout.layout_delete_saved_option
        val act = activity
        if (act != null && !act.isFinishing && !act.isDestroyed) {
            bottomSheet = RoundedCornerBottomSheet.BottomSheetFactory.create(layoutId)
            bottomSheet?.show(act.getSupportFragmentManager(), "savedCardBottomSheet")
            bottomSheet?.setListener(this)
        }
        manageCardsViewModel?.selectedIndex = index

        manageCardsViewModel?.selectedSavedCard = savedCardOption
    }

    /**
     * Hands the label currently shown on the view-more row to the view model as a string.
     */
    class ViewMoreClickListener(val parent: SavedCardsFragment) :
        View.OnClickListener {
        override fun onClick(v: View) {
            if (parent.manageCardsViewModel != null) {
                parent.manageCardsViewModel?.onViewMoreCardsClicked(parent.viewMoreCardsText?.text.toString())
            }
        }
    }

    /**
     * Switches to AddCardFragment through the activity-scoped tab-item LiveData. If that view
     * model was never set, the click does nothing.
     */
    class AddNewCardClickListener(val parent: SavedCardsFragment) :
        View.OnClickListener {
        override fun onClick(v: View) {
            val addCardTabItem = TabItem()
            addCardTabItem.fragment = AddCardFragment()
            val item = parent.savedCardsViewModel?.getTabItemLiveData()
            if (item != null) {
                item.value = addCardTabItem
            }

        }
    }

    /**
     * Resets the shared request and retry counters in UiUtils to zero when this fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        UiUtils.activeRequests = 0
        UiUtils.retryCount = 0
    }

}
