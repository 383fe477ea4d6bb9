/*
 * Shows a list of payment options as RecyclerView rows and filters them by a typed name. Rows are
 * bound from banksFilteredList, which the filter swaps between the full banksList and a matching
 * subset. selectedPosition marks the one expanded row, and a tap sets it and rebinds that row. For
 * non-EMI types, binding the selected row reports its additional charge to the listener's view
 * model, or, when SI params exist, starts the payment once through siPaymentPending. Payment
 * starts from the row's proceed button, or directly on tap for EMI, through
 * OptionViewHolder.startPayment, which first checks that the activity is alive and the network is
 * up.
 */
package com.payu.ui.model.adapters

import android.app.Activity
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
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkStateManager
import com.payu.ui.model.utils.UiUtils
import com.payu.ui.view.fragments.AddCardFragment
import com.payu.ui.view.fragments.NetBankingFragment

/**
 * Adapter for all kind of payment options
 */
class PaymentOptionsAdapter(
    val context: Activity,
    private val listener: PaymentOptionListener?,
    private val paymentType: PaymentType,
    private var banksList: ArrayList<PaymentOption>
) : RecyclerView.Adapter<PaymentOptionsAdapter.OptionViewHolder>(), Filterable {
    /**
     * Starts as the same list object as banksList, and the filter later replaces it with banksList
     * again or a new subset. Every bind and click indexes into it, so positions refer to the
     * filtered list.
     */
    var banksFilteredList = banksList
    /**
     * Declares no members; the adapter casts any non-null listener to NetBankingFragment to reach
     * its view models and its search-result callback.
     */
    interface PaymentOptionListener

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): OptionViewHolder {
        // Every row uses one layout whatever the viewType.
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.other_option_list_item, parent, false)
        return OptionViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // Counts the filtered list, so the number of rows shown matches the list that binds and
        // clicks index into.
        return banksFilteredList.size
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.nameView.text = banksFilteredList[position].bankName
        holder.detailsView.text = banksFilteredList[position].offerDetail

        // The icon arrives asynchronously through ItemImageListener. The last argument picks a
        // fallback drawable from the option's own payment type: a WALLET option falls back to
        // payu_wallet, and a null type or any type other than UPI or WALLET falls back to
        // payu_netbanking.
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            ImageParam(
                banksFilteredList[position],
                false,
                banksFilteredList[position].paymentType?.let {
                    when (it) {
                        PaymentType.UPI -> R.drawable.payu_upi
                        PaymentType.WALLET -> R.drawable.payu_wallet
                        else -> R.drawable.payu_netbanking
                    }
                } ?: R.drawable.payu_netbanking
            ),
            ItemImageListener(holder)
        )

        // Rows are recycled, so each branch below rewrites the properties the other branch sets;
        // skipping one would carry the expanded look into an unrelated row.
        if (selectedPosition == position) {
            if (paymentType != PaymentType.EMI) {
                // Without SI params the selected row gets the proceed button and reports its
                // additional charge; with them it only gets the highlight, and the payment is
                // started below.
                val payUSIParams = SdkUiInitializer.apiLayer?.payUPaymentParams?.payUSIParams
                if (payUSIParams == null) {
                    listener?.let {
                        (it as NetBankingFragment).viewModel?.updateAdditionalCharge(
                            banksFilteredList[selectedPosition].additionalCharge
                        )
                    }

                    holder.proceedButton.visibility = View.VISIBLE
                    holder.nameView.isSingleLine = false
                    holder.arrowIcon.visibility = View.GONE
                    holder.arrowIcon.setImageDrawable(context.getDrawable(R.drawable.payu_close))
                    holder.arrowIcon.setOnClickListener { clearSelection() }
                }

                holder.otherOptionLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.payu_color_f9fafe
                    )
                )

                // With SI params the payment starts as soon as the option is selected, once per
                // tap: a later rebind of the row starts none.
                SdkUiInitializer.apiLayer?.takeIf { siPaymentPending }?.let { apiLayer ->
                    siPaymentPending = false
                    // A null payUSIParams skips the payment, but siPaymentPending has already been
                    // cleared.
                    payUSIParams?.let {
                        apiLayer.makePayment(
                            PaymentModel().apply {
                                paymentOption = banksFilteredList[selectedPosition]
                                paymentFlowState = null
                            },
                            UiUtils.getPaymentExtras(
                                context,
                                banksFilteredList[selectedPosition].additionalCharge
                            )
                        )
                    }
                }
            }
        } else {
            if (paymentType != PaymentType.EMI) {
                // Only a cleared selection (-1) resets the charge, so binding the other rows while
                // one is selected leaves that row's charge in place.
                if (selectedPosition == -1) {
                    listener?.let { (it as NetBankingFragment).viewModel?.clearAdditionalCharge() }
                }
                holder.proceedButton.visibility = View.GONE
                holder.nameView.isSingleLine = true
                holder.nameView.ellipsize = TextUtils.TruncateAt.END
                holder.arrowIcon.visibility = View.VISIBLE
                holder.arrowIcon.setImageDrawable(
                    context.getDrawable(R.drawable.payu_arrow_right)
                )
                holder.otherOptionLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context, R.color.payu_color_ffffff
                    )
                )
            }
        }

        // A down bank is dimmed and disabled; turning off optionDetailLayout keeps taps on it from
        // reaching onClick, so it cannot be selected or paid for.
        if (banksFilteredList[position].isBankDown) {
            holder.bankDownView.visibility = View.VISIBLE
            holder.offerView.visibility = View.GONE
            holder.detailsView.visibility = View.GONE

            holder.optionDetailLayout.isEnabled = false
            holder.optionIcon?.alpha = 0.5f
            holder.optionIcon?.isEnabled = false

            holder.nameView?.alpha = 0.5f
            holder.nameView?.isEnabled = false

            holder.arrowIcon?.alpha = 0.5f
            holder.arrowIcon?.isEnabled = false

        } else {
            // Options with an offer get their name rebuilt as spannable text with an icon
            // appended, and they show their detail text.
            if (banksFilteredList[position].offerDetail.isNotEmpty()) {

                val s = SpannableStringBuilder()
                s.append(banksFilteredList[position].bankName + " ")

                // Two spaces, so the first one can be covered by the ImageSpan (range 0 to 1) and
                // the second one stays as plain text after the icon.
                val string = SpannableString("  ")

                // Offer label icon after the bank name
                string.setSpan(
                    ImageSpan(context, R.drawable.ic_offers_label), 0, 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                s.append(string)

                // Drops any transformation method left on the recycled view before the spannable
                // text is set.
                holder.nameView.transformationMethod = null
                holder.nameView.setText(s, TextView.BufferType.SPANNABLE)

                holder.bankDownView.visibility = View.GONE
                holder.offerView.visibility = View.GONE
                holder.optionDetailLayout.isEnabled = true
                holder.nameView.isSingleLine = false
                holder.detailsView.visibility = View.VISIBLE

                holder.optionIcon?.alpha = 1f
                holder.optionIcon?.isEnabled = true
                holder.nameView?.alpha = 1f
                holder.nameView?.isEnabled = true
            } else {
                // Plain rows still reset the enabled and alpha values, since a recycled holder may
                // carry the dimmed state of a down bank.
                holder.bankDownView.visibility = View.GONE
                holder.offerView.visibility = View.GONE
                holder.optionDetailLayout.isEnabled = true
                holder.detailsView.visibility = View.GONE

                holder.optionIcon?.alpha = 1f
                holder.optionIcon?.isEnabled = true
                holder.nameView?.alpha = 1f
                holder.nameView?.isEnabled = true
            }
        }

        // For EMI, the payment amount is compared with the option's minimum. For example, an
        // amount of "1500" against a minimumTxnAmount of 3000 dims the row and shows the minimum.
        // Every entry in an EMI list must be an EMIOption, or the cast throws.
        if (paymentType == PaymentType.EMI) {
            val amount = SdkUiInitializer.apiLayer?.payUPaymentParams
                ?.amount
            amount?.let { pAmount ->
                val emiPaymentOption = (banksFilteredList[position] as EMIOption)
                try {
                    if (pAmount.toDouble() < emiPaymentOption.minimumTxnAmount) {
                        showMinAmountError(emiPaymentOption, holder)
                    }
                } catch (exception: NumberFormatException) {
                    exception.printStackTrace()
                }
            }
        }
    }

    /**
     * -1 means that no row is selected; any other value is an index into banksFilteredList.
     */
    var selectedPosition: Int = -1

    /** Set by the tap that selects a row; its bind starts the SI payment. */
    private var siPaymentPending = false

    /**
     * Rebinds only the previously selected row, so that row collapses back to the arrow state.
     */
    fun clearSelection() {
        val oldPos = selectedPosition
        selectedPosition = -1
        notifyItemChanged(oldPos)
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            override fun publishResults(
                constraint: CharSequence?,
                filterResults: FilterResults
            ) {
                // The adapter is changed here, on the main thread. Positions from the previous
                // list do not carry over to the new one, so the selection is dropped.
                selectedPosition = -1
                banksFilteredList = filterResults.values as ArrayList<PaymentOption>
                // An empty result tells the fragment that nothing matched the query text; a
                // non-empty one clears that state.
                if (banksFilteredList.size == 0) {
                    listener?.let {
                        (it as NetBankingFragment).updateSearchResults(true, constraint.toString())
                    }
                } else {
                    listener?.let {
                        (it as NetBankingFragment).updateSearchResults(false, null)
                    }
                }

                // A full refresh is needed because both the list and its size can change.
                notifyDataSetChanged()
            }

            /**
             * Android runs this on a worker thread and hands the result to publishResults, so it
             * only reads banksList and builds a new list, without touching the adapter.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults? {
                val charString = charSequence.toString()
                // Matching is a case-insensitive substring test on the trimmed query. For example,
                // " sbi " becomes "sbi" and matches a bankName of "SBI Bank", while a blank query
                // restores the full list.
                val finalString = charString.trim()
                val results = FilterResults()
                if (finalString.isEmpty()) {
                    results.values = banksList
                } else {
                    val filteredList: ArrayList<PaymentOption> = ArrayList<PaymentOption>()
                    for (option in banksList) {
                        if ((option.bankName as String).toLowerCase().contains(finalString.toLowerCase())) {
                            filteredList.add(option)
                        }
                    }
                    results.values = filteredList
                }
                return results

            }

        }
    }

    /**
     * Inner, so the holder can read and change the adapter's selection, list and listener; its
     * views are looked up once for each holder created.
     */
    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val optionIcon = itemView.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
        val arrowIcon = itemView.findViewById<ImageView>(R.id.ivRightArrow)
        val nameView = itemView.findViewById<TextView>(R.id.tvPaymentOptionName)
        val offerView = itemView.findViewById<TextView>(R.id.tvOfferText)
        val detailsView = itemView.findViewById<TextView>(R.id.tvPaymentOptionDetails)
        val bankDownView = itemView.findViewById<TextView>(R.id.tvBankDown)
        val proceedButton =
            itemView.findViewById<Button>(R.id.btnProceedToPay)
        val otherOptionLayout =
            itemView.findViewById<RelativeLayout>(R.id.rlOtherOption)

        val optionDetailLayout = itemView.findViewById<RelativeLayout>(R.id.rlOptionDetail)

        /**
         * The row body and the proceed button share this holder as their click listener, and
         * onClick tells them apart by view id.
         */
        init {
            optionDetailLayout.setOnClickListener(this)
            proceedButton.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.rlOptionDetail -> {
                    // EMI rows have no proceed step, so a tap on the row starts the payment at
                    // once and still runs the selection logic below.
                    if (paymentType == PaymentType.EMI) startPayment()
                    val prevPosition = selectedPosition
                    // Focus moves from the search field to the row only while the activity is
                    // alive.
                    if(!context.isFinishing && !context.isDestroyed) {
                        val editText: EditText? = context.findViewById(R.id.search_src_text)
                        if (editText != null && editText.hasFocus()) { //hiding keyboard
                           editText.clearFocus()
                           if (itemView.isFocusable) {
                                itemView.requestFocus()
                            }
                        }
                    }
                    // Tapping a new row collapses the old one, selects this one and arms
                    // siPaymentPending for its rebind; tapping the selected row again only
                    // collapses it.
                    if (prevPosition != adapterPosition) {
                        clearSelection()
                        selectedPosition = adapterPosition
                        siPaymentPending = true
                        notifyItemChanged(adapterPosition)
                    } else clearSelection()
                }
                R.id.btnProceedToPay -> startPayment()
            }
        }



        /**
         * Does nothing once the activity is finishing or destroyed, so a late tap cannot start a
         * payment or show UI on a screen that is going away.
         */
        fun startPayment() {
            if (!context.isFinishing && !context.isDestroyed) {
            if (UiUtils.isNetworkAvailable(context)) {
                UiUtils.snackbar?.let {
                    // A visible snackbar is dismissed, and the shared static references to it are
                    // cleared before paying.
                    if (it.isShown) it.dismiss().also {
                        UiUtils.snackbar =
                            null
                        UiUtils.snackbarAction =
                            null
                        UiUtils.snackbarListener =
                            null
                    }
                }
                // The branch follows the option's own paymentType, not the adapter's paymentType.
                when (banksFilteredList[adapterPosition].paymentType) {
                    PaymentType.EMI -> {
                        listener?.let { optionListener ->
                            val emiPaymentOption = banksFilteredList[adapterPosition]
                            val fragment = optionListener as NetBankingFragment
                            // An EMI option leads to card entry: the fragment's view model narrows
                            // the EMI list to this bank, and the result opens AddCardFragment; a
                            // null result loads nothing.
                            val emiList =
                                fragment.netBankingViewModel?.filterByBank(emiPaymentOption)
                            emiList?.let {
                                val cardFragment =
                                    AddCardFragment.newInstance(it)
                                fragment.viewModel?.loadFragment(cardFragment, null)
                            }
                        }
                    }
                    else -> {
                        // Other types are paid directly, with extras built from the option's
                        // additional charge.
                        SdkUiInitializer.apiLayer?.let { apiLayer ->
                            apiLayer.makePayment(
                                PaymentModel().apply {
                                    paymentOption = banksFilteredList[adapterPosition]
                                    paymentFlowState = null
                                },
                                UiUtils.getPaymentExtras(
                                    context,
                                    banksFilteredList[adapterPosition].additionalCharge
                                )
                            )
                        }
                    }
                }
            } else {
                // When offline, a connectivity receiver is registered on the application context
                // and kept in NetworkStateManager.receiver, and a no-internet snackbar is shown.
                val context1 = context.applicationContext
                NetworkStateManager.NetworkReceiver().let {
                    NetworkStateManager.receiver = it
                    context1?.registerReceiver(
                        it,
                        IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                    )
                }
                UiUtils.showSnackBar(
                    context.resources.getString(R.string.payu_no_internet_connection),
                    R.drawable.payu_no_internet,
                    context
                )
            }
        }
        }
    }


    /**
     * Gives the row the same dimmed, disabled look as a down bank, but reuses bankDownView to show
     * the minimum amount text.
     */
    private fun showMinAmountError(
        emiPaymentOption: EMIOption,
        holder: OptionViewHolder
    ) {
        holder.bankDownView.text = context.getString(
            R.string.payu_min_amount_should_be, emiPaymentOption.minimumTxnAmount.toString()
        )
        holder.bankDownView.visibility = View.VISIBLE
        holder.offerView.visibility = View.GONE
        holder.detailsView.visibility = View.GONE

        holder.optionDetailLayout.isEnabled = false
        holder.optionIcon?.alpha = 0.5f
        holder.optionIcon?.isEnabled = false

        holder.nameView?.alpha = 0.5f
        holder.nameView?.isEnabled = false

        holder.arrowIcon?.alpha = 0.5f
        holder.arrowIcon?.isEnabled = false
    }
}
