/*
 * Shows a filterable RecyclerView list of bank, EMI, UPI or MCP payment options, lets the user
 * select one row, and starts the payment through apiLayer. A tap records the row in
 * selectedPosition and requests a rebind; onBindViewHolder then either expands the row, pays at
 * once, or shows its collapsed, offer or bank-down look. Filtering swaps banksFilteredList for a
 * subset of banksList, and selectedPosition indexes that filtered list. Offer state travels on
 * each PaymentOption's isOfferValid flag and through the host's OnBankAdapterListener. In the
 * mobile-eligibility flow, a phone number is verified through apiLayer before the proceed button
 * is enabled.
 */
package com.payu.ui.model.adapters

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.VerifyServiceListener
import com.payu.base.models.ApiResponse
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.InternalConfig.selectedOfferInfo
import com.payu.base.models.InternalConfig.userSelectedOfferInfo
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.SdkUiInitializer.apiLayer
import com.payu.ui.model.callbacks.RecyclerViewDiffUtils
import com.payu.ui.model.listeners.ValidateOfferResultListener
import com.payu.ui.model.managers.NetworkManager.registerReceiver
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ImageViewUtils.setImage
import com.payu.ui.model.utils.MultipleClickHandler.Companion.isSafeOnClickListener
import com.payu.ui.model.utils.Utils.getDefaultDrawable
import com.payu.ui.model.utils.Utils.getEligibilityDetails
import com.payu.ui.model.utils.Utils.getPaymentModel
import com.payu.ui.model.utils.Utils.getUpiAnalyticsString
import com.payu.ui.model.utils.Utils.getValueFromPaymentOption
import com.payu.ui.model.utils.Utils.hideKeyboard
import com.payu.ui.model.utils.Utils.isOfferAvailable
import com.payu.ui.model.utils.Utils.isOffersInEmi
import com.payu.ui.model.utils.Utils.isValidPhoneNumber
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.utils.ViewUtils.disableView
import com.payu.ui.model.utils.ViewUtils.dismissSnackBar
import com.payu.ui.model.utils.ViewUtils.enableView
import com.payu.ui.model.utils.ViewUtils.getToolbar
import com.payu.ui.model.utils.ViewUtils.hideSoftKeyboard
import com.payu.ui.model.utils.ViewUtils.isInternetAvailable
import com.payu.ui.model.utils.ViewUtils.showSnackBar
import com.payu.ui.model.utils.ViewUtils.updateBackgroundColor
import com.payu.ui.model.utils.ViewUtils.updateStrokeColor
import com.payu.ui.model.utils.ViewUtils.updateTextColor

class BankAdapter(
    val context: Activity,
    val onBankAdapterListener: OnBankAdapterListener?,
    val paymentType: PaymentType,
    var banksList: ArrayList<PaymentOption>,
    var paymentState: PaymentState? = null
) : RecyclerView.Adapter<BankAdapter.ViewHolder>(), Filterable {
    /**
     * Starts as the very same list object as banksList, not a copy. An empty search points it back
     * at banksList, and a non-empty search replaces it with a new list.
     */
    private var banksFilteredList: ArrayList<PaymentOption> = banksList
    /**
     * Set from isOfferAvailable when a row is selected and passed to itemSelected.
     * proceedToPayClicked clears it.
     */
    private var isOfferValid = false
    /**
     * Index into banksFilteredList, or NO_POSITION (-1) when no row is selected. onBindViewHolder
     * compares each position against it to decide whether that row draws expanded.
     */
    private var selectedPosition = RecyclerView.NO_POSITION
    /**
     * Shared by all rows. Each bind and each selection overwrites it.
     */
    private var bankCode: String? = null
    /**
     * Kept from onAttachedToRecyclerView so resetView can reach the holder of a row that is still
     * on screen.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Written by performFiltering and read by publishResults. A null value there makes
     * publishResults do a full notifyDataSetChanged.
     */
    private var recyclerViewDiffUtils: RecyclerViewDiffUtils? = null
    /**
     * Keeps handleItemSelection from calling makePayment again each time the selected row is
     * rebound. resetSelection clears it.
     */
    private var isPaymentInitiated = false

    /**
     * Callbacks to the host screen for selection, offer handling, the empty-search error state and
     * EMI hand-off.
     */
    interface OnBankAdapterListener {
        fun itemSelected(paymentOption: PaymentOption, isOfferValid: Boolean)
        fun itemUnSelected()
        fun showError(shouldShowErrorView: Boolean, searchText: String?)
        fun emiSelected(paymentOption: PaymentOption)
        fun removeOffer()
        fun validateOffer(paymentOption: PaymentOption, validateOfferResultListener: ValidateOfferResultListener)
    }

    /**
     * Keeps a reference so resetView can look up a view holder by adapter position.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.bank_option_list_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return banksFilteredList.size
    }

    /**
     * The three branches are checked in order. The selected row is expanded or paid. A list with
     * exactly one row in EMI mode auto-selects that row and proceeds, so a search that narrows to
     * one EMI option moves on without a tap. Every other row has its offer flag cleared and is
     * drawn collapsed.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            selectedPosition == position -> handleItemSelection(holder, position)
            banksFilteredList.size == 1 && paymentType == PaymentType.EMI -> {
                selectedPosition = position
                holder.proceedToPayClicked()
            }
            else -> {
                // Because every row except the selected one loses isOfferValid here, only the
                // selected row can meet the "offer applied" branch in handleOffersViewVisibility.
                banksFilteredList[position].isOfferValid = false
                handleNoSelection(holder)
            }
        }
        // MCP rows are CardOptions showing a converted amount. Returning here skips the bank name,
        // the bankCode update and the offer badge.
        if (paymentState === PaymentState.MCP) {
            displayMCPData(position, holder)
            return
        }
        holder.tvPaymentOptionName.text = banksFilteredList[position].bankName
        // Must run before handleOffersViewVisibility, which reads the shared bankCode for this
        // row.
        bankCode = getValueFromPaymentOption(
            "bankCode",
            banksFilteredList[position].otherParams as? HashMap<String, Any>
        ).toString()
        // The bank-down, normal and offer helpers run before the EMI block below. For EMI bank
        // options, the EMI block then shows the interest text again after showNormalView or
        // showBankDownView has hidden it.
        handleOffersViewVisibility(position, holder)
        val iconURL: ImageParam = when (paymentType) {
            PaymentType.EMI -> {
                val emiOption: EMIOption = banksFilteredList[position] as EMIOption
                val emiType = emiOption.emiType
                if (emiOption.isBankOption) {
                    holder.tvPaymentOptionDetails.visibility = View.VISIBLE
                    holder.tvPaymentOptionDetails.text = context.getString(
                        R.string.payu_interest_percentage,
                        emiOption.lowestInterestRate.toString()
                    )
                }
                // Both branches set the visibility, because a recycled holder can still show the
                // badge from an earlier no-cost row.
                if (emiOption.isNoCostEmi) {
                    holder.tvNoCostEmi.visibility = View.VISIBLE
                    updateBackgroundColor(
                        context,
                        holder.tvNoCostEmi,
                        SdkUiInitializer.apiLayer?.config?.primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                } else {
                    holder.tvNoCostEmi.visibility = View.GONE
                }
                // For EMI rows the default icon depends on both the payment type and the EMI type.
                // Other rows use the payment type alone.
                ImageParam(emiOption, false, getDefaultDrawable(emiOption.paymentType,emiType))
            }
            else -> {
                ImageParam(
                    banksFilteredList[position],
                    false,
                    getDefaultDrawable(
                        banksFilteredList[position].paymentType)
                )
            }
        }
        // The icon is set whenever the listener fires, which may be after this method has
        // returned.
        apiLayer?.getImageForPaymentOption(iconURL, object : OnFetchImageListener {
            override fun onImageGenerated(result: ImageDetails) {
                setImage(holder.ivPaymentOptionIcon, result)
            }
        })
    }

    /**
     * The first matching case wins. Bank down or an empty optionList greys the row. EMI options
     * with offers get the "offers" badge. A non-EMI row with a validated offer and a selected
     * offer gets "offer applied". A row with an available offer, a user-selected offer and not
     * selected gets "offers". Every other row is drawn plainly with its offer flag cleared. For
     * example, a bank that is down but has an offer still shows as down.
     */
    private fun handleOffersViewVisibility(position: Int, holder: ViewHolder) {
        when {
            banksFilteredList[position].isBankDown -> {
                showBankDownView(banksFilteredList[position], holder)
            }
            banksFilteredList[position].optionList?.isEmpty() == true -> {
                showBankDownView(banksFilteredList[position], holder)
            }
            paymentType == PaymentType.EMI && isOffersInEmi(banksFilteredList[position] as EMIOption) -> {
                showOfferView(holder, paymentType, true)
            }
            paymentType != PaymentType.EMI &&
                    banksFilteredList[position].isOfferValid &&
                    selectedOfferInfo != null -> {
                showOfferView(holder, paymentType, true)
            }
            isOfferAvailable(bankCode!!, paymentType) &&
                    userSelectedOfferInfo != null &&
                    selectedPosition != position -> {
                showOfferView(holder, paymentType)
            }
            else -> {
                if (banksFilteredList[position].isOfferValid) {
                    banksFilteredList[position].isOfferValid = false
                }
                showNormalView(holder)
            }
        }
    }

    /**
     * Only non-EMI rows are handled here. EMI rows are paid through proceedToPayClicked. The
     * payment state is looked up again from apiLayer for the selected option before any layout
     * decision.
     */
    private fun handleItemSelection(holder: ViewHolder, selectedPosition: Int) {
        if (paymentType != PaymentType.EMI) {
            val savedCardsParam = apiLayer?.payUPaymentParams?.payUSIParams
            val paymentOption =
                banksFilteredList[selectedPosition]
            paymentState = apiLayer?.getPaymentState(getPaymentModel(paymentOption, null))?.paymentState
            // The row expands in place when there are no SI params, or when the state is MCP or
            // MobileEligibility, or when the type is UPI. In every other case selecting the row
            // pays straight away, once per selection.
            if (savedCardsParam == null || paymentState === PaymentState.MCP || paymentState === PaymentState.MobileEligibility || paymentType == PaymentType.UPI) {
                bankCode = getValueFromPaymentOption(
                    "bankCode",
                    paymentOption.otherParams as? HashMap<String, Any>
                ).toString()
                // Evaluated on the same bankCode that was just read from this option, so the value
                // passed to itemSelected matches the chosen bank.
                isOfferValid = isOfferAvailable(bankCode!!, paymentType)
                onBankAdapterListener?.itemSelected(paymentOption, isOfferValid)
                if (paymentState !== PaymentState.MCP) {
                    AnalyticsUtils.logL2ClickEvents(
                        context.applicationContext,
                        paymentType,
                        paymentOption!!.bankName,
                        isOfferValid
                    )
                }
                InternalConfig.paymentOptionSelected = true
                holder.btnProceedToPay.visibility = View.VISIBLE
                // In the eligibility flow the phone field is shown and the button stays disabled
                // until verifyServiceListener reports success.
                if (paymentState === PaymentState.MobileEligibility) {
                    ViewUtils.disableView(holder.btnProceedToPay)
                    holder.clExpandedView.visibility = View.VISIBLE
                } else {
                    ViewUtils.enableView(holder.btnProceedToPay)
                    holder.clExpandedView.visibility = View.GONE
                }
                holder.tvPaymentOptionName.isSingleLine = false
                holder.ivRightArrow.visibility = View.INVISIBLE
                holder.ivRightArrow.setImageDrawable(context.getDrawable(R.drawable.payu_close))
                // The close icon turns the arrow into a deselect control, and resetSelection
                // collapses the row again.
                holder.ivRightArrow.setOnClickListener { onClick: View? ->
                    resetSelection()
                }
                holder.clOtherOption.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.payu_color_f9fafe
                    )
                )
            } else {
                if (!isPaymentInitiated) {
                    isPaymentInitiated = true
                    makePayment()
                }
            }
        }
    }

    /**
     * For non-EMI rows this restores the collapsed look that a recycled holder may have lost.
     * itemUnSelected fires on each such bind while nothing is selected, except in MCP.
     */
    private fun handleNoSelection(holder: ViewHolder) {
        if (paymentType != PaymentType.EMI) {
            if (selectedPosition == RecyclerView.NO_POSITION && paymentState !== PaymentState.MCP) {
                onBankAdapterListener?.itemUnSelected()
            }
            holder.btnProceedToPay.visibility = View.GONE
            holder.clExpandedView.visibility = View.GONE
            holder.ivRightArrow.visibility = View.VISIBLE
            holder.ivRightArrow.setImageDrawable(context.getDrawable(R.drawable.payu_arrow_right))
            holder.clOtherOption.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.payu_color_ffffff
                )
            )
        }
    }

    /**
     * Undoes the greyed state of showBankDownView and the badge of showOfferView. Recycled holders
     * need this.
     */
    private fun showNormalView(holder: ViewHolder) {
        holder.tvBankDown.visibility = View.GONE
        holder.tvOfferText.visibility = View.GONE
        holder.rlOptionDetail.isEnabled = true
        holder.tvPaymentOptionDetails.visibility = View.GONE
        enableView(holder.ivPaymentOptionIcon)
        enableView(holder.tvPaymentOptionName)
    }

    /**
     * Disabling rlOptionDetail stops the row's click listener, so an unavailable bank cannot be
     * selected. An empty subText keeps whatever text tvBankDown already holds.
     */
    private fun showBankDownView(paymentOption: PaymentOption, holder: ViewHolder) {
        if (paymentOption.subText.isNotEmpty()) {
            holder.tvBankDown.text = paymentOption.subText
        }
        holder.tvBankDown.visibility = View.VISIBLE
        holder.tvOfferText.visibility = View.GONE
        holder.tvPaymentOptionDetails.visibility = View.GONE
        holder.rlOptionDetail.isEnabled = false
        ViewUtils.disableView(holder.ivPaymentOptionIcon)
        ViewUtils.disableView(holder.tvPaymentOptionName)
        ViewUtils.disableView(holder.ivRightArrow)
    }

    /**
     * The green "offer applied" label appears only when isOfferAvailable is true and the type is
     * not EMI. EMI rows passed true at the EMI branch still get the "offers" label in the primary
     * color.
     */
    private fun showOfferView(
        holder: ViewHolder,
        paymentType: PaymentType,
        isOfferAvailable: Boolean = false
    ) {
        when {
            isOfferAvailable && paymentType != PaymentType.EMI -> {
                holder.tvOfferText.text = context.resources.getString(R.string.payu_offer_applied)
                updateBackgroundColor(
                    context,
                    holder.tvOfferText,
                    R.color.payu_color_36b37e.toString(),
                    R.color.payu_color_36b37e
                )
            }
            else -> {
                holder.tvOfferText.text = context.resources.getString(R.string.payu_offers)
                updateBackgroundColor(
                    context,
                    holder.tvOfferText,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )
            }
        }

        holder.tvBankDown.visibility = View.GONE
        holder.tvOfferText.visibility = View.VISIBLE
        holder.rlOptionDetail.isEnabled = true
        holder.tvPaymentOptionName.isSingleLine = false
        enableView(holder.ivPaymentOptionIcon)
        enableView(holder.tvPaymentOptionName)
    }

    /**
     * Expects each row to be a CardOption in MCP state. It shows the converted currency and amount
     * joined by a space, for example "USD" and "12.50" become "USD 12.50", and the currency goes
     * into ImageParam to pick the icon.
     */
    private fun displayMCPData(position: Int, holder: ViewHolder) {
        val cardOption: CardOption =
            banksFilteredList[position] as CardOption
        val amountWithCurrency: String =
            cardOption.convertedCurrency + ' ' + cardOption.convertedAmount
        holder.tvPaymentOptionName.text = amountWithCurrency
        val iconURL = ImageParam(
            banksFilteredList[position],
            false,
            getDefaultDrawable(
                banksFilteredList[position].paymentType),
            cardOption.convertedCurrency
        )
        apiLayer?.getImageForPaymentOption(iconURL, object : OnFetchImageListener {
            override fun onImageGenerated(result: ImageDetails) {
                setImage(holder.ivPaymentOptionIcon, result)
            }
        })
        showNormalView(holder)
    }

    /**
     * The steps run in this order. The old index is saved first so resetView and the final
     * notifyItemChanged can still reach the old row after selectedPosition is cleared. removeOffer
     * is called on every reset, including when nothing was selected.
     */
    fun resetSelection() {
        InternalConfig.paymentOptionSelected = false
        onBankAdapterListener?.removeOffer()
        val oldSelectedPosition = selectedPosition
        resetView(oldSelectedPosition)
        if (oldSelectedPosition != RecyclerView.NO_POSITION) {
            banksFilteredList[oldSelectedPosition].isOfferValid = false
        }
        selectedPosition = RecyclerView.NO_POSITION
        isPaymentInitiated = false
        notifyItemChanged(oldSelectedPosition)
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so the safe
     * calls turn this into a no-op for off-screen rows. Their fields are reset on the next bind
     * instead.
     */
    private fun resetView(oldSelectedPosition: Int) {
        recyclerView?.findViewHolderForAdapterPosition(oldSelectedPosition)
            ?.itemView?.findViewById<EditText>(R.id.etPhone)?.text?.clear()
        recyclerView?.findViewHolderForAdapterPosition(oldSelectedPosition)
            ?.itemView?.findViewById<TextView>(R.id.tvErrorPhone)?.visibility = View.GONE
        val etPhoneBackground: View? = recyclerView?.findViewHolderForAdapterPosition(oldSelectedPosition)
            ?.itemView?.findViewById<View>(R.id.etPhoneBackground)
        updateStrokeColor(context, etPhoneBackground, R.color.payu_color_338f9dbd)
    }

    /**
     * Requires selectedPosition to point at a valid row. It builds a new payment model from the
     * selected option and takes only the payment state from the argument's flow state. Options
     * whose bankCode is INTENT get the UPI analytics user agent before submission.
     */
    internal fun makePayment(paymentModel: PaymentModel? = null) {
        if (getValueFromPaymentOption(
                "bankCode",
                banksFilteredList[selectedPosition].otherParams as? HashMap<String, Any>
            ).toString() == "INTENT") {
            banksFilteredList[selectedPosition].userAgent = getUpiAnalyticsString(context)
        }
        apiLayer?.updatePaymentState(
            getPaymentModel(
                banksFilteredList[selectedPosition],
                PaymentFlowState().apply {
                    paymentState = paymentModel?.paymentFlowState?.paymentState
                }
            ),
            getToolbar(context, banksFilteredList[selectedPosition].additionalCharge)
        )
    }

    /**
     * Handles the eligibility check started from numberChanged. A null message means the user is
     * eligible, so the button is enabled and the error is hidden. A message of -1 shows the
     * server's own errorMessage, and any other value is used as a string resource id.
     */
    fun verifyServiceListener(holder: ViewHolder) = object : VerifyServiceListener {
        override fun eligibilityDetails(apiResponse: ApiResponse) {
            holder.pbPhone.visibility = View.GONE
            val errorMessage = getEligibilityDetails(apiResponse, paymentType)
            if (errorMessage == null) {
                ViewUtils.enableView(holder.btnProceedToPay)
                updateStrokeColor(holder.etPhone.context, holder.etPhoneBackground)
                holder.tvErrorPhone.visibility = View.GONE
            } else {
                updateStrokeColor(
                    holder.etPhone.context,
                    holder.etPhoneBackground,
                    R.color.payu_color_de350b
                )
                holder.tvErrorPhone.visibility = View.VISIBLE
                holder.tvErrorPhone.text =
                    if (errorMessage == -1) apiResponse.errorMessage else context.getString(errorMessage)
                ViewUtils.disableView(holder.btnProceedToPay)
            }
        }
    }


    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android runs this step off the main thread. Matching is a case-insensitive substring
             * test on bankName over the full banksList, not the current filtered list, so "hd"
             * matches "HDFC Bank" even after an earlier narrower search. The diff is taken from
             * the current filtered list to the new one.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val searchText = charSequence.toString().trim()
                val filteredBanks = ArrayList<PaymentOption>()
                val filterResults = FilterResults()
                when (searchText.length) {
                    0 -> {
                        // An empty query drops the diff, so publishResults redraws the full list
                        // with notifyDataSetChanged.
                        recyclerViewDiffUtils = null
                        filterResults.values = banksListValue
                    }
                    else -> {
                        val sortedBanksList = ArrayList<PaymentOption>()

                        for (bankName in banksList) {
                            if (bankName.bankName.lowercase().contains(searchText.lowercase())) {
                                sortedBanksList.add(bankName)
                            }
                        }
                        recyclerViewDiffUtils = RecyclerViewDiffUtils(banksFilteredList, sortedBanksList)

                        filterResults.values = sortedBanksList
                    }
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {

                // A null result falls back to the unfiltered banksList.
                banksFilteredList = filterResults.values as ArrayList<PaymentOption>? ?: banksListValue
                val searchText = charSequence.toString().trim()
                // Clearing the search also clears any selection, because selectedPosition was an
                // index into the old filtered list.
                if (searchText.isEmpty()) {
                    resetSelection()
                }
                // A zero-row result asks the host to show its empty state with the query text. Any
                // other size hides it.
                when (banksFilteredList.size) {
                    0 -> {
                        onBankAdapterListener?.showError(true, charSequence.toString())
                    }
                    else -> {
                        onBankAdapterListener?.showError(false, null)
                    }
                }
                when {
                    // The diff is dispatched only when more than one row remains. A single result
                    // gets a full rebind, which lets the one-row EMI rule in onBindViewHolder
                    // auto-select it.
                    recyclerViewDiffUtils != null && banksFilteredList.size > 1 -> {
                        val diffResult = DiffUtil.calculateDiff(recyclerViewDiffUtils!!)
                        diffResult.dispatchUpdatesTo(this@BankAdapter)
                    }
                    else -> notifyDataSetChanged()
                }
            }
        }
    }


    /**
     * Declared inner so click and text handlers can read and change the adapter's selection,
     * paymentState and filtered list directly.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener, View.OnFocusChangeListener {
        val ivPaymentOptionIcon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val ivRightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val tvPaymentOptionName: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val tvOfferText: TextView = itemView.findViewById(R.id.tvOfferText)
        val tvPaymentOptionDetails: TextView = itemView.findViewById(R.id.tvPaymentOptionDetails)
        val tvBankDown: TextView = itemView.findViewById(R.id.tvBankDown)
        val tvErrorPhone: TextView = itemView.findViewById(R.id.tvErrorPhone)
        val btnProceedToPay: Button = itemView.findViewById(R.id.btnProceedToPay)
        val pbPhone: ProgressBar = itemView.findViewById(R.id.pbPhone)
        val rlOptionDetail: ConstraintLayout = itemView.findViewById(R.id.rlOptionDetail)
        val clOtherOption: ConstraintLayout = itemView.findViewById(R.id.clOtherOption)
        val clExpandedView: ConstraintLayout = itemView.findViewById(R.id.clExpandedView)
        val etPhoneBackground: View = itemView.findViewById(R.id.etPhoneBackground)
        val etPhone: EditText = itemView.findViewById(R.id.etPhone)
        val tvNoCostEmi : TextView = itemView.findViewById(R.id.tvNoCostEmi)

        /**
         * In EMI mode a row tap proceeds at once, before the debounced selection. The selection
         * step ignores taps within 2000 ms of the last accepted click.
         */
        override fun onClick(v: View?) {
            context.currentFocus?.let { hideKeyboard(it) }

            when (v?.id) {
                R.id.rlOptionDetail -> {
                    if (paymentType == PaymentType.EMI) {
                        proceedToPayClicked()
                    }
                    if (isSafeOnClickListener(2000)) {
                        setSelection(adapterPosition, this)
                    }
                }
                R.id.btnProceedToPay -> {
                    if (isSafeOnClickListener()) {
                        proceedToPayClicked()
                    }
                }
                else -> {
                    // No action required.
                }
            }
        }

        /**
         * Listeners are attached once per holder, not per bind, so they always act on whatever row
         * the holder currently shows.
         */
        init {
            rlOptionDetail.setOnClickListener(this)
            btnProceedToPay.setOnClickListener(this)
            etPhone.onFocusChangeListener = this
            etPhone.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    numberChanged(s)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // No action required.
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // No action required.
                }
            })
            updateBgColors()
        }

        /**
         * Runs after every edit of the phone field. In the eligibility flow, a valid number closes
         * the keyboard, shows the progress bar and starts the eligibility API with this holder's
         * listener. Any other text disables the proceed button.
         */
        internal fun numberChanged(s: Editable?) {
            pbPhone.visibility = View.GONE
            if (paymentState === PaymentState.MobileEligibility && isValidPhoneNumber(s.toString())) {
                etPhone.clearFocus()
                hideSoftKeyboard(context)
                val payUPaymentParams =
                    getPaymentModel(banksFilteredList[position], null)
                payUPaymentParams.paymentOption?.phoneNumber = etPhone.text.toString()
                payUPaymentParams.paymentOption?.let {
                    pbPhone.visibility = View.VISIBLE
                    apiLayer?.verifyEligibilityAPI(it, verifyServiceListener(this))
                }
            } else {
                disableView(btnProceedToPay)
            }
        }

        private fun updateBgColors() {
            updateBackgroundColor(
                context,
                btnProceedToPay,
                apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary,
            )
            updateBackgroundColor(
                context,
                pbPhone,
                apiLayer?.config?.primaryColor,
                R.color.one_payu_colorPrimary,
            )
            updateTextColor(
                context,
                btnProceedToPay,
                apiLayer?.config?.baseTextColor,
                R.color.one_payu_baseTextColor
            )
        }

        /**
         * Clears focus first so the focus handler does not override the stroke color set here.
         * Returns false and shows the invalid-number error when the check fails.
         */
        private fun validatePhoneNumber(): Boolean {
            etPhone.clearFocus()
            if (!isValidPhoneNumber(etPhone.text.toString())) {
                updateStrokeColor(etPhone.context, etPhoneBackground, R.color.payu_color_de350b)
                tvErrorPhone.visibility = View.VISIBLE
                tvErrorPhone.text = tvErrorPhone.context.getString(
                    R.string.payu_invalid_mobile_number
                )
                return false
            } else {
                updateStrokeColor(etPhone.context, etPhoneBackground)
                tvErrorPhone.visibility = View.GONE
            }
            return true
        }

        /**
         * Does nothing once the activity is finishing or destroyed. With no network it registers
         * the connectivity receiver and shows a snackbar instead of paying.
         */
        fun proceedToPayClicked() {
            isOfferValid = false
            if (!context.isFinishing && !context.isDestroyed) {
                if (isInternetAvailable(context)) {
                    dismissSnackBar()
                    // adapterPosition is NO_POSITION while the row is being removed or
                    // rebound. The click is ignored then.
                    val selectedPosition: Int = adapterPosition
                    if (selectedPosition != RecyclerView.NO_POSITION) {
                        val paymentOption = banksFilteredList[selectedPosition]
                        if (paymentOption.paymentType === PaymentType.EMI) {
                            onBankAdapterListener?.emiSelected(paymentOption)
                            // The card and cardless EMI groups log an L2 click. Every other EMI
                            // option logs an L3 call-to-action click.
                            when (paymentOption.bankName) {
                                "Credit Card", "Debit Card", "Cardless EMI" -> {
                                    AnalyticsUtils.logL2ClickEvents(
                                        context,
                                        paymentType,
                                        paymentOption.bankName
                                    )
                                }
                                else -> AnalyticsUtils.logL3CTAClickEvent(
                                    context,
                                    paymentOption.bankName,
                                    paymentType
                                )
                            }
                        } else {
                            // In the eligibility flow the phone number is checked again before
                            // payment, and the model carries the adapter's paymentState.
                            if (paymentState === PaymentState.MobileEligibility) {
                                if (validatePhoneNumber()) {
                                    val paymentModel = getPaymentModel(paymentOption,
                                        PaymentFlowState().apply {
                                            paymentState = this@BankAdapter.paymentState
                                        })
                                    paymentModel.paymentOption?.phoneNumber = etPhone.text.toString()
                                    makePayment(paymentModel)
                                }
                            } else {
                                AnalyticsUtils.logMakePaymentEvent(context.applicationContext, paymentOption)
                                makePayment()
                            }
                        }
                    }
                } else {
                    registerReceiver(context.applicationContext)
                    showSnackBar(context.resources.getString(R.string.payu_no_internet_connection), R.drawable.payu_no_internet, context)
                }
            }
        }

        /**
         * Only the phone field reacts. Gaining focus highlights the border in the primary color
         * and hides any earlier error, and losing focus returns the border to the neutral stroke.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            when (v?.id) {
                R.id.etPhone -> {
                    if (hasFocus) {
                        updateStrokeColor(v.context, etPhoneBackground, SdkUiInitializer.apiLayer?.config?.primaryColor,
                            R.color.one_payu_colorPrimary)
                        tvErrorPhone.visibility = View.GONE
                    } else {
                        updateStrokeColor(v.context, etPhoneBackground, R.color.payu_color_338f9dbd)
                    }
                }
                else -> {
                    // No action required.
                }
            }
        }
    }

    /**
     * Focus moves from the search box to the tapped row so the soft keyboard does not stay on the
     * search field. Tapping the selected row again deselects it. Tapping a new row resets the old
     * one, selects the new one and asks the host to validate its offer.
     */
    private fun setSelection(position: Int, holder: ViewHolder?) {
        val mSearchSrcTextView = context.findViewById<EditText>(R.id.search_src_text)
        if (!context.isFinishing && !context.isDestroyed) {
            if (mSearchSrcTextView != null) {
                if (mSearchSrcTextView.hasFocus()) {
                    mSearchSrcTextView.clearFocus()
                    if (holder!!.itemView.isFocusable) {
                        holder.itemView.requestFocus()
                    }
                }
            }
        }

        if (selectedPosition != position) {
            resetSelection()
            selectedPosition = position
            // Guards the list lookup below against an index beyond the filtered list or
            // NO_POSITION, and skips validation when there is no listener.
            val validateOfferPaymentOption = banksFilteredList.size > selectedPosition
                    && selectedPosition != RecyclerView.NO_POSITION
                    && onBankAdapterListener != null
            if (validateOfferPaymentOption) {
                onBankAdapterListener?.validateOffer(banksFilteredList[selectedPosition], object : ValidateOfferResultListener {
                    override fun onValidateOfferResponse(isOfferValid: Boolean) {
                        // Ignores responses that arrive after the selection has moved. For
                        // example, if row 3 is tapped and then row 5, a late reply for row 3 is
                        // dropped.
                        if (selectedPosition == position) {
                            banksFilteredList[position].isOfferValid = isOfferValid
                            notifyItemChanged(position)
                        }
                    }
                })
            }
            notifyItemChanged(position)
        } else {
            if(position!=RecyclerView.NO_POSITION){
                banksFilteredList[position].isOfferValid = false
            }
            resetSelection()
            onBankAdapterListener?.itemUnSelected()
        }
    }

    /**
     * Read through a getter so the filter always sees the current banksList, even after that var
     * is reassigned.
     */
    private val banksListValue: ArrayList<PaymentOption>
        get() = banksList
}
