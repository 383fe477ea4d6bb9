/*
 * Shows the user's saved cards and lets them add a card, open a manage view, or delete a card
 * after confirming in a bottom sheet. onCreate reads the card list and two flags from the
 * arguments. onCreateView then binds the views, builds a fragment-scoped SavedCardsViewModel
 * seeded with those cards, and attaches observers that drive visibility, captions, progress and
 * errors. To delete, onCardDelete stores the position and card on the view model and shows the
 * sheet; onSheetViewCreated fills the sheet and wires Yes/No, and Yes asks the API layer to
 * delete. Shared static UI state in PayuUiHelper is cleared when the view or the fragment is
 * destroyed.
 */
package com.payu.ui.view.fragments

import android.app.Application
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
import com.payu.ui.model.adapters.SavedCardsAdapter
import com.payu.ui.model.managers.NetworkReceiverManager
import com.payu.ui.model.models.FragmentRequest
import com.payu.ui.model.utils.CardSchemeMapper
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import com.payu.ui.model.widgets.BottomSheetLayoutFragment
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.PaymentViewModelFactory
import com.payu.ui.viewmodel.SavedCardsViewModel

class SavedCardsFragment : Fragment(), View.OnClickListener,
    BottomSheetLayoutFragment.BottomSheetListener, SavedCardsAdapter.SavedOptionsListener {
    /**
     * Activity-scoped view model, so other fragments of the same activity get the same instance.
     * It carries navigation requests and is passed to the adapter.
     */
    var activityViewModel: CheckoutViewModel? = null
    /**
     * Created in onCreateView only when the activity is alive. If it stays null, none of the
     * observers below are attached and the delete flow does nothing.
     */
    var savedCardsViewModel: SavedCardsViewModel? = null
    /**
     * Starts empty and is replaced only when the "PayUSavedCards" argument is present. It seeds
     * the view model through the factory parameter map.
     */
    var savedCards = ArrayList<PaymentMode>()
    var cardsRecyclerView: RecyclerView? = null

    var adapter: SavedCardsAdapter? = null
    var transparentLayout: RelativeLayout? = null

    var savedCardText: TextView? = null
    var viewMoreCardsLayout: RelativeLayout? = null
    var viewMoreCardsText: TextView? = null
    var manageText: TextView? = null

    var addNewCardHeader: RelativeLayout? = null
    var manageOptionsLayout: RelativeLayout? = null
    var savedCardsHeader: RelativeLayout? = null
    /**
     * Read from should_hide_add_card. It is forwarded unchanged when the manage view is opened, so
     * that view keeps the same add-card setting.
     */
    var shouldHideAddCard = false
    /**
     * Set by onCardDelete when the confirmation sheet is shown. The No button dismisses the sheet
     * through this reference.
     */
    var deleteBottomSheet: BottomSheetLayoutFragment? = null
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * True only for the manage-mode instance built in onClick. It hides the add-card header and
     * presets the four display flags in onCreateView.
     */
    var shouldShowManageCards = false
    var pendingIndex: Int? = null

    companion object {
        /**
         * uses arguments
         * ie: PayUSavedCards
         * should_hide_add_card
         * should_show_manage_cards
         * **/
    }

    /**
     * Arguments are read here, before onCreateView, so savedCards is ready when the view model is
     * created. Missing boolean keys read as false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            val cardsFromBundle =
                bundle.getParcelableArrayList<PaymentMode>("PayUSavedCards")
            shouldHideAddCard =
                bundle.getBoolean("should_hide_add_card")
            shouldShowManageCards =
                bundle.getBoolean("should_show_manage_cards")
            cardsFromBundle?.let { savedCards = it }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(

            R.layout.fragment_card, container, false
        )
        cardsRecyclerView = view.findViewById(R.id.rcvSavedCards)
        transparentLayout = view.findViewById(R.id.rvTransparent)

        viewMoreCardsLayout = view.findViewById(R.id.viewMoreCards)
        manageText = view.findViewById(R.id.tvManage)
        viewMoreCardsText = view.findViewById(R.id.viewMoreCardsText)
        addNewCardHeader = view.findViewById(R.id.rlHeaderAddNewCard)
        manageOptionsLayout = view.findViewById(R.id.rlManageSavedOptions)
        savedCardsHeader = view.findViewById(R.id.rlSavedCardsHeader)
        savedCardText = view.findViewById(R.id.tvSavedCardTxt)
        manageText?.setOnClickListener(this)

        // Every view model setup is skipped when the activity is null, finishing or destroyed. The
        // fragment then shows the inflated layout with no observers attached.
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                // The activity is looked up a second time here. A null result throws "Invalid
                // Activity" instead of leaving the field unset.
                activityViewModel = activity?.let { owner ->
                    ViewModelProvider(owner)[CheckoutViewModel::class.java]
                } ?: throw Exception("Invalid Activity")
                val param: MutableMap<String, Any> =
                    HashMap()
                param["PayUSavedCards"] = savedCards
                val application: Application = it.application
                // Scoped to this fragment, so the factory's parameter map, and with it the initial
                // card list, is used only when the view model is first created.
                val viewModel = ViewModelProvider(
                    this,
                    PaymentViewModelFactory(application, param)
                )[SavedCardsViewModel::class.java]
                savedCardsViewModel = viewModel
                // In manage mode the four display flags are set to true before any observer is
                // attached. LiveData delivers the current value to each observer once it becomes
                // active, so the manage layout appears without a separate call.
                if (shouldShowManageCards) {
                    viewModel.containerVisibleLiveData.value =
                        true
                    viewModel.layoutVisibleLiveData.value =
                        true
                    viewModel.adapterToggleLiveData.value =
                        true
                    viewModel.inverseVisibleLiveData.value =
                        true

                }
            }
        }
        transparentLayout?.viewTreeObserver?.addOnGlobalLayoutListener(
            LayoutSizeListener(this@SavedCardsFragment)
        )

        // Each observer is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed and added again if the view is recreated. Each observer class receives this
        // fragment and works on its fields.
        savedCardsViewModel?.containerVisibleLiveData?.observe(
            viewLifecycleOwner, ContainerVisibilityObserver(this)
        )

        savedCardsViewModel?.layoutVisibleLiveData?.observe(
            viewLifecycleOwner, LayoutVisibilityObserver(this)
        )
        savedCardsViewModel?.inverseVisibleLiveData?.observe(
            viewLifecycleOwner, InverseVisibilityObserver(this)
        )
        savedCardsViewModel?.adapterToggleLiveData?.observe(
            viewLifecycleOwner, AdapterToggleObserver(this)
        )

        savedCardsViewModel?.banksListLiveData?.observe(
            viewLifecycleOwner, BanksListObserver(this)
        )
        savedCardsViewModel?.resetStateLiveData?.observe(
            viewLifecycleOwner, ResetStateObserver(this)
        )
        savedCardsViewModel?.dismissSheetLiveData?.observe(
            viewLifecycleOwner, DismissSheetObserver(this)
        )
        savedCardsViewModel?.progressLiveData?.observe(
            viewLifecycleOwner, ProgressVisibilityObserver(this)
        )
        savedCardsViewModel?.errorMessageLiveData?.observe(
            viewLifecycleOwner, ErrorMessageObserver(this)
        )

        savedCardsViewModel?.globalLayoutLiveData?.observe(
            viewLifecycleOwner, GlobalLayoutRegistrar(this)
        )
        savedCardsViewModel?.captionLiveData?.observe(
            viewLifecycleOwner, CaptionTextObserver(this)
        )
        savedCardsViewModel?.footerVisibleLiveData?.observe(
            viewLifecycleOwner, FooterVisibilityObserver(this)
        )
        savedCardsViewModel?.pendingIndexLiveData?.observe(
            viewLifecycleOwner, PendingIndexObserver(this)
        )
        savedCardsViewModel?.binInfoLiveData?.observe(
            viewLifecycleOwner, BinInfoTextObserver(this)
        )

        // The view-more row and the add-card header get separate listener classes that each hold a
        // reference to this fragment.
        viewMoreCardsLayout?.setOnClickListener(
            ViewMoreClickListener(this)
        )

        addNewCardHeader?.setOnClickListener(
            AddCardClickListener(this)
        )

        // The header is hidden when either flag is true. For example, the manage instance opened
        // from onClick has should_show_manage_cards set to true, so it hides the header even when
        // shouldHideAddCard is false.
        addNewCardHeader?.visibility = if (shouldHideAddCard || shouldShowManageCards) View.GONE
        else View.VISIBLE

        activity?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) {
                // The adapter starts with an empty list; the cards are not handed to it here.
                // activityViewModel was set under the same alive-activity check above, which the
                // non-null assertion relies on.
                cardsRecyclerView?.layoutManager = LinearLayoutManager(activity)
                adapter = SavedCardsAdapter(
                    context, activityViewModel!!, this, ArrayList(), false
                )
                cardsRecyclerView?.adapter = adapter
            }
        }


        return view
    }

    /**
     * Only taps on tvManage do anything; clicks on other views are ignored.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.tvManage) {
            activity?.let { activity ->
                if (!activity.isFinishing) {
                    CheckoutEventTracker.trackManageCardsClick(
                        activity.applicationContext,
                        "Manage",
                        false
                    )
                }
            }
            // Navigation happens only when navigationLiveData exists. The new instance gets the
            // view model's current savedCardsList, which may differ from this fragment's initial
            // arguments once cards are deleted. Manage mode is forced on and the hide-add-card
            // flag is carried over.
            activityViewModel?.navigationLiveData?.let { observer ->
                val request = FragmentRequest()
                val cards = savedCardsViewModel?.savedCardsList
                val savedCardsFragment =
                    SavedCardsFragment()
                val bundle = Bundle()
                bundle.putParcelableArrayList("PayUSavedCards", cards)
                bundle.putBoolean("should_hide_add_card", shouldHideAddCard)
                bundle.putBoolean("should_show_manage_cards", true)
                savedCardsFragment.arguments = bundle
                request.fragment = savedCardsFragment
                observer.value = request
            }
        }
    }


    /**
     * Fills the delete confirmation sheet from the card that onCardDelete stored on the view
     * model. If that card is null, nothing is shown or wired, so neither Yes nor No has a handler.
     */
    override fun onSheetViewCreated(
        view: View, roundedCornerBottomSheet: BottomSheetLayoutFragment
    ) {
        val ivCardIssuerIcon = view.findViewById<ImageView>(R.id.ivCardIssuerIcon)
        val tvBankName = view.findViewById<TextView>(R.id.tvBankName)
        val tvCardScheme = view.findViewById<TextView>(R.id.tvCardScheme)
        val tvCardNumber = view.findViewById<TextView>(R.id.tvCardNumber)
        val btnNo = view.findViewById<Button>(R.id.btnNo)
        val tvYes = view.findViewById<TextView>(R.id.tvYes)

        val fragment = savedCardsViewModel
        val cardOption = fragment?.savedCardOption
        if (cardOption != null) {
            var splitCardNumber: String? = cardOption.cardNumber
            val cardScheme = cardOption.cardBinInfo?.cardScheme
            if (cardScheme != null) {
                val cardNumber = splitCardNumber
                // The scheme's ordinal is looked up in CardSchemeMapper. For mapped value 1,
                // "378282246310005" becomes "3782 822463 10005"; this branch needs at least 10
                // characters for substring(4, 10). Otherwise the regex adds a space after each
                // four characters that are not at the end, so "4111111111111111" becomes "4111
                // 1111 1111 1111" with no trailing space.
                when (CardSchemeMapper.switchMapCardScheme[cardScheme.ordinal]) {

                    1 // grouped as 4, 6 and the remaining digits
                    -> splitCardNumber = StringBuilder().append(
                        cardNumber?.substring(
                            0,
                            4
                        )
                    )
                        .append(' ').append(cardNumber?.substring(4, 10)).append(' ')
                        .append(cardNumber?.substring(10)).toString()

                    else // grouped in blocks of four
                    -> splitCardNumber = cardNumber?.replace("....(?!$)".toRegex(), "$0 ")
                }
            }
            // When the BIN info has no scheme, the number is shown exactly as stored.
            tvCardNumber.text = splitCardNumber
            // A null or blank bankName hides the bank row.
            if (cardOption.bankName?.trim()?.isNotEmpty() == true) tvBankName.text = cardOption.bankName
            else tvBankName.visibility = View.GONE
            // The scheme label shows the card type name. It is made visible whether or not that
            // name is null.
            tvCardScheme.text = cardOption.cardBinInfo?.cardType?.typeName
            tvCardScheme.visibility = View.VISIBLE
            // The issuer icon arrives later through the callback. Nothing is fetched when apiLayer
            // is null, which leaves the layout's default image in place.
            val imageParam = ImageParam(
                cardOption, true,
                R.drawable.payu_cards_placeholder
            )
            val apiLayer = SdkUiInitializer.apiLayer
            apiLayer?.getImageForPaymentOption(imageParam, object : OnFetchImageListener {
                override fun onImageGenerated(bitmap: Bitmap) {
                    ivCardIssuerIcon.setImageBitmap(bitmap)
                }
            })
            // The Yes choice always logs the confirmation when the activity is running, then
            // branches on connectivity.
            tvYes.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        activity?.let { activity ->
                            if (!activity.isFinishing) {
                                CheckoutEventTracker.trackConfirmationDialog(
                                    activity.applicationContext,
                                    "Yes",
                                    "Delete Card"
                                )
                            }
                        }
                        // Online: any snackbar is dismissed and the sheet is closed through
                        // dismissSheetLiveData. The delete is then sent with the view model as its
                        // listener, using the card stored by onCardDelete.
                        if (PayuUiHelper.isNetworkAvailable(context!!)) {
                            PayuUiHelper.dismissSnackbar()
                            savedCardsViewModel?.let { viewModel ->
                                viewModel.dismissSheetLiveData.value = true
                                val savedCardOption: SavedCardOption? = viewModel.savedCardOption
                                if (savedCardOption != null) {
                                    SdkUiInitializer.apiLayer?.deleteSavedOption(savedCardOption, viewModel)
                                }
                            }

                        } else {
                            // Offline: the sheet passed into this callback is dismissed and a
                            // no-internet snackbar is shown. The connectivity receiver is
                            // registered at most once across the app, because the static
                            // NetworkReceiverManager.receiver field acts as a guard, and it is
                            // tied to the application context rather than this fragment.
                            roundedCornerBottomSheet.dismiss()
                            // listen for connectivity changes while offline
                            val applicationContext = context!!.applicationContext
                            if (NetworkReceiverManager.receiver == null) {
                                val networkChangeReceiver = NetworkReceiverManager.NetworkChangeReceiver()
                                NetworkReceiverManager.receiver = networkChangeReceiver
                                applicationContext?.registerReceiver(
                                    networkChangeReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                                )
                            }
                            val str = resources.getString(R.string.payu_no_internet_connection)
                            val resId = R.drawable.payu_no_internet
                            PayuUiHelper.showSnackbar(str, resId, activity)
                        }
                    }
                })

            btnNo.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        activity?.let { activity ->
                            if (!activity.isFinishing) {
                                CheckoutEventTracker.trackConfirmationDialog(
                                    activity.applicationContext,
                                    "No",
                                    "Delete Card"
                                )
                            }
                        }
                        // No only logs and closes the sheet. The stored deleteIndex and
                        // savedCardOption remain on the view model until the next onCardDelete.
                        deleteBottomSheet?.dismiss()
                    }
                })


        }
    }

    /**
     * Cancelling the sheet needs no cleanup here.
     */
    override fun onSheetCancelled() {
    }


    /**
     * The shared snackbar and its views are cleared only if the snackbar is currently shown, and
     * the progress dialog only if it is showing. A hidden snackbar or dialog keeps its static
     * reference.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (PayuUiHelper.snackbar != null && PayuUiHelper.snackbar!!.isShown) {
            PayuUiHelper.snackbar?.dismiss()
            PayuUiHelper.snackbar = null
            PayuUiHelper.messageView = null
            PayuUiHelper.iconView = null
        }
        if (PayuUiHelper.progressDialog != null && PayuUiHelper.progressDialog!!.isShowing) {
            PayuUiHelper.progressDialog?.dismiss()
            PayuUiHelper.progressDialog = null
        }

    }

    /**
     * The sheet receives its layout through the "layoutId" argument and is stored in
     * deleteBottomSheet inside apply, before show(). This fragment is then registered as the sheet
     * listener so onSheetViewCreated can fill it.
     */
    override fun onCardDelete(position: Int, savedCardOption: SavedCardOption) {
        val layoutId = R.layout.layout_delete_saved_option
        activity?.let {
            if (!it.isFinishing && !it.isDestroyed) {
                BottomSheetLayoutFragment().apply {
                    arguments = Bundle().apply {
                        putInt("layoutId", layoutId)
                    }
                    deleteBottomSheet = this
                }.show(it.supportFragmentManager, "savedCardBottomSheet")
                deleteBottomSheet?.setBottomSheetListener(this)
            }
        }
        // Position and card are recorded even when the activity check above fails and no sheet is
        // shown. onSheetViewCreated and the Yes handler read them from here.
        savedCardsViewModel?.let { viewModel ->
            viewModel.deleteIndex = position
            viewModel.savedCardOption = savedCardOption
        }
    }

    /**
     * Resets the two saved-card heights kept in static PayuUiHelper fields, so they do not outlive
     * this fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        PayuUiHelper.savedCardHeight = 0
        PayuUiHelper.savedCardHeightWithAddCard = 0
    }



}
