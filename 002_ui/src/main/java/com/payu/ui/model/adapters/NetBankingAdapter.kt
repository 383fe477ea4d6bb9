/*
 * Drives a RecyclerView that shows a stack of header sections followed by one kind of list:
 * net-banking banks, offers or SKU offers. An optional UPI collect row and an empty-result error
 * row can follow the list. Sections sit sorted by preferred position in one list, and each list
 * item's adapter position is its index plus the section count, so getItemViewType,
 * onBindViewHolder and every notify call depend on that offset. Callers push data and display
 * flags through the setters, which store state and ask RecyclerView to rebind the affected rows;
 * view holders read that state on bind and write some of it back through callbacks. The search
 * section feeds queries into the Filter, whose results swap the shown list and add or drop the
 * error row; methods that touch the RecyclerView need the adapter attached first.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.ui.R
import com.payu.ui.model.adapters.viewholders.AddNewCardViewHolder
import com.payu.ui.model.adapters.viewholders.BankItemViewHolder
import com.payu.ui.model.adapters.viewholders.ErrorViewHolder
import com.payu.ui.model.adapters.viewholders.LoginSectionViewHolder
import com.payu.ui.model.adapters.viewholders.OfferListViewHolder
import com.payu.ui.model.adapters.viewholders.OfferViewHolder
import com.payu.ui.model.adapters.viewholders.OtmMessageViewHolder
import com.payu.ui.model.adapters.viewholders.SKUOfferListViewHolder
import com.payu.ui.model.adapters.viewholders.SearchViewHolder
import com.payu.ui.model.adapters.viewholders.SummaryViewHolder
import com.payu.ui.model.adapters.viewholders.TopBanksViewHolder
import com.payu.ui.model.adapters.viewholders.TpvAccountListViewHolder
import com.payu.ui.model.listeners.OnBankAdapterListener
import com.payu.ui.model.listeners.OnNetBankingAdapterListener
import com.payu.ui.model.listeners.OnOfferDetailsListener
import com.payu.ui.model.models.AdapterViewSections
import com.payu.ui.model.models.ListAdapterType
import com.payu.ui.model.models.ListOrder
import com.payu.ui.model.models.TilesData
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ViewUtils
import java.util.ArrayList
import java.util.Locale

/**
 * Row order with S sections, L list items, U UPI rows (0 or 1) and E error rows (0 or 1):
 * positions 0 until S are sections, then the L items, then U, then E, which matches the sum in
 * getItemCount.
 */
@Suppress("DEPRECATION")
internal class NetBankingAdapter(
    private var paymentState: PaymentState? = null,
    private val onBankAdapterListener: OnBankAdapterListener?,
    private val onNetBankingAdapterListener: OnNetBankingAdapterListener,
    private val onOfferDetailsListener: OnOfferDetailsListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Prefix for the analytics event names logged by resetSelection, setBankListData and
     * setClearBankAdapter.
     */
    private val TAG = "NetBankingAdapter"
    /**
     * Header rows shown ahead of all list items; addSection keeps them sorted by
     * preferredPosition, and lookups go by subtype, so only the first section of each subtype is
     * ever found.
     */
    private val sections: ArrayList<AdapterViewSections> = ArrayList()
    private var allBanksText: String? = null
    private var allBanksIcon: Int? = null
    /**
     * Passed to AddNewCardViewHolder for both the AddNewCard section and the trailing UPI collect
     * row, as is the next flag.
     */
    private var showTezOmniView = false
    private var showOfferViewInUPICollect = false
    /**
     * Null until setHideSearchView is called; the search holder receives it unchanged, nullable as
     * it is.
     */
    private var hideSearchView: Boolean? = null
    private var hideHeaderView: Boolean? = null
    /**
     * Null until setDisplayTopBanks is called; handed to the top banks holder as is.
     */
    private var displayTopBanks: Boolean? = null
    /**
     * The search holder writes this back through a callback, so the value outlives any one holder
     * when rows are recycled.
     */
    private var isSearchInitDone = false
    /**
     * Set by setOfferUpdated and also written back by the search holder through a bind callback.
     */
    private var offerUpdated = false
    private var showTpvAccountView = false
    private var showTpvInfo = false

    /**
     * Index into banksFilteredList of the chosen bank, or -1 for none; its adapter position is
     * this plus sections.size, so index 2 with 3 sections is row 5.
     */
    private var selectedPosition = -1
    /**
     * The banks shown now; after setBankListData it is the same list object as banksList, and
     * publishResults replaces it with the filter result.
     */
    private var banksFilteredList = ArrayList<PaymentOption>()
    /**
     * Set in onAttachedToRecyclerView and null before that, so view lookups, logging and deferred
     * notifies are skipped until the adapter is attached.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Offers shown now; reads treat null as zero rows, and onBindViewHolder falls back to
     * offersList.
     */
    private var offersFilteredList: ArrayList<OfferInfo>? = ArrayList()
    /**
     * Read and updated by every offer list holder through a callback, so one value is shared
     * across all offer rows.
     */
    private var tncPosition = -1
    private var previousSkuId = ""

    /**
     * List related properties
     * */
    private var adapterType: ListAdapterType? = null
    /**
     * Full, unfiltered banks; the bank filter always searches this list, never the filtered one.
     */
    private var banksList = ArrayList<PaymentOption>()
    private var offersList = ArrayList<OfferInfo>()
    private var skuOffersList = ArrayList<OfferInfo>()
    private var tilesDataList = ArrayList<TilesData>()
    /**
     * When set, adds one row after the list items, drawn with the same holder and layout as the
     * AddNewCard section.
     */
    private var upiCollectView: AdapterViewSections.AddNewCard? = null
    /**
     * Only made non-null by a bank filter that returns nothing while upiCollectView is set; it
     * then becomes the last row.
     */
    private var emptyListView: AdapterViewSections.ErrorSection? = null

    /**
     * All lists are empty at this point, so the type starts as SkuOffer, under which the filter
     * does nothing until data arrives.
     */
    init {
        generateAdapterType()
    }

    /**
     * Bank is chosen only when banks alone have items and Offer only when offers alone have items;
     * every other mix, including all lists empty, gives SkuOffer. The Filter branches on this
     * value.
     */
    private fun generateAdapterType() {
        adapterType = if (banksList.isNotEmpty() && offersList.isEmpty() && skuOffersList.isEmpty()) {
            ListAdapterType.Bank
        } else if (banksList.isEmpty() && offersList.isNotEmpty() && skuOffersList.isEmpty()) {
            ListAdapterType.Offer
        } else {
            ListAdapterType.SkuOffer
        }
    }

    /**
     * notifySectionChange refreshes a static list section at its current position.
     * @param section: This is the section which needs to be updated.
     * */
    private fun notifySectionChange(section: AdapterViewSections? = null) {
        // A null section, as when firstOrNull finds none of that subtype, does nothing.
        section?.let {
            // The index is taken now; the refresh itself runs on the main thread in a later loop
            // pass.
            val sectionPosition = findIndexOfSection(it)
            Handler(Looper.getMainLooper()).post {
                notifyItemChanged(sectionPosition)
            }
        }
    }

    /**
     * Inflated without attaching, since RecyclerView adds the row view to the parent itself.
     */
    private fun inflateAndGetView(parent: ViewGroup, @LayoutRes view: Int): View =
        LayoutInflater.from(parent.context)
            .inflate(view, parent, false)

    /**
     * Helps in clearing UI to reflect no bank selection.
     * */
    private fun resetSelection() {
        // Logged before any state changes, so the event records the selection being dropped.
        recyclerView?.context?.let(fun (context: Context) {
            AnalyticsUtils.logEventNameForKibana(
                context,
                "$TAG resetSelection",
                "prevPosition=$selectedPosition sectionsCount=${sections.size}"
            )
        })
        // The global flag is cleared and the listener told to remove any applied offer even when
        // no bank row is selected.
        InternalConfig.setPaymentOptionSelected(false)
        onBankAdapterListener?.removeOffer()
        // With a bank chosen, its row sits at selectedPosition plus the section count; the input
        // is cleared, the offer marked invalid, the index reset and the row rebound.
        if (selectedPosition != -1) {
            val previousSelectedPosition =
                selectedPosition + sections.size
            resetView(previousSelectedPosition)
            // selectedPosition indexes the list held in banksFilteredList at this moment.
            banksFilteredList[selectedPosition].setOfferValid(false)
            selectedPosition = -1
            notifyItemChanged(previousSelectedPosition)
        }
    }

    /**
     * Rebinds the selected bank row, if any, at its position under the current section count;
     * addSection calls it after an Offer section is added, which shifts that row down by one.
     */
    private fun updateCurrentSelectionFromList(){
        if (selectedPosition != -1) {
            val currentSelectedPosition = selectedPosition + sections.size
            notifyItemChanged(currentSelectedPosition)
        }
    }

    /**
     * Acts only on a holder laid out at that position that is a bank row; an off-screen row
     * instead rebinds from adapter state. It clears the phone field, hides its error and restores
     * the default stroke colour.
     */
    private fun resetView(oldSelectedPosition: Int) {
        val viewHolderAtOldSelectedPosition =
            recyclerView?.findViewHolderForAdapterPosition(oldSelectedPosition)
        if (viewHolderAtOldSelectedPosition != null && viewHolderAtOldSelectedPosition is BankItemViewHolder) {
            viewHolderAtOldSelectedPosition.etPhone.text?.clear()
            viewHolderAtOldSelectedPosition.tvErrorPhone.visibility = View.GONE
            recyclerView?.context?.let { context ->
                ViewUtils.updateStrokeColor(
                    context, viewHolderAtOldSelectedPosition.etPhoneBackground, R.color.payu_color_338f9dbd
                )
            }
        }
    }

    /**
     * Swaps the section in place without sorting or notifying; the caller must refresh that row.
     */
    fun updateSection(at: Int, section: AdapterViewSections) {
        sections[at] = section
    }

    /*
    * Function that takes list of banks as an argument and
    * sets the data to the list :banksFilteredList*/
    fun setBankListData(banksList: ArrayList<PaymentOption>) {
        // != on ArrayList compares element by element, so an equal list keeps the current filtered
        // view while a different one resets both lists to the new one.
        val hasChanged = banksList != this.banksList
        if (hasChanged) {
            this.banksList = banksList
            this.banksFilteredList = banksList
        }
        recyclerView?.context?.let(fun (context: Context) {
            AnalyticsUtils.logEventNameForKibana(
                context,
                "$TAG setBankListData",
                "count=${this.banksList.size} changed=$hasChanged adapterType=$adapterType"
            )
        })
        // The type is recomputed and every row rebound on each call, since the row count and kinds
        // may change.
        generateAdapterType()
        notifyDataSetChanged()
    }

    fun setErrorOnBankListItem(paymentOption: PaymentOption) {
        // Matches by bank name among the banks shown; a bank hidden by the filter gives -1 and
        // nothing is refreshed.
        val index = banksFilteredList.indexOfFirst { it.bankName == paymentOption.bankName }
        if (index != -1) {
            val position = sections.size + index
            recyclerView?.apply {
                // RecyclerView throws on change notices during layout computation, so the notice
                // is posted to run after the pass.
                if (isComputingLayout) {
                    post {
                        notifyItemChanged(position)
                    }
                } else {
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Stored without a notice; the extra row appears at the next refresh.
     */
    fun setUpiCollectView(item: AdapterViewSections.AddNewCard) {
        upiCollectView = item
    }

    /**
     * An equal list keeps the current filtered offers; a different one resets the filtered view to
     * the full list.
     */
    fun setOfferListData(offersList: ArrayList<OfferInfo>) {
        if (offersList != this.offersList) {
            this.offersList = offersList
            this.offersFilteredList = offersList
        }
        generateAdapterType()
        // The whole list is refreshed, as the number of rows may change.
        notifyDataSetChanged()
    }

    fun setSkuOfferListData(skuOffersList: ArrayList<OfferInfo>) {
        // Reports only position sections.size, the first list row, as changed.
        if (skuOffersList != this.skuOffersList) this.skuOffersList = skuOffersList
        generateAdapterType()
        notifyItemChanged(sections.size)
    }

    /**
     * Rebinds the search section, whose holder reads this flag.
     */
    fun setOfferUpdated(offerUpdated: Boolean) {
        this.offerUpdated = offerUpdated
        notifySectionChange(sections.firstOrNull { it is AdapterViewSections.SearchSection })
    }

    /**
     * Public entry point to resetSelection for callers outside the adapter.
     */
    fun setResetBankSelection(){
        resetSelection()
    }

    /**
     * Remove all banks from the list
     * */
    fun setClearBankAdapter() {
        // The count is taken before clearing so the removal notice covers exactly the rows shown;
        // the selection is dropped since its index no longer points anywhere.
        val previousItemCount = banksFilteredList.size
        recyclerView?.context?.let(fun (context: Context) {
            AnalyticsUtils.logEventNameForKibana(
                context,
                "$TAG setClearBankAdapter",
                "clearedCount=$previousItemCount"
            )
        })
        this.banksList = ArrayList()
        this.banksFilteredList = ArrayList()
        selectedPosition = -1
        notifyItemRangeRemoved(sections.size, previousItemCount)
    }

    /*
    * Function that takes String as an argument,
    * stores the "all Banks" text and refreshes the search section*/
    fun setAllBanksText(allBanksText: String?) {
        this.allBanksText = allBanksText
        notifySectionChange(sections.firstOrNull { it is AdapterViewSections.SearchSection })
    }

    /*
    * Function that takes an icon resource as an argument,
    * stores the "all Banks" icon and refreshes the search section*/
    fun setAllBanksIcon(icon: Int?) {
        this.allBanksIcon = icon
        notifySectionChange(sections.firstOrNull { it is AdapterViewSections.SearchSection })
    }

    /*
    * Function that takes boolean as an argument and
    * sets whether Tez omni flow view should be shown.*/
    fun setShowTezOmniView(showTezOmniView: Boolean) {
        // Rebinds the AddNewCard section; the trailing UPI collect row also reads this flag but is
        // not notified here, as with the next setter.
        this.showTezOmniView = showTezOmniView
        notifySectionChange(sections.firstOrNull { it is AdapterViewSections.AddNewCard })
    }

    /*
    * Function that takes boolean as an argument and
    * sets whether offer view should be shown in UPI Collect payment option.*/
    fun setShowOfferViewInUPICollect(showOfferViewInUPICollect: Boolean) {
        this.showOfferViewInUPICollect = showOfferViewInUPICollect
        notifySectionChange(sections.firstOrNull { it is AdapterViewSections.AddNewCard })
    }


    /*
    * Function that takes boolean as an argument and
    * sets whether search view should be hidden*/
    fun setHideSearchView(hideSearchView: Boolean) {
        this.hideSearchView = hideSearchView
        notifySectionChange(sections.firstOrNull { it is AdapterViewSections.SearchSection })
    }


    /*
    * Function that takes boolean as an argument and
    * sets whether top banks view should be shown*/
    fun setDisplayTopBanks(displayTopBanks: Boolean) {
        this.displayTopBanks = displayTopBanks
        notifySectionChange(sections.firstOrNull { it is AdapterViewSections.TopBanks })
    }

    /**
     * An existing top banks section gets the new bank list in place and is rebound; with none
     * present the passed section is inserted through addSection.
     */
    fun updateTopBanks(section: AdapterViewSections.TopBanks) {
        val sectionIndex = sections.indexOfFirst { it is AdapterViewSections.TopBanks }
        if (sectionIndex != -1) {
            (sections[sectionIndex] as AdapterViewSections.TopBanks).topBankList =
                section.topBankList
            notifyItemChanged(sectionIndex)
        } else {
            addSection(section)
        }
    }

    /**
     * Both flags are stored on every call; the section is added only when both are true, and it is
     * never removed here.
     */
    fun setTpvAccountInfoView(
        section: AdapterViewSections.TpvAccountView,
        showTpvAccountView: Boolean = false,
        showTpvInfo: Boolean = false
    ) {
        this.showTpvAccountView = showTpvAccountView
        this.showTpvInfo = showTpvInfo
        if (showTpvAccountView && showTpvInfo) {
            addSection(section)
        }
    }

    /**
     * Finds the first section of the same subtype, removes every section of that subtype, then
     * reports one removed row at that first index. A new instance such as ErrorSection(null) still
     * removes the stored one, since matching is by subtype. Returns false and changes nothing when
     * none exists.
     */
    fun removeSections(section: AdapterViewSections): Boolean {
        val index = findIndexOfSection(section)
        if (index != -1) {
            when (section) {
                is AdapterViewSections.AddNewCard -> {
                    sections.removeAll { it is AdapterViewSections.AddNewCard }
                }
                is AdapterViewSections.Offer -> {
                    sections.removeAll { it is AdapterViewSections.Offer }
                }
                is AdapterViewSections.SearchSection -> {
                    sections.removeAll { it is AdapterViewSections.SearchSection }
                }
                is AdapterViewSections.Summary -> {
                    sections.removeAll { it is AdapterViewSections.Summary }
                }
                is AdapterViewSections.OTMMessageView -> {
                    sections.removeAll { it is AdapterViewSections.OTMMessageView }
                }
                is AdapterViewSections.TopBanks -> {
                    sections.removeAll { it is AdapterViewSections.TopBanks }
                }
                is AdapterViewSections.ErrorSection -> {
                    sections.removeAll { it is AdapterViewSections.ErrorSection }
                }
                is AdapterViewSections.LoginSection -> {
                    sections.removeAll { it is AdapterViewSections.LoginSection }
                }
                is AdapterViewSections.TpvAccountView -> {
                    sections.removeAll { it is AdapterViewSections.TpvAccountView }
                }
            }
            notifyItemRemoved(index)
            return true
        }
        return false
    }

    /**
     * sortBy is stable, so sections sharing a preferredPosition keep insertion order; adding
     * preferredPosition 1 to sections at 0 and 2 gives 0, 1, 2 and reports an insert at index 1.
     */
    fun addSection(section: AdapterViewSections) {
        sections.add(section)
        if (sections.size > 1) sections.sortBy { it.preferredPosition }
        // An Offer section needs an attached RecyclerView with a LinearLayoutManager, since the
        // cast below fails otherwise.
        if (section is AdapterViewSections.Offer) {
            /**
             * Scroll down only if we are in default position */
            val layoutManager: LinearLayoutManager =
                (recyclerView?.layoutManager as LinearLayoutManager)
            val firstVisibleItem: Int = layoutManager.findFirstVisibleItemPosition()
            // Scrolls to the offer only while the list is near its top, with row 0 or 1 as the
            // first visible item.
            if (firstVisibleItem <= 1) {
                recyclerView?.smoothScrollToPosition(findIndexOfSection(section))
            }
            // The new section pushed the selected bank row down one position, so that row is
            // rebound.
            updateCurrentSelectionFromList()
        }
        notifyItemInserted(findIndexOfSection(section))
    }

    /**
     * Matches by subtype, not equality, so any instance of a subtype locates the stored section;
     * -1 when none is stored.
     */
    fun findIndexOfSection(section: AdapterViewSections): Int {
        return when (section) {
            is AdapterViewSections.AddNewCard -> {
                sections.indexOfFirst { it is AdapterViewSections.AddNewCard }
            }
            is AdapterViewSections.Offer -> {
                sections.indexOfFirst { it is AdapterViewSections.Offer }
            }
            is AdapterViewSections.Summary -> {
                sections.indexOfFirst { it is AdapterViewSections.Summary }
            }
            is AdapterViewSections.OTMMessageView -> {
                sections.indexOfFirst { it is AdapterViewSections.OTMMessageView }
            }
            is AdapterViewSections.TopBanks -> {
                sections.indexOfFirst { it is AdapterViewSections.TopBanks }
            }
            is AdapterViewSections.TpvAccountView -> {
                sections.indexOfFirst { it is AdapterViewSections.TpvAccountView }
            }
            is AdapterViewSections.SearchSection -> {
                sections.indexOfFirst { it is AdapterViewSections.SearchSection }
            }
            is AdapterViewSections.ErrorSection -> {
                sections.indexOfFirst { it is AdapterViewSections.ErrorSection }
            }
            is AdapterViewSections.LoginSection -> {
                sections.indexOfFirst { it is AdapterViewSections.LoginSection }
            }
            else -> -1
        }
    }

    /**
     * This will return the type of view required at a given index in the list.
     * @param position
     * Positions below the number of sections map to sections; the rest map to list items,
     * the UPI collect view or the empty list error.
     * */
    override fun getItemViewType(position: Int): Int {
        // Sections always take the first positions, and their view type comes from the section
        // subtype alone.
        return if (position < sections.size) {
            val section = sections[position]
            when (section) {
                is AdapterViewSections.Summary -> ListOrder.Summary.ordinal
                is AdapterViewSections.Offer -> ListOrder.Offer.ordinal
                is AdapterViewSections.AddNewCard -> ListOrder.AddMoreSection.ordinal
                is AdapterViewSections.TopBanks -> ListOrder.TopBanks.ordinal
                is AdapterViewSections.SearchSection -> ListOrder.Search.ordinal
                is AdapterViewSections.OTMMessageView -> ListOrder.OTMMessage.ordinal
                is AdapterViewSections.ErrorSection -> ListOrder.ListErrorSection.ordinal
                is AdapterViewSections.TpvAccountView -> ListOrder.TPVAccounts.ordinal
                is AdapterViewSections.LoginSection -> ListOrder.LoginSection.ordinal
            }
        } else {
            // With the empty-result row present, the last row is the error and every other
            // non-section row is the UPI collect row.
            emptyListView?.let {
                return@getItemViewType if (position == itemCount - 1) ListOrder.ListErrorSection.ordinal
                else ListOrder.UPICollectView.ordinal
            } ?: kotlin.run {
                // With 3 sections, 5 banks and a UPI row, the count is 9: positions 3 to 7 are
                // bank items and 8 falls to UPICollectView. The kind is read from the filtered
                // bank list but the unfiltered offer and SKU lists.
                if (banksFilteredList.isNotEmpty() && offersList.isEmpty() && skuOffersList.isEmpty() && position < banksFilteredList.size + sections.size) {
                    return@getItemViewType ListOrder.BankListItems.ordinal
                } else if (banksFilteredList.isEmpty() && offersList.isNotEmpty() && skuOffersList.isEmpty() && position < (offersFilteredList?.size ?: 0) + sections.size) {
                    return@getItemViewType ListOrder.OfferListItems.ordinal
                } else if (banksFilteredList.isEmpty() && offersList.isEmpty() && skuOffersList.isNotEmpty() && position < skuOffersList.size + sections.size) {
                    return@getItemViewType ListOrder.SKUOfferListItems.ordinal
                } else {
                    // Also covers every non-section row when all lists are empty, which is the UPI
                    // collect row if one is set.
                    return@getItemViewType ListOrder.UPICollectView.ordinal
                }
            }
        }
    }

    /**
     * This will help in creating view in compliance to the method getItemViewType.
     * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // View types are ListOrder ordinals and must match those returned by getItemViewType.
            ListOrder.Summary.ordinal ->
                SummaryViewHolder(inflateAndGetView(parent, R.layout.si_summary_title))
            ListOrder.Offer.ordinal ->
                OfferViewHolder(inflateAndGetView(parent, R.layout.change_offer_toolbar))
            ListOrder.TopBanks.ordinal ->
                TopBanksViewHolder(inflateAndGetView(parent, R.layout.rv_list_and_title_section))
            ListOrder.Search.ordinal ->
                SearchViewHolder(inflateAndGetView(parent, R.layout.layout_search_view_other_options))
            // The AddNewCard section and the trailing UPI collect row share one holder and layout.
            ListOrder.AddMoreSection.ordinal, ListOrder.UPICollectView.ordinal ->
                AddNewCardViewHolder(inflateAndGetView(parent, R.layout.payu_add_new_card_row))
            ListOrder.OfferListItems.ordinal ->
                OfferListViewHolder(inflateAndGetView(parent, R.layout.offer_details_list_item))
            ListOrder.OTMMessage.ordinal ->
                OtmMessageViewHolder(inflateAndGetView(parent, R.layout.otm_message_view))
            ListOrder.ListErrorSection.ordinal ->
                ErrorViewHolder(inflateAndGetView(parent, R.layout.payu_search_error_layout))
            ListOrder.TPVAccounts.ordinal ->
                TpvAccountListViewHolder(inflateAndGetView(parent, R.layout.layout_tpv_account_info))
            ListOrder.SKUOfferListItems.ordinal ->
                SKUOfferListViewHolder(inflateAndGetView(parent, R.layout.sku_details_list_item))
            ListOrder.LoginSection.ordinal ->
                LoginSectionViewHolder(inflateAndGetView(parent, R.layout.phone_setting_layout))
            else ->
                BankItemViewHolder(inflateAndGetView(parent, R.layout.bank_option_list_item))
        }

    /**
     * This returns the count of list items to be displayed
     * */
    override fun getItemCount(): Int =
        sections.size + banksFilteredList.size + (offersFilteredList?.size ?: 0) + skuOffersList.size + (if (upiCollectView == null) 0 else 1) + (if (emptyListView == null) 0 else 1)

    /**
     * Sections bind from their own data plus adapter flags; other rows re-read getItemViewType and
     * use position minus sections.size as their list index.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < sections.size) {
            sections[position].apply {
                when (this) {
                    is AdapterViewSections.Summary -> (holder as SummaryViewHolder).bind(this)
                    is AdapterViewSections.OTMMessageView -> (holder as OtmMessageViewHolder).bind(this)
                    is AdapterViewSections.AddNewCard ->
                        (holder as AddNewCardViewHolder).bind(
                            this,
                            showTezOmniView,
                            showOfferViewInUPICollect,
                            onNetBankingAdapterListener
                        )
                    is AdapterViewSections.Offer -> (holder as OfferViewHolder).bind(
                        onNetBankingAdapterListener
                    )
                    is AdapterViewSections.TopBanks -> (holder as TopBanksViewHolder).bind(
                        this,
                        displayTopBanks
                    )
                    is AdapterViewSections.SearchSection ->
                        (holder as SearchViewHolder).bind(
                            allBanksText,
                            allBanksIcon,
                            isSearchInitDone,
                            hideSearchView,
                            hideHeaderView,
                            offerUpdated,
                            { resetSelection() },
                            { query: String -> filter.filter(query) },
                            { offerUpdated = it },
                            { isSearchInitDone = it }
                        )
                    is AdapterViewSections.ErrorSection -> (holder as ErrorViewHolder).bind(this)
                    is AdapterViewSections.TpvAccountView -> (holder as TpvAccountListViewHolder).bind(
                        item = this,
                        showAccountInfo = showTpvAccountView,
                        showTpvInfo = showTpvInfo
                    )
                    is AdapterViewSections.LoginSection -> (holder as LoginSectionViewHolder).bind(
                        this,
                        onNetBankingAdapterListener
                    )
                }
            }
        } else if (getItemViewType(position) == ListOrder.BankListItems.ordinal) {
            (holder as BankItemViewHolder).bind(
                banksFilteredList[position - sections.size], paymentState, position - sections.size, selectedPosition, banksFilteredList.size,
                banksList.size,
                changeSelection = {
                    if (it != null) {
                        // The holder passes the chosen index within the filtered list; null means
                        // it cleared the choice, and resetSelection runs.
                        selectedPosition = it
                    } else {
                        resetSelection()
                    }
                },
                // Refreshes a single bank row given its index within the bank list
                notifyItemChanged = {
                    notifyItemChanged(sections.size + it)
                }, onBankAdapterListener = onBankAdapterListener
            )
        } else if (getItemViewType(position) == ListOrder.SKUOfferListItems.ordinal) {
            (holder as SKUOfferListViewHolder).bind(
                skuOffersList[position - sections.size]
            )
        } else if (getItemViewType(position) == ListOrder.OfferListItems.ordinal) {
            // Falls back to the full offers when the filtered list is null.
            val offers = offersFilteredList ?: offersList
            // For the first offer the previous SKU id is empty; when the previous offer has no
            // sku, toString on null yields the text null.
            val offerIndex = position - sections.size
            (holder as OfferListViewHolder).bind(
                offerInfo = offers[offerIndex],
                // The row before it in the list, not the row bound last, decides the SKU heading.
                previousSkuId = if (offerIndex == 0) "" else offers[offerIndex - 1].sku?.skuId.toString(),
                tncPosition = tncPosition,
                updatePreviousSkuId = { skuId: String -> previousSkuId = skuId },
                updateTncPosition = { tncPosition = it },
                offerListener = onOfferDetailsListener
            )
        } else if (getItemViewType(position) == ListOrder.UPICollectView.ordinal) {
            // Binds only when the UPI collect view is set.
            upiCollectView?.apply {
                (holder as AddNewCardViewHolder).bind(
                    this, showTezOmniView,
                    showOfferViewInUPICollect, onNetBankingAdapterListener
                )
            }
        } else {
            // Binds the stored empty-result error; nothing is bound when it is null.
            if (getItemViewType(position) == ListOrder.ListErrorSection.ordinal) {
                emptyListView?.apply {
                    (holder as ErrorViewHolder).bind(
                        this
                    )
                }
            }
        }
    }

    /**
     * Kept so view lookups, scrolling, posting and context access work in the other methods.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /** Helps in filtering bank names or offers and updating the adapter view with filtered items.*/
    override fun getFilter(): Filter = object : Filter() {
        // Android's Filter calls this on a worker thread and publishResults later on the main
        // thread.
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            when (adapterType) {
                ListAdapterType.Bank -> {
                    val charString = charSequence.toString().trim()
                    val filteredList = FilterResults()
                    // A blank query restores the full list; otherwise names match by substring
                    // ignoring case, so the query " nor " becomes nor and matches North Bank.
                    // Kotlin's lowercase() without a locale is locale-invariant.
                    if (charString.isEmpty()) {
                        filteredList.values = banksList
                    } else {
                        val filterList = ArrayList<PaymentOption>()
                        for (bankName in banksList) {
                            if (bankName.bankName.lowercase()
                                    .contains(charString.lowercase())
                            ) {
                                filterList.add(bankName)
                            }
                        }
                        filteredList.values = filterList
                    }
                    // The old selection index means nothing in the new list, and resetting touches
                    // views and listeners, so it is posted to the main thread.
                    Handler(Looper.getMainLooper()).post {
                        resetSelection()
                    }
                    return filteredList
                }
                // Offers match when the trimmed query appears in the title or description, case
                // ignored with the root locale; a blank query keeps all offers.
                ListAdapterType.Offer -> {
                    val charStr = charSequence.toString().trim()
                    val filteredOffers =
                        if (charStr.isEmpty()) offersList else ArrayList<OfferInfo>().also {
                            for (item in offersList) {
                                if (item.title?.lowercase(Locale.ROOT)
                                        ?.contains(charStr.lowercase(Locale.ROOT)) == true || item.description?.lowercase(
                                        Locale.ROOT
                                    )?.contains(charStr.lowercase(Locale.ROOT)) == true
                                ) it.add(item)
                            }
                        }

                    val filterResults = FilterResults()
                    filterResults.values = filteredOffers
                    return filterResults
                }
                else -> return FilterResults()
            }
        }

        // Old rows are reported removed and new ones inserted rather than refreshing the whole
        // list.
        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
            when (adapterType) {
                ListAdapterType.Bank -> {
                    val previousItemCount = banksFilteredList.size
                    banksFilteredList =
                        (filterResults.values ?: banksList) as ArrayList<PaymentOption>
                    val emptyListError =
                        AdapterViewSections.ErrorSection(null)
                    // No match and no UPI row: the bank rows are removed and the error is shown as
                    // a section carrying the query, replacing any earlier error section.
                    if (banksFilteredList.size == 0) {
                        if (this@NetBankingAdapter.upiCollectView == null) {
                            notifyItemRangeRemoved(sections.size, previousItemCount)
                            removeSections(emptyListError)
                            emptyListError.errorText = "$charSequence"
                            this@NetBankingAdapter.addSection(emptyListError)
                        } else {
                            // With a UPI row, the error is kept in emptyListView as the last row;
                            // the insert is reported only the first time, and a repeat empty
                            // search just replaces the object.
                            val hadEmptyListView = this@NetBankingAdapter.emptyListView != null
                            this@NetBankingAdapter.emptyListView =
                                AdapterViewSections.ErrorSection("$charSequence")
                            notifyItemRangeRemoved(sections.size, previousItemCount)
                            if (!hadEmptyListView) notifyItemInserted(itemCount - 1)
                        }
                    } else {
                        if (this@NetBankingAdapter.upiCollectView == null) {
                            removeSections(emptyListError)
                            notifyItemRangeRemoved(
                                sections.size,
                                previousItemCount
                            )
                        } else {
                            // A previous count of 0 means the last state was the trailing error
                            // row, so one removed row is reported for it.
                            this@NetBankingAdapter.emptyListView = null
                            notifyItemRangeRemoved(
                                sections.size,
                                if (previousItemCount == 0) 1 else previousItemCount
                            )
                        }
                        // The new bank rows are reported at the first position after the sections.
                        notifyItemRangeInserted(sections.size, banksFilteredList.size)
                    }
                }
                ListAdapterType.Offer -> {
                    // Any error section is replaced when the result is empty, or removed when not;
                    // every row is then rebound since the count may change.
                    offersFilteredList = filterResults.values as ArrayList<OfferInfo>
                    val emptyListError =
                        AdapterViewSections.ErrorSection(null)
                    // The error section gets the query as its text, so the search that found
                    // nothing is shown.
                    if (offersFilteredList != null && offersFilteredList?.size == 0) {
                        removeSections(emptyListError)
                        emptyListError.errorText = "$charSequence"
                        this@NetBankingAdapter.addSection(emptyListError)
                    } else {
                        removeSections(emptyListError)
                    }
                    notifyDataSetChanged()
                }
                else -> {}
            }
        }
    }
}
