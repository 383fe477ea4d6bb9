/*
 * Shows either a list of offers or a list of bank payment options, chosen by which newInstance
 * built its arguments. onCreate unpacks the Bundle into fields, and onCreateView turns those
 * fields into a map for ViewModelFactory, so it relies on onCreate having run first. onCreateView
 * creates a fragment-scoped PaymentOptionsViewModel and an activity-scoped PaymentViewModel, looks
 * up views into public fields, then wires search listeners and LiveData observers that are each
 * constructed with this fragment. The header click looks for a VPA option in the bank list and
 * navigates to a WalletFragment through the activity-scoped view model.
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
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.adapters.OffersAdapter
import com.payu.ui.model.adapters.PaymentOptionsAdapter
import com.payu.ui.viewmodel.PaymentOptionsViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory

// Lists all banks or offers, with a search box on top
class NetBankingFragment : Fragment(), PaymentOptionsAdapter.PaymentOptionListener, View.OnClickListener, OffersAdapter.OfferSearchListener {

    /**
     * Looked up inside the SearchView in onCreateView; they stay null until then, or if a lookup
     * finds nothing.
     */
    var searchText: EditText? = null
    var searchButton: ImageView? = null
    var searchCloseButton: ImageView? = null

    /**
     * Built by ViewModelFactory from the argument map, so its contents depend on the mode;
     * viewModel is the activity-scoped one used for navigation.
     */
    var netBankingViewModel: PaymentOptionsViewModel? = null
    var viewModel: PaymentViewModel? = null

    /**
     * Filled from arguments in onCreate; a non-empty offersList puts onCreateView into offers
     * mode, where allBanksList and paymentType are not read.
     */
    var offersList: ArrayList<PayUOfferDetails>? = null
    var allBanksList: ArrayList<PaymentOption>? = null


    
    var allBanksRecycler: RecyclerView? = null
    var allBanksLabel: TextView? = null
    var searchErrorLayout: LinearLayout? = null
    var searchErrorText: TextView? = null

    var paymentType: PaymentType? = null

    var searchView: SearchView? = null
    var otherOptionsLayout: LinearLayout? = null

    var bankAdapter: OffersAdapter? = null
    var addNewCardHeader: RelativeLayout? = null
    var optionsAdapter: PaymentOptionsAdapter? = null
    var savedOptionDetails: TextView? = null
    var searchViewContainer: RelativeLayout? = null
    var savedOptionLabel: TextView? = null
    var pendingArgs: HashMap<String, Any>? = null


    companion object {
        /**
         * Bank mode: paymentType is stored as a Serializable and read back with a safe cast in
         * onCreate.
         */
        @JvmStatic
        fun newInstance(
            savedBanksArrayList: ArrayList<PaymentMode>?,
            allBanksList: ArrayList<PaymentOption>,
            paymentType:PaymentType
        ): NetBankingFragment {
            val fragment = NetBankingFragment()
            val args = Bundle()
            args.putParcelableArrayList("savedBanksList", savedBanksArrayList)
            args.putParcelableArrayList("allBanksList", allBanksList)
            args.putSerializable("paymentType", paymentType)

            fragment.arguments = args
            return fragment
        }

        /**
         * Offers mode: only the offers list is set, so allBanksList and paymentType stay null;
         * with an empty list, onCreateView takes the bank branch and paymentType!! throws.
         */
        @JvmStatic
        fun newInstance(
            offersList: ArrayList<PayUOfferDetails>
        ): NetBankingFragment {
            val fragment = NetBankingFragment()
            val args = Bundle()
            args.putParcelableArrayList("offersList", offersList)
            fragment.arguments = args
            return fragment
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys must match those used in newInstance; keys absent for the current mode leave their
        // fields null.
        arguments?.let {
            it.getParcelableArrayList<Parcelable>("savedBanksList")
            allBanksList = it.getParcelableArrayList("allBanksList")
            offersList = it.getParcelableArrayList("offersList")
            // A missing or non-PaymentType value yields null instead of a cast exception.
            paymentType = it.get("paymentType") as? PaymentType
        }
    }



    // Inflate this data into the UI
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_net_banking, container, false)

        // Activity-scoped view model used for navigation
        viewModel = ViewModelProvider(activity ?: throw (Exception("Invalid Activity")))[PaymentViewModel::class.java]
        // The map carries either the offers alone or the payment type with all banks. Example:
        // three offers give a map with only offersList; a null or empty offersList needs both bank
        // arguments, or the !! throws.
        val map = HashMap<String, Any>()

        if (offersList != null && offersList!!.isNotEmpty())
                    map.put("offersList", offersList!!)
            else {
                map.put("paymentType", paymentType!!)
                map.put("allBanksList", allBanksList!!)

            }

        // activity!! relies on the fragment being attached, which the throw above already
        // required.
        val factory = ViewModelFactory(activity!!.application,map)
        // Scoped to this fragment, so each instance gets its own PaymentOptionsViewModel built
        // from its own map.
        netBankingViewModel = ViewModelProvider(this,factory)[PaymentOptionsViewModel::class.java]


        // Views are found again on every onCreateView; the quick options views stay local and are
        // not kept in fields.
        allBanksRecycler = rootView.findViewById(R.id.rvAllBanks)
        addNewCardHeader = rootView.findViewById(R.id.rlHeaderAddNewCard)
        searchViewContainer = rootView.findViewById(R.id.rlSearchView)
        val quickBanksRecycler = rootView.findViewById<RecyclerView>(R.id.rv_quick_options)
        val quickOptionsLayout = rootView.findViewById<LinearLayout>(R.id.ll_quick_options)
        otherOptionsLayout = rootView.findViewById(R.id.llOtherOptions)
        val quickOptionsLabel = rootView.findViewById<TextView>(R.id.tvQuickOptions)
        allBanksLabel = rootView.findViewById(R.id.tvAllBanks)
        searchErrorLayout = rootView.findViewById(R.id.llSearchError)
        searchErrorText = rootView.findViewById(R.id.tvSearchErrorText)
        savedOptionLabel = rootView.findViewById(R.id.tvAccessSavedOption)
        savedOptionDetails = rootView.findViewById(R.id.tvAccessSavedOptionDetails)
        allBanksRecycler?.layoutManager = LinearLayoutManager(context)


        // Define the search view and it's components
        searchView = rootView.findViewById(R.id.searchView)
        // These ids name the SearchView's internal children, so the lookups depend on that
        // widget's layout.
        searchText = searchView?.findViewById<EditText>(R.id.search_src_text)
        searchButton = searchView?.findViewById(R.id.search_button)
        // Must come after the searchButton lookup; it returns early if the button was not found.
        setSearchButtonMargin()


        searchCloseButton = searchView?.findViewById(R.id.search_close_btn)


        searchCloseButton?.setOnClickListener(ClearInputClickListener(this))
        searchText?.onFocusChangeListener =SearchFragmentOnFocusListener(this)
        searchView?.setOnSearchClickListener(ResetClickListener(this))

        // Observer that checks for any change in searchView's text
        searchView?.setOnQueryTextListener(SearchViewQueryListener(this))

        // Starts from an empty query without submitting it.
        searchView?.setQuery("", false)

        // The state is reset before the observers below are registered, so once the view lifecycle
        // starts they receive the values current after the reset.
        netBankingViewModel?.resetState()
        // Runs before the click listeners and observers are set up.
        requestSearchFocus()
        // Listeners for click events
        otherOptionsLayout?.setOnClickListener(this)
        searchErrorLayout?.setOnClickListener(this)
        addNewCardHeader?.setOnClickListener(this)

        // Observers for live data
        netBankingViewModel?.titleText?.observe(viewLifecycleOwner,FragmentEditTextObserver(this))
        netBankingViewModel?.progressVisible?.observe(viewLifecycleOwner,SearchIconifiedObserver(this))
        netBankingViewModel?.bankLoading?.observe(viewLifecycleOwner,SearchKeyboardHideObserver(this))
        netBankingViewModel?.noResults?.observe(viewLifecycleOwner,SearchIconObserver(this))
        netBankingViewModel?.selectedTab?.observe(viewLifecycleOwner,SearchWidthObserver(this))
        netBankingViewModel?.searchEnabled?.observe(viewLifecycleOwner,AdapterRefreshObserver2(this))
        netBankingViewModel?.hasInput?.observe(viewLifecycleOwner,ImageVisibilityObserver(this))
        netBankingViewModel?.walletLoading?.observe(viewLifecycleOwner,TextVisibilityObserver(this))
        netBankingViewModel?.filterText?.observe(viewLifecycleOwner,SearchFragmentObserver(this))
        netBankingViewModel?.resetDone?.observe(viewLifecycleOwner,RefreshObserver(this))
        netBankingViewModel?.title?.observe(viewLifecycleOwner,StatusTextObserver(this))
        netBankingViewModel?.emptyVisible?.observe(viewLifecycleOwner,FocusRequestObserver(this))
        netBankingViewModel?.upiOptions?.observe(viewLifecycleOwner,UpiVisibilityObserver(this))
        netBankingViewModel?.paymentOptions?.observe(viewLifecycleOwner,NetBankingFragmentObserver(this))
        netBankingViewModel?.offers?.observe(viewLifecycleOwner,OffersObserver(this))
        netBankingViewModel?.offersLoaded?.observe(viewLifecycleOwner,SearchVisibilityObserver(this))
        netBankingViewModel?.listVisible?.observe(viewLifecycleOwner,QuickOptionsVisibilityObserver(this))

        return rootView
    }

    /**
     * A true flag hides the bank list and shows the error layout with searchString in its text;
     * false shows the list again. Example: (true, "abc") hides the list and puts "abc" into the
     * no-results message.
     */
    override fun updateSearchResults(hasResults: Boolean, searchString: String?) {
        if (hasResults) {
            allBanksRecycler?.visibility = View.GONE
            searchErrorLayout?.visibility = View.VISIBLE
            searchErrorText?.text = resources.getString(R.string.payu_no_results_found_related_to, searchString)
        } else {
            allBanksRecycler?.visibility = View.VISIBLE
            searchErrorLayout?.visibility = View.GONE
        }
    }


    // Handle clicks on the search error, the other options and the add-new header
    override fun onClick(v: View?) {
        when (v?.id) {
            // Clicking the error layout or the other options only hands focus on, as
            // requestSearchFocus decides.
            R.id.llSearchError, R.id.llOtherOptions -> requestSearchFocus()
            R.id.rlHeaderAddNewCard -> {

                // The loop keeps the last VPA option found; allBanksList must be set, which only
                // the bank-mode arguments provide.
                var vpaPaymentOption: PaymentOption? = null
                for (option in allBanksList!!) {
                    if(option.paymentType == PaymentType.VPA){
                        vpaPaymentOption = option
                    }
                }

                // With no VPA option in the list, the click does nothing.
                if (vpaPaymentOption != null ) {
                    // The model pairs the VPA option with a flow state of PaymentState.VPA before
                    // it goes to WalletFragment.newInstance.
                    val paymentFlowState = PaymentFlowState().apply {
                        paymentState = PaymentState.VPA
                    }

                    // Display the VPA wallet
                    val paymentModel = PaymentModel()
                    paymentModel.paymentOption = vpaPaymentOption
                    paymentModel.paymentFlowState = paymentFlowState

                    val walletFragment: Fragment = WalletFragment.newInstance(
                        paymentModel
                    )
                    // Navigation goes through the activity-scoped view model, with WalletFragment
                    // as the tag.
                    viewModel?.navigateTo(walletFragment, "WalletFragment")
                }

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pendingArgs?.clear()
    }

    /**
     * Sets the search icon's end margin from payu_dimen_minus_12dp; getDimension returns pixels as
     * a float, truncated by toInt. The cast throws if the button's parent does not give it
     * LinearLayout.LayoutParams.
     */
    fun setSearchButtonMargin() {
        val searchButton = searchButton ?: return
        val layoutParams = searchButton.layoutParams as LinearLayout.LayoutParams
        layoutParams.marginEnd = searchButton.resources.getDimension(R.dimen.payu_dimen_minus_12dp).toInt()
        searchButton.layoutParams = layoutParams
    }

    /**
     * Moves focus from the search text to the search container only when the text holds focus and
     * the container exists and is focusable; in every other case focus stays where it is.
     */
    fun requestSearchFocus() {
        val currentSearchText = searchText ?: return
        val searchContainer = searchViewContainer
        if (currentSearchText.hasFocus() && searchContainer != null) {
            if (searchContainer.isFocusable) {
                searchContainer.requestFocus()
            }
        }
    }
}
