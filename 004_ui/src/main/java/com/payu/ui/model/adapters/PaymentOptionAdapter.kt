/*
 * Shows a searchable list of payment options in a RecyclerView, lets the user pick one row and
 * starts payment for it. onBindViewHolder styles each row from filteredOptions and, for the row at
 * selectedPosition, calls applySelection. applySelection records selectedBankCode and
 * offerApplied, expands the row with a proceed button and reports the choice to
 * PaymentOptionListener. Tapping proceed runs proceedToPay, which hands EMI options to the
 * listener, asks apiLayer to validate an offer and continues in onValidateOfferResponse, or
 * updates the payment state directly. getFilter narrows paymentOptions into filteredOptions by
 * bank name and clears the selection each time.
 */
package com.payu.ui.model.adapters

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.ValidateOfferInfo
import com.payu.base.models.InternalConfig
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.callbacks.PaymentOptionDiffCallback
import com.payu.ui.model.managers.ConnectivityReceiverHolder
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.model.utils.SnackbarHelper
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Rows are read from filteredOptions. paymentState MCP switches every row to a converted-currency
 * card display, and paymentType EMI skips the expansion in applySelection.
 */
class PaymentOptionAdapter(
    val activity: Activity,
    internal val listener: PaymentOptionListener?,
    private val paymentType: PaymentType,
    banksList: ArrayList<PaymentOption>,
    private val paymentState: PaymentState?
) : RecyclerView.Adapter<PaymentOptionAdapter.OptionViewHolder>(), Filterable, OnValidateOfferListener {

    /**
     * Full, unfiltered list that the filter searches. An empty query returns this same instance,
     * and publishResults detects that by identity.
     */
    internal var paymentOptions: ArrayList<PaymentOption> = banksList
    /**
     * Index into filteredOptions of the expanded row, or NO_POSITION. The click toggle,
     * clearSelection and the single-row auto-select in onBindViewHolder change it, and
     * updatePaymentState reads it.
     */
    internal var selectedPosition: Int = RecyclerView.NO_POSITION
    /**
     * Rows currently shown. It starts as the same list object as paymentOptions, so getItemCount
     * equals the full size until a filter is published.
     */
    internal var filteredOptions: ArrayList<PaymentOption> = banksList
    /**
     * Whether the selected row's bank has an offer. It is set in applySelection, reset to false at
     * the start of proceedToPay, and reported to the listener when offer validation fails.
     */
    private var offerApplied: Boolean = false
    /**
     * Bank code of the selected row as text. The proceed checks compare it against two fixed codes
     * that skip offer handling.
     */
    private var selectedBankCode:String? = null
    /**
     * Set by publishResults to diff the old shown list against the new one, or null when the full
     * list comes back, which forces a full refresh.
     */
    private var diffCallback: PaymentOptionDiffCallback? = null
    /**
     * Callbacks to the hosting screen: search outcome, a row selected with its offer flag, an EMI
     * option chosen, selection cleared and an offer check failing.
     */
    interface PaymentOptionListener {
        fun onSearchResult(isNotFound: Boolean, keyword: String?)
        fun onBankSelected(paymentOption: PaymentOption, offerAvailable: Boolean)
        fun onEmiOptionSelected(paymentOption: PaymentOption)
        fun onSelectionCleared()
        fun onOfferStatusChanged(offerAvailable: Boolean)
    }

    /**
     * Holds one row's views and handles both the row tap and the proceed button tap in a single
     * onClick that switches on the view id.
     */
    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val nameText: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val detailsText: TextView = itemView.findViewById(R.id.tvPaymentOptionDetails)
        val bankDownText: TextView = itemView.findViewById(R.id.tvBankDown)
        val proceedButton: Button = itemView.findViewById(R.id.btnProceedToPay)
        val optionDetailLayout: RelativeLayout = itemView.findViewById(R.id.rlOptionDetail)
        val otherOptionLayout: View = itemView.findViewById(R.id.clOtherOptions)
        /**
         * Explicit outer reference, so the run block in onClick reads the adapter's
         * selectedPosition and clearSelection.
         */
        private val adapter: PaymentOptionAdapter = this@PaymentOptionAdapter

        /**
         * Colors the proceed button from the SDK config's primary and base text colors, passing
         * library color resources as well. A null apiLayer or config yields null colors.
         */
        init {
            optionDetailLayout.setOnClickListener(this)
            proceedButton.setOnClickListener(this)
            SnackbarHelper.applyBackgroundTint(
                activity, proceedButton,
                SdkUiInitializer.apiLayer?.let { it.config?.primaryColor },
                R.color.one_payu_colorPrimary
            )
            SnackbarHelper.applyTextColor(activity, proceedButton,
                SdkUiInitializer.apiLayer?.let { it.config?.baseTextColor},
                R.color.one_payu_baseTextColor
            )
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.rlOptionDetail -> {
                    // EMI rows start payment at once on a row tap, before the selection toggle
                    // below, because applySelection never expands EMI rows with a proceed button.
                    if (paymentType == PaymentType.EMI) {
                        proceedToPay()
                    }
                    adapter.run {
                        val selectedPos: Int = adapterPosition
                        // If the search field holds focus, focus moves off it, and onto the row
                        // when the row is focusable, before the selection changes. The activity
                        // checks avoid touching views of a finishing screen.
                        if(!activity.isFinishing && !activity.isDestroyed) {
                            (activity.findViewById<View>(R.id.search_src_text) as EditText?)?.let { etView ->
                                if(etView.hasFocus()) {
                                    etView.clearFocus()
                                    if(itemView.isFocusable) {
                                        itemView.requestFocus()
                                    }
                                }
                            }
                        }
                        // Tapping a new row collapses the old one through clearSelection and
                        // rebinds the new one, whose bind calls applySelection. Tapping the
                        // selected row again only collapses it. Example: with row 2 selected,
                        // tapping row 5 rebinds rows 2 and 5 and sets selectedPosition to 5.
                        if (selectedPosition != selectedPos) {
                            clearSelection()
                            selectedPosition = selectedPos
                            notifyItemChanged(selectedPos)
                        } else {
                            clearSelection()
                        }
                    }
                }
                R.id.btnProceedToPay -> {
                    // When offer info is loaded, proceeding requires an offer for the selected
                    // bank, except for the two listed codes. Without such an offer the listener is
                    // told the offer is unavailable and payment does not start. With no offer
                    // info, payment proceeds.
                    if (PaymentUtils.hasOfferInfo() &&
                        selectedBankCode != "TWID" &&
                        selectedBankCode != "OLAM") {
                        if (selectedBankCode?.let { PaymentUtils.isOfferAvailableForBank(it, paymentType) } == true) {
                            proceedToPay()
                        } else {
                            listener?.onOfferStatusChanged(false)
                        }
                    } else {
                        proceedToPay()
                    }
                }
            }
        }

        /**
         * Starts payment for this holder's row in one of three ways. EMI options go to the
         * listener. Other options with offer info trigger an asynchronous offer validation that
         * resumes in onValidateOfferResponse. The rest update the payment state at once. Without
         * network it shows a snackbar and registers a connectivity receiver instead.
         */
        private fun proceedToPay() {
            // Reset before any path runs; onValidateOfferResponse later reports this value if
            // validation fails.
            offerApplied = false
            if(!activity.isFinishing && !activity.isDestroyed) {
                if(SnackbarHelper.isNetworkAvailable(activity)) {
                    SnackbarHelper.dismissSnackbar()
                    // Uses this holder's current adapter position, not selectedPosition, to pick
                    // the option for the EMI and analytics paths.
                    val pos: Int = this@OptionViewHolder.adapterPosition
                    if (filteredOptions[pos].paymentType == PaymentType.EMI) {
                        listener?.onEmiOptionSelected(filteredOptions[pos])
                        // The three generic EMI entries are tracked as L2 proceed clicks; every
                        // other entry is tracked as L3.
                        when (filteredOptions[pos].bankName) {
                            "Credit Card", "Debit Card", "Cardless EMI" -> {
                                //Track L2 Proceed CTA analytics
                                trackL2ProceedClicked(activity, paymentType, filteredOptions[pos].bankName, false)
                            }
                            else -> {
                                //Track L3 Proceed CTA analytics
                                trackL3ProceedClicked(activity, filteredOptions[pos].bankName, paymentType)
                            }
                        }
                    } else if (InternalConfig.offerInfo != null &&
                        selectedBankCode != "TWID" &&
                        selectedBankCode != "OLAM") {
                        // Payment type name as expected by the offer validation call
                        val offerPaymentType: String? = when (val typeName = paymentType.name) {
                            "CC" -> "CREDITCARD"
                            "DC" -> "DEBITCARD"
                            "NB" -> "NETBANKING"
                            "UPI", "Wallet".uppercase(Locale.ROOT), "EMI", "BNPL" -> typeName
                            else -> null
                        }
                        // Copied to a local so the null check below holds for the call, since
                        // selectedBankCode is a mutable property.
                        val bankCode = selectedBankCode
                        // A payment type outside the mapping, or no selected bank, ends the tap
                        // here. For example, CC becomes CREDITCARD and WALLET passes through
                        // unchanged.
                        if (offerPaymentType != null && bankCode != null) {
                            // This adapter is the result listener, so the flow continues in
                            // onValidateOfferResponse.
                            SdkUiInitializer.apiLayer?.validateOfferDetails(
                                offerPaymentType, null, bankCode, null, this@PaymentOptionAdapter
                            )
                        }
                    } else {
                        //Track proceed clicked and continue with the selected option
                        val paymentOption = filteredOptions[pos]
                        CtaTracker.trackProceed(
                            activity.applicationContext,
                            paymentOption
                        )
                        // Reads selectedPosition rather than pos, so it relies on the tapped row
                        // being the selected one.
                        updatePaymentState()
                    }
                } else {
                    val applicationContext: Context? = activity.applicationContext
                    // The receiver is stored in ConnectivityReceiverHolder.receiver and registered
                    // on the application context for connectivity change broadcasts.
                    val networkReceiver = ConnectivityReceiverHolder.ConnectivityReceiver()
                    ConnectivityReceiverHolder.receiver = networkReceiver
                    if (applicationContext != null) {
                        applicationContext.registerReceiver(
                            networkReceiver,
                            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
                        )
                    }
                    SnackbarHelper.showSnackbar(
                        activity.resources.getString(R.string.payu_no_internet_connection), R.drawable.payu_no_internet,activity
                    )
                }
            }
        }
    }

    /**
     * Every row uses the same layout, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.other_option_list_item, parent, false)
        return OptionViewHolder(view)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        // MCP rows show the converted currency and amount, which requires every element to be a
        // CardOption, or the cast throws.
        if (paymentState != null && paymentState == PaymentState.MCP) {
            val mcpOption: CardOption = filteredOptions[position] as CardOption
            holder.nameText.text = "${mcpOption.convertedCurrency} ${mcpOption.convertedAmount}"
            // Fallback icon by type, passed with the currency to getImageForPaymentOption. Any
            // type other than UPI, WALLET and EMI gets the net banking icon.
            val iconResource: Int = when (filteredOptions[position].paymentType) {
                PaymentType.UPI -> {
                    R.drawable.payu_upi
                }
                PaymentType.WALLET -> {
                    R.drawable.payu_wallet
                }
                PaymentType.EMI -> {
                    R.drawable.payu_emi
                }
                else -> {
                    R.drawable.payu_netbanking
                }
            }

            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                ImageParam(
                    filteredOptions[position],
                    false,
                    iconResource, mcpOption.convertedCurrency
                ), ImageViewUpdater(holder)
            )
            // MCP rows are shown enabled.
            enableOption(holder)

        } else {
            holder.nameText.text = filteredOptions[position].bankName
            // A template of a null lookup yields the text "null", so rowBankCode is never null.
            // Only applySelection writes selectedBankCode, so the proceed checks read the
            // selected row's code.
            val rowBankCode = "${PaymentUtils.getMapValue<String>("bankCode", filteredOptions[position].otherParams as? HashMap<*,*>)}"
            // A down bank, or an optionList that is non-null and empty, disables the row.
            // Otherwise, an offer for the row's bank, with offer info loaded and a non-EMI type,
            // adds the offer icon. Anything else is plainly enabled. A null optionList does not
            // disable the row.
            if (filteredOptions[position].isBankDown) {
                disableOption(filteredOptions[position], holder)
            } else if(filteredOptions[position].optionList != null && filteredOptions[position].optionList.isEmpty()){
                disableOption(filteredOptions[position], holder)
            } else if (PaymentUtils.isOfferAvailableForBank(rowBankCode, paymentType) &&
                PaymentUtils.hasOfferInfo() &&
                paymentType != PaymentType.EMI
            ) {
                val bankName: String = filteredOptions[position].bankName
                val ssb = SpannableStringBuilder()
                ssb.append(bankName + "   ")

                // Two spaces with the image span over index 0 only, so the offer icon replaces the
                // first space and the second stays as text.
                val icon = SpannableString("  ")
                val img = ImageSpan(activity, R.drawable.payu_offer_icon)
                icon.setSpan(img, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                ssb.append(icon)
                // Cleared so the spannable name with its icon shows as set. Single-line is turned
                // off so the name and icon can wrap.
                holder.nameText.transformationMethod = null
                holder.nameText.setText(ssb, TextView.BufferType.SPANNABLE)
                holder.bankDownText.visibility = View.GONE
                holder.optionDetailLayout.isEnabled = true
                holder.nameText.setSingleLine(false)
                // Unlike enableOption, this branch leaves offerText as it was and shows
                // detailsText.
                holder.detailsText.visibility = View.VISIBLE
                holder.icon.alpha = 1f
                holder.icon.isEnabled = true
                holder.nameText.alpha = 1f
                holder.nameText.isEnabled = true
                holder.rightArrow.alpha = 1f
                holder.rightArrow.isEnabled = true
            } else {
                enableOption(holder)
            }
            // EMI rows pass emiType to choose the fallback icon; other rows pass null.
            if (paymentType == PaymentType.EMI) {
                val emiOption: EMIOption = filteredOptions[position] as EMIOption
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    ImageParam(
                        emiOption,false,
                        PaymentUtils.getPaymentIconRes(emiOption.paymentType, emiOption.emiType)
                    ), ImageViewUpdaterAlt(holder)
                )
            } else {
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    ImageParam(
                        filteredOptions[position],false,
                        PaymentUtils.getPaymentIconRes(filteredOptions[position].paymentType, null)
                    ), ImageViewUpdaterAlt(holder)
                )
            }
        }
        // After styling, the selected row is expanded. A list with a single row selects that row
        // on bind, which also runs applySelection with its listener call and analytics.
        if (selectedPosition == position) {
            applySelection(holder, selectedPosition)
        } else if (filteredOptions.size == 1) {
            selectedPosition = position
            applySelection(holder, selectedPosition)
        } else {
            if (paymentType != PaymentType.EMI) {
                // With nothing selected, each bound non-EMI row outside MCP calls
                // onSelectionCleared, so the listener may hear it once per bound row.
                if (selectedPosition == RecyclerView.NO_POSITION && paymentState != PaymentState.MCP) {
                    listener?.onSelectionCleared()
                }
                // Collapsed styling undoes applySelection: the proceed button is hidden, the name
                // is one ellipsized line, the right arrow shows and the background is white.
                holder.proceedButton.visibility = View.GONE
                holder.nameText.setSingleLine(true)
                holder.nameText.ellipsize = TextUtils.TruncateAt.END
                holder.rightArrow.visibility = View.VISIBLE
                holder.rightArrow.setImageDrawable(activity.getDrawable(R.drawable.payu_arrow_right))
                holder.otherOptionLayout.setBackgroundColor(
                    ContextCompat.getColor(activity,
                        R.color.payu_color_ffffff)
                )
            }
        }
    }



    /**
     * Expands the selected row for non-EMI types only. With payUSIParams present outside MCP, it
     * updates the payment state at once with a null flow state and shows no proceed button.
     * Otherwise it records the bank code and offer flag, tells the listener, tracks analytics
     * outside MCP and shows the proceed button.
     */
    private fun applySelection(holder: OptionViewHolder, position: Int) {
        if (paymentType != PaymentType.EMI) {
            if (SdkUiInitializer.apiLayer?.getPayUPaymentParams()?.payUSIParams != null &&
                paymentState != PaymentState.MCP
            ) {
                SdkUiInitializer.apiLayer?.let { apiLayer ->
                    val paymentModel = PaymentModel()
                    paymentModel.paymentOption = filteredOptions[position]
                    paymentModel.paymentFlowState = null
                    apiLayer.updatePaymentState(
                        paymentModel,
                        SnackbarHelper.buildToolbar(activity, filteredOptions[position].additionalCharge, null)
                    )
                }
            } else {
                // Uses the same text template as rowBankCode in onBindViewHolder, so both give
                // equal codes for the same row.
                val bankCode = "${PaymentUtils.getMapValue<String>("bankCode", filteredOptions[position].otherParams as? HashMap<*,*>)}"
                selectedBankCode = bankCode
                offerApplied = PaymentUtils.isOfferAvailableForBank(bankCode, paymentType)
                listener?.onBankSelected(filteredOptions[position], offerApplied)
                if (paymentState != PaymentState.MCP) {
                    trackL2ProceedClicked(activity.applicationContext, paymentType,
                        filteredOptions[position].bankName, offerApplied)
                }
                holder.proceedButton.visibility = View.VISIBLE
                holder.nameText.setSingleLine(false)
                holder.rightArrow.visibility = View.GONE
                // Close icon, with a click handler that collapses the row through clearSelection.
                holder.rightArrow.setImageDrawable(activity.getDrawable(R.drawable.payu_close))
                holder.rightArrow.setOnClickListener {
                    clearSelection()
                }
                holder.otherOptionLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.payu_color_f9fafe))
            }
        }
    }

    /**
     * Dims and disables a row. subText replaces the bank-down message only when it is non-empty;
     * otherwise the text already in the view stays.
     */
    private fun disableOption(paymentOption: PaymentOption, holder: OptionViewHolder) {
        if (paymentOption.subText.isNotEmpty()) {
            holder.bankDownText.text = paymentOption.subText
        }
        holder.bankDownText.visibility = View.VISIBLE
        holder.offerText.visibility = View.GONE
        holder.detailsText.visibility = View.GONE
        holder.optionDetailLayout.isEnabled = false
        holder.icon.alpha = .5f
        holder.icon.isEnabled = false
        holder.nameText.alpha = .5f
        holder.nameText.isEnabled = false
        holder.rightArrow.alpha = .5f
        holder.rightArrow.isEnabled = false
    }

    /**
     * Resets everything disableOption dims.
     */
    private fun enableOption(holder: OptionViewHolder) {
        // Also hides offerText and detailsText, which is why rows with an offer are styled
        // separately in onBindViewHolder.
        holder.bankDownText.visibility = View.GONE
        holder.offerText.visibility = View.GONE
        holder.optionDetailLayout.isEnabled = true
        holder.detailsText.visibility = View.GONE
        holder.icon.alpha = 1f
        holder.icon.isEnabled = true
        holder.nameText.alpha = 1f
        holder.nameText.isEnabled = true
        holder.rightArrow.alpha = 1f
        holder.rightArrow.isEnabled = true
    }

    override fun getItemCount() = filteredOptions.size

    /**
     * Collapses the selected row by rebinding it after selectedPosition is already NO_POSITION, so
     * onBindViewHolder takes the collapsed branch.
     */
    fun clearSelection() {
        val olderSelectedPosition = selectedPosition
        selectedPosition = RecyclerView.NO_POSITION
        notifyItemChanged(olderSelectedPosition)
    }

    /**
     * Sends the selected option, its additional-charge toolbar and the adapter's paymentState to
     * apiLayer. selectedPosition must be a valid index into filteredOptions.
     */
    private fun updatePaymentState() {
        SdkUiInitializer.apiLayer?.let { apiLayer ->
            val paymentFlowState = PaymentFlowState()
            paymentFlowState.paymentState = paymentState
            val paymentModel = PaymentModel()
            paymentModel.paymentOption = filteredOptions[selectedPosition]
            paymentModel.paymentFlowState = paymentFlowState
            apiLayer.updatePaymentState(
                paymentModel,
                SnackbarHelper.buildToolbar(activity, filteredOptions[selectedPosition].additionalCharge, null)
            )
        }
    }

    /**
     * Time is whole seconds since CtaTracker.lastEventTime, truncated: 4500 ms gives "4" and a
     * Time milliseconds value of 4000. lastEventTime is then reset, so the next event measures
     * from here.
     */
    private fun trackL2ProceedClicked(context: Context, paymentType: PaymentType, ctaName: String, offerApplied: Boolean) {
        val analyticsData = HashMap<String, Any>()
        val timeSpent = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.lastEventTime).toString()
        analyticsData["Time"] = timeSpent
        analyticsData["Time milliseconds"] = timeSpent.toInt() * 1000
        analyticsData["CTA name"] = ctaName
        analyticsData["CTA page"] = "L2 $paymentType"
        analyticsData["CTA type"] = "Action"
        analyticsData["Offer applied"] = offerApplied
        AnalyticsTracker.track(context, "L2 Proceed clicked", analyticsData)
        CtaTracker.lastEventTime = System.currentTimeMillis()
    }

    /**
     * Same timing fields as the L2 event, without an offer flag. The page name includes the
     * payment type.
     */
    private fun trackL3ProceedClicked(context: Context, ctaName: String, paymentType: PaymentType) {
        val analyticsData = HashMap<String, Any>()
        val timeSpent = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - CtaTracker.lastEventTime).toString()
        analyticsData["Time"] = timeSpent
        analyticsData["Time milliseconds"] = timeSpent.toInt() * 1000
        analyticsData["CTA name"] = ctaName
        analyticsData["CTA page"] = "L3 $paymentType"
        analyticsData["CTA type"] = "Action"
        AnalyticsTracker.track(context, "L3 Proceed clicked", analyticsData)
        CtaTracker.lastEventTime = System.currentTimeMillis()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Matches bankName by case-insensitive substring after trimming the query; for
             * example, " one " matches "Bank One". An empty query returns paymentOptions itself
             * rather than a copy.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val newFilteredList = charSequence.toString().trim()
                var filteredList: ArrayList<PaymentOption> = java.util.ArrayList()
                val filterResults = FilterResults()
                filterResults.values = if (newFilteredList.isEmpty()) {
                    paymentOptions
                } else {
                    filteredList = paymentOptions.filter {
                        it.bankName.lowercase().contains(newFilteredList.lowercase())
                    } as ArrayList<PaymentOption>
                    filteredList
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                val newList = filterResults.values as ArrayList<PaymentOption>
                // Identity check: the full list needs no diff, so diffCallback is null. A narrowed
                // list is diffed against the list shown before.
                diffCallback = if (newList === paymentOptions) null else PaymentOptionDiffCallback(filteredOptions, newList)
                filteredOptions = newList
                // An empty result reports the query text to the listener; any other result reports
                // no query.
                if(filteredOptions.size == 0) {
                    listener?.onSearchResult(true, charSequence.toString())
                } else {
                    listener?.onSearchResult(false,null)
                }
                // The selection is dropped on every filter change, because positions shift in the
                // new list.
                clearSelection()
                // DiffUtil runs only for narrowed lists with more than one row. The full list, a
                // single row or an empty result gets a full refresh.
                if(diffCallback != null && filteredOptions.size > 1) {
                    val diffResult = DiffUtil.calculateDiff(diffCallback!!)
                    diffResult.dispatchUpdatesTo(this@PaymentOptionAdapter)
                } else {
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Called back by validateOfferDetails, started in proceedToPay. A non-null response whose
     * isValid is not true, either false or null, reports offerApplied to the listener and stops. A
     * null or valid response proceeds like the no-offer path, if selectedPosition is still a valid
     * index.
     */
    override fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?) {
        if(validateOfferInfo != null && validateOfferInfo.isValid != true) {
            listener?.onOfferStatusChanged(offerApplied)
        } else if (selectedPosition in filteredOptions.indices) {
            //Offer validated: track proceed clicked and continue with the selected option
            val paymentOption = filteredOptions[selectedPosition]
            CtaTracker.trackProceed(
                activity.applicationContext,
                paymentOption
            )
            updatePaymentState()
        }
    }

}
