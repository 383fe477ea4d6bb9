/*
 * Shows a searchable list of banks for one payment type. onCreate copies banks, offers, type,
 * state and extra charge out of the arguments bundle; onCreateView feeds them to a fragment-scoped
 * PaymentOptionsViewModel, looks up the views and attaches an observer to each of its LiveData
 * fields. Those observers and the search listeners are each handed this fragment and act on its
 * nullable view fields. Adapter callbacks and clicks then drive the activity-scoped
 * CheckoutViewModel: selection applies charges, clearing resets the amount, proceeding on an EMI
 * option pays or opens its sub-list, and the header opens a wallet screen.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.OtherOptionsAdapter
import com.payu.ui.model.adapters.PaymentOptionAdapter
import com.payu.ui.model.utils.CardSchemeMapper
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.PaymentOptionsViewModel
import com.payu.ui.viewmodel.PaymentViewModelFactory

internal class NetBankingFragment : Fragment(), PaymentOptionAdapter.OptionSelectionListener, View.OnClickListener, OtherOptionsAdapter.OffersFilterCallback {
    var paymentType: PaymentType? = null
    var paymentState: PaymentState? = null
    var sharedViewModel: CheckoutViewModel? = null
    var netBankingViewModel: PaymentOptionsViewModel? = null
    var banksRecyclerView: RecyclerView? = null
    var banksAdapter: PaymentOptionAdapter? = null
    var quickOptionsAdapter: OtherOptionsAdapter? = null
    /**
     * Full bank list from the arguments; the header click iterates it with !!, so it must be set
     * before that click.
     */
    var allBanks: ArrayList<PaymentOption>? = null
    /**
     * Stays 0.0 when the bundle lacks the key, since Bundle.getDouble returns 0.0 for a missing
     * entry.
     */
    var additionalCharge: Double = 0.0
    var offers: ArrayList<PayUOfferDetails>? = null
    var allBanksHeader: TextView? = null
    var searchErrorLayout: LinearLayout? = null
    var searchErrorText: TextView? = null
    var searchView: SearchView? = null
    var searchSourceText: EditText? = null
    var searchButton: ImageView? = null
    var searchCloseButton: ImageView? = null
    var otherOptionsLayout: LinearLayout? = null
    var addNewCardHeader: RelativeLayout? = null
    var savedOptionText: TextView? = null
    var addIcon: ImageView? = null
    var rightArrow: ImageView? = null
    var savedOptionDetails: TextView? = null
    var searchLayout: RelativeLayout? = null

    /**
     * Without an arguments bundle every field keeps its default: null lists, type and state, and a
     * charge of 0.0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            // The saved banks list is read but not used
            bundle.getParcelableArrayList<Parcelable>("savedBanksList")
            allBanks =
                bundle.getParcelableArrayList<PaymentOption>("allBanksList")
            offers = bundle.getParcelableArrayList("offersList")
            // as? gives null instead of throwing when the entry is missing or holds another type;
            // the same holds for paymentState.
            paymentType =
                bundle.get("paymentType") as? PaymentType
            paymentState =
                bundle.get("paymentState") as? PaymentState
            additionalCharge = bundle.getDouble("additionalCharge")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view: View = inflater.inflate(R.layout.fragment_net_banking, container, false)
        if (activity == null) throw Exception("Invalid Activity")
        activity?.let { activity ->
            val sharedViewModel = ViewModelProvider(activity)[CheckoutViewModel::class.java]
            if (sharedViewModel != null) {
                this.sharedViewModel = sharedViewModel
                val inputList = HashMap<String, Any>()
                // Offers win: a non-empty offers list is the only input, and state, type and banks
                // are left out. Otherwise paymentType and allBanks must both be non-null, or the
                // !! and the cast throw; paymentState is optional and added only when present.
                if (!offers.isNullOrEmpty()) inputList["offersList"] =
                    offers as ArrayList<*>
                else {
                    paymentState?.let { inputList["paymentState"] = it }
                    inputList["paymentType"] = paymentType!!
                    inputList["allBanksList"] = allBanks as ArrayList<*>
                }
                val factory =
                    PaymentViewModelFactory(activity.application, inputList)
                // Fragment scope gives each NetBankingFragment its own options view model; once
                // one exists in this fragment's store, later onCreateView calls get it back and
                // the factory and its new input map go unused.
                netBankingViewModel = ViewModelProvider(this, factory)[PaymentOptionsViewModel::class.java]
                banksRecyclerView = view.findViewById(R.id.rvAllBanks)
                searchLayout = view.findViewById(R.id.rlSearchView)
                addNewCardHeader = view.findViewById(R.id.rlHeaderAddNewCard)
                val quickOptionsRecyclerView: RecyclerView? = view.findViewById(R.id.rv_quick_options)
                val quickOptionsLayout: LinearLayout? = view.findViewById(R.id.ll_quick_options)
                otherOptionsLayout = view.findViewById(R.id.llOtherOptions)
                val quickOptionsHeader: TextView? = view.findViewById(R.id.tvQuickOptions)
                allBanksHeader = view.findViewById(R.id.tvAllBanks)
                searchErrorLayout = view.findViewById(R.id.llSearchError)
                searchErrorText = view.findViewById(R.id.tvSearchErrorText)
                savedOptionText = view.findViewById(R.id.tvAccessSavedOption)
                addIcon = view.findViewById(R.id.ivAddIcon)
                rightArrow = view.findViewById(R.id.ivRightArrow)
                savedOptionDetails = view.findViewById(R.id.tvAccessSavedOptionDetails)
                banksRecyclerView?.layoutManager = LinearLayoutManager(context)
                searchView = view.findViewById(R.id.searchView)
                // The SearchView's own text field, search icon and close icon, found by id inside
                // it; any may be null, and every later use goes through a safe call.
                searchSourceText = searchView?.findViewById(R.id.search_src_text)
                searchButton = searchView?.findViewById(R.id.search_button)
                searchCloseButton = searchView?.findViewById(R.id.search_close_btn)
                // Runs after searchButton is assigned on the line above; called earlier it would
                // find null and change nothing.
                adjustSearchButtonMargin()
                this.searchCloseButton?.setOnClickListener(SearchClearClickListener(this))
                this.searchSourceText?.onFocusChangeListener = SearchFocusListener(this)
                this.searchView?.setOnSearchClickListener(SearchButtonClickListener(this))
                this.searchView?.setOnQueryTextListener(SearchQueryListener(this))
                this.searchView?.setQuery("", false)
                netBankingViewModel?.showErrorState()
                focusSearchLayout()
                otherOptionsLayout?.setOnClickListener(this)
                searchErrorLayout?.setOnClickListener(this)
                addNewCardHeader?.setOnClickListener(this)
                // The view's lifecycle owner is used, so updates arrive only while the view is
                // started and stop once it is destroyed.
                netBankingViewModel?.title?.observe(viewLifecycleOwner, SearchInputObserver(this))
                // Each of the following LiveData fields gets its own observer object that holds
                // this fragment, all tied to the same view lifecycle.
                netBankingViewModel?.isLoading?.observe(
                    viewLifecycleOwner, SearchIconObserver(this))
                netBankingViewModel?.isAllBanksVisible?.observe(
                    viewLifecycleOwner, HideKeyboardObserver2(this))
                netBankingViewModel?.isNetworkAvailable?.observe(
                    viewLifecycleOwner, SearchHintIconObserver(this))
                netBankingViewModel?.errorCode?.observe(
                    viewLifecycleOwner, SearchViewWidthObserver(this))
                netBankingViewModel?.isSearchEnabled?.observe(
                    viewLifecycleOwner, OfferListRefreshObserver(this))
                netBankingViewModel?.isSearchVisible?.observe(
                    viewLifecycleOwner, ImageVisibilityObserver(this))
                netBankingViewModel?.isErrorVisible?.observe(
                    viewLifecycleOwner, TextVisibilityObserver2(this))
                netBankingViewModel?.searchText?.observe(viewLifecycleOwner, FilterObserver(this))
                netBankingViewModel?.isRetryVisible?.observe(viewLifecycleOwner, SearchResetObserver(this))
                netBankingViewModel?.headerText?.observe(viewLifecycleOwner, SearchTitleObserver(this))
                netBankingViewModel?.isUpiVisible?.observe(viewLifecycleOwner, FocusObserver(this))
                netBankingViewModel?.isUpiLoaded?.observe(viewLifecycleOwner, UpiHintObserver(this))
                netBankingViewModel?.isCurrencyVisible?.observe(
                    viewLifecycleOwner, CurrencyConversionObserver(this))
                netBankingViewModel?.paymentOptionsLive?.observe(
                    viewLifecycleOwner,
                    PaymentOptionListObserver(this)
                )
                netBankingViewModel?.offersLive?.observe(viewLifecycleOwner, OfferListObserver(this))
                netBankingViewModel?.isEmiVisible?.observe(viewLifecycleOwner, SearchVisibilityObserver(this))
                netBankingViewModel?.isCardVisible?.observe(
                    viewLifecycleOwner, LayoutVisibilityObserver3(this))
            } else throw Exception("Invalid Activity")
        }
        return view
    }

    /**
     * Pulls focus off the search text field onto the enclosing search layout, but only when the
     * field holds focus and the layout is focusable; otherwise focus is left as it is.
     */
    internal fun focusSearchLayout() {
        // Copied into locals so the null checks smart-cast; mutable properties could not be
        // smart-cast.
        val searchSourceText = this.searchSourceText
        searchSourceText?.let {
            val searchLayout = this.searchLayout
            if ((searchSourceText.hasFocus()) && searchLayout != null && searchLayout.isFocusable) searchLayout.requestFocus()
        }
    }

    /**
     * Sets the search icon's end margin to the payu_dimen_minus_12dp dimension, truncated to whole
     * pixels by toInt, so a value of 31.5 would become 31. The icon's parent must use
     * LinearLayout.LayoutParams, or the cast throws.
     */
    internal fun adjustSearchButtonMargin() {
        val searchButton = this.searchButton
        searchButton?.let {
            val layoutParams: LinearLayout.LayoutParams =
                searchButton.layoutParams as LinearLayout.LayoutParams
            layoutParams.setMarginEnd(
                searchButton.resources.getDimension(R.dimen.payu_dimen_minus_12dp).toInt()
            )
            // Assigning layoutParams again makes the view request a new layout, so the changed
            // margin is applied.
            searchButton.layoutParams = layoutParams
        }
    }

    companion object {
        /**
         * Logs the query as an L2 CTA click for the current payment type; skipped when there is no
         * activity, the activity is finishing, or paymentType is null.
         */
        internal fun trackSearch(fragment: NetBankingFragment, query: String) {
            if (fragment.activity != null && !fragment.activity!!.isFinishing && fragment.paymentType != null) {
                CheckoutEventTracker.trackL2CtaClick(
                    fragment.activity!!.applicationContext, fragment.paymentType!!,
                    query, "", false
                )
            }
        }
    }

    /**
     * Shows the no-results panel in place of the bank list when a filter matches nothing. For
     * example, shouldShowErrorView true with searchText "xyz" hides the list and fills the error
     * text with the payu_no_results_found_related_to string formatted with "xyz"; false restores
     * the list.
     */
    override fun onFilterResult(shouldShowErrorView: Boolean, searchText: String?) {
        if (shouldShowErrorView) {
            banksRecyclerView?.visibility = View.GONE
            searchErrorLayout?.visibility = View.VISIBLE
            searchErrorText?.text = resources.getString(R.string.payu_no_results_found_related_to, searchText)
        } else {
            banksRecyclerView?.visibility = View.VISIBLE
            searchErrorLayout?.visibility = View.GONE
        }
    }


    /**
     * Acts only on EMI options that carry a sub-list; all else is ignored. A bank-level EMI option
     * is paid at once through the SDK api layer with this fragment's payment state and a toolbar
     * built for its extra charge, or nothing happens if the activity or api layer is missing. Any
     * other EMI option has its sub-list shown as an EMI bank list.
     */
    override fun onOptionProceed(paymentOption: PaymentOption) {
        if (paymentOption.optionList != null) {
            if (paymentOption is EMIOption) {
                if (paymentOption.isBankOption) {
                    val activity = activity
                    val apiLayer = SdkUiInitializer.apiLayer
                    if (activity != null && apiLayer != null) {
                        val flowState = PaymentFlowState()
                        flowState.paymentState = paymentState
                        val model = PaymentModel()
                        model.paymentOption = paymentOption
                        model.paymentFlowState = flowState
                        val toolbarLayout = PayuUiHelper.buildToolbar(
                            activity.applicationContext, paymentOption.additionalCharge
                        )
                        apiLayer.makePayment(model, toolbarLayout)
                    }
                } else sharedViewModel?.showBankList(
                    paymentOption.optionList as MutableList<PaymentOption>,
                    PaymentType.EMI
                )
            }
        }
    }

    /**
     * Adds the chosen option's extra charge and GST to the shared checkout amount;
     * onSelectionCleared undoes this with resetAmount.
     */
    override fun onOptionSelected(paymentOption: PaymentOption) {
        sharedViewModel?.applyCharges(paymentOption.additionalCharge, paymentOption.gst)
    }

    override fun onSelectionCleared() {
        sharedViewModel?.resetAmount()
    }

    /**
     * Both the search error panel and the other-options row only pull focus off the search field;
     * the header row opens a wallet screen.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.llSearchError, R.id.llOtherOptions -> focusSearchLayout()
            R.id.rlHeaderAddNewCard -> {
                var option: PaymentOption? = null
                // Needs allBanks set. option is overwritten on each match, so with several
                // matching banks the last one in the list is used, and with none the click does
                // nothing.
                allBanks!!.forEach { paymentOption ->
                    paymentOption.paymentType?.let {
                        if (CardSchemeMapper.paymentTypeSwitchMap[it.ordinal] == 1) {
                            option = paymentOption
                        }
                    }
                }
                // Wraps the match in a PaymentModel in the VPA state and passes it as the
                // "paymentModel" argument of a new WalletFragment, which goes to navigateTo with
                // the tag "WalletFragment".
                option?.let { selectedOption ->
                    val vpaModel = PaymentModel()
                    val flowState = PaymentFlowState()
                    flowState.paymentState = PaymentState.VPA
                    vpaModel.paymentOption = selectedOption
                    vpaModel.paymentFlowState = flowState
                    val openWalletFragment = WalletFragment()
                    val args = Bundle()
                    args.putParcelable("paymentModel", vpaModel)
                    openWalletFragment.arguments = args
                    sharedViewModel?.navigateTo(openWalletFragment, "WalletFragment")
                }
            }
        }
    }
}
