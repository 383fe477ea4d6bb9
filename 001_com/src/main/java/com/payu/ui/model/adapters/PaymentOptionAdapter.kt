/*
 * Shows payment options in a RecyclerView with at most one row expanded at a time, and starts
 * payment for the chosen option. onBindViewHolder fills each row's name, offer label, enabled or
 * disabled look and icon, then styles the row at selectedPosition as expanded with a proceed
 * button. Taps handled in the view holder move selectedPosition and rebind only the old and new
 * rows. Icons are requested asynchronously from SdkUiInitializer.apiLayer, with a drawable passed
 * as fallback. Searching goes through PaymentOptionFilter, which replaces the shown list and
 * resets the selection. Payment needs a live activity and a network connection; otherwise a
 * snackbar is shown and a connectivity receiver is registered.
 */
package com.payu.ui.model.adapters

import android.app.Activity
import android.content.IntentFilter
import android.net.ConnectivityManager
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
import com.payu.base.models.CardOption
import com.payu.base.models.EMIOption
import com.payu.base.models.EmiType
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentFlowState
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.NetworkReceiverManager
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper

/**
 * paymentType is the type of the whole list and drives row styling, while each row's own
 * paymentType picks its fallback icon; a paymentState of MCP switches every row to a
 * converted-currency display.
 */
class PaymentOptionAdapter(
    private val context: Activity,
    val listener: OptionSelectionListener?,
    private val paymentType: PaymentType,
    var banksList: ArrayList<PaymentOption>,
    private val paymentState: PaymentState?
) :
    RecyclerView.Adapter<PaymentOptionAdapter.PaymentOptionViewHolder>(), Filterable {

    /**
     * This is the list that is displayed, and every adapter position indexes it. It starts as the
     * same instance as banksList, so changing either one changes the other until a filter assigns
     * a new list.
     */
    var banksFilteredList: ArrayList<PaymentOption>

    /**
     * -1 means no row is expanded; the value is an index into banksFilteredList, not into
     * banksList.
     */
    var selectedPosition: Int = -1

    init {
        banksFilteredList = banksList
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PaymentOptionViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val v =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.other_option_list_item, parent, false)
        return PaymentOptionViewHolder(v)
    }


    override fun getItemCount(): Int {
        return banksFilteredList.size
    }


    override fun onBindViewHolder(holder: PaymentOptionViewHolder, position: Int) {
        // In MCP state every row is cast to CardOption and shows its converted currency and amount
        // instead of a bank name; for example, currency "USD" and amount "12.50" give "USD 12.50".
        // The row is always enabled.
        if (paymentState != null && paymentState == PaymentState.MCP) {
            val option = banksFilteredList[position] as CardOption
            val currencyAmount = option.convertedCurrency + " " + option.convertedAmount
            holder.nameText.text = currencyAmount
            val imageParamMCP =
                ImageParam(
                    banksFilteredList[position],
                    false,
                    when (banksFilteredList[position].paymentType) {
                        PaymentType.UPI -> R.drawable.payu_upi
                        PaymentType.CARD -> R.drawable.payu_netbanking
                        PaymentType.WALLET -> R.drawable.payu_wallet
                        PaymentType.EMI -> R.drawable.payu_emi
                        else -> R.drawable.payu_netbanking
                    },
                    option.convertedCurrency
                )
            // The icon arrives asynchronously through ImageGenerationListener for this holder; if
            // apiLayer is null, no image is requested.
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                imageParamMCP,
                ImageGenerationListener(holder)
            )
            enableOption(holder)
        } else {
            holder.nameText.text = banksFilteredList[position].bankName
            holder.detailsText.text = banksFilteredList[position].offerDetail
            // An option is disabled when its bank is down or it has no sub-options
            if (banksFilteredList[position].isBankDown) {
                disableOption(banksFilteredList[position], holder)
            } else if (banksFilteredList[position].optionList != null && banksFilteredList[position].optionList!!.isEmpty()) {
                disableOption(banksFilteredList[position], holder)
            } else if (banksFilteredList[position].offerDetail.isNotEmpty()) {
                val bankName = banksFilteredList[position].bankName
                val label = R.drawable.ic_offers_label
                val builder = SpannableStringBuilder()
                // The three spaces keep the label clear of the bank name.
                builder.append("$bankName   ")
                val offerChar = SpannableString("  ")
                val imageSpan = ImageSpan(context, label)
                // The span covers only the first of the two spaces, so the image is drawn in place
                // of that character and the second space trails after it.
                offerChar.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                builder.append(offerChar)
                // Clearing the transformation method keeps a transformation such as all-caps from
                // altering the spanned text.
                holder.nameText.transformationMethod = null
                holder.nameText.setText(builder, TextView.BufferType.SPANNABLE)
                holder.bankDownText.visibility = View.GONE
                holder.offerText.visibility = View.GONE
                // This matches enableOption except that detailsText stays visible so the offer
                // detail shows, and the name may wrap.
                holder.optionDetailLayout.isEnabled = true
                holder.nameText.isSingleLine = false
                holder.detailsText.visibility = View.VISIBLE
                val icon = holder.icon
                icon?.alpha = 1f
                icon?.isEnabled = true
                val name = holder.nameText
                name?.alpha = 1f
                name?.isEnabled = true
                val arrow = holder.arrowIcon
                arrow?.alpha = 1f
                arrow?.isEnabled = true
            } else {
                enableOption(holder)
            }

            val imageParam: ImageParam
            // The list's type decides the cast: in EMI lists each row is cast to EMIOption so the
            // card-specific EMI icon can be chosen. For example, emiType DC gives payu_dc_emi, and
            // an unlisted emiType gives payu_emi.
            if (paymentType != PaymentType.EMI) {
                imageParam =
                    ImageParam(
                        banksFilteredList[position],
                        false,
                        when (banksFilteredList[position].paymentType) {
                            PaymentType.UPI -> R.drawable.payu_upi
                            PaymentType.CARD -> R.drawable.payu_netbanking
                            PaymentType.WALLET -> R.drawable.payu_wallet
                            PaymentType.EMI -> R.drawable.payu_emi
                            else -> R.drawable.payu_netbanking
                        }
                    )
            } else {
                val option = banksFilteredList[position] as EMIOption
                imageParam =
                    ImageParam(
                        banksFilteredList[position],
                        false,
                        when (option.paymentType) {
                            PaymentType.UPI -> R.drawable.payu_upi
                            PaymentType.CARD -> R.drawable.payu_netbanking
                            PaymentType.WALLET -> R.drawable.payu_wallet
                            PaymentType.EMI -> when (option.emiType) {
                                EmiType.CC -> R.drawable.payu_cc_emi
                                EmiType.DC -> R.drawable.payu_dc_emi
                                EmiType.CARDLESS -> R.drawable.payu_cardless_emi
                                else -> R.drawable.payu_emi
                            }

                            else -> R.drawable.payu_netbanking
                        }
                    )
            }

            // Non-MCP rows use BitmapImageListener instead of ImageGenerationListener.
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                imageParam,
                BitmapImageListener(holder)
            )
        }
        // Expanded and collapsed styling is applied only when the list type is not EMI; EMI lists
        // keep their default look and pay directly on a row tap.
        if (this.selectedPosition == position) {
            if (paymentType != PaymentType.EMI) {
                val payUPaymentParams = SdkUiInitializer.apiLayer?.payUPaymentParams
                // When payUSIParams are present outside MCP, binding the selected row calls
                // makePayment at once with no flow state, instead of expanding the row. The
                // toolbar carries the option's additional charge.
                if (payUPaymentParams?.payUSIParams != null && paymentState != PaymentState.MCP) {
                    SdkUiInitializer.apiLayer?.makePayment(
                        PaymentModel().apply {
                            this.paymentOption = banksFilteredList[selectedPosition]
                            this.paymentFlowState = null
                        },
                        PayuUiHelper.buildToolbar(
                            context,
                            banksFilteredList[selectedPosition].additionalCharge
                        )
                    )
                } else {
                    // MCP selections skip analytics tracking but still notify the listener and
                    // expand.
                    if (paymentState != PaymentState.MCP) {
                        CheckoutEventTracker.trackL2CtaClick(
                            context.applicationContext,
                            paymentType,
                            "Selected Bank",
                            banksFilteredList[selectedPosition].bankName,
                            banksFilteredList[selectedPosition].offerDetail.isNotEmpty()
                        )
                    }
                    // This runs on every bind of the selected row, so a full rebind calls
                    // onOptionSelected again for the same option.
                    listener?.onOptionSelected(banksFilteredList[selectedPosition])
                    holder.proceedButton.visibility = View.VISIBLE
                    holder.nameText.isSingleLine = false
                    holder.arrowIcon.visibility = View.GONE
                    holder.arrowIcon.setImageDrawable(context.getDrawable(R.drawable.payu_close))
                    holder.arrowIcon.setOnClickListener(OptionArrowClickListener(this))
                    // The tinted background marks the expanded row.
                    holder.otherOptionLayout.setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.payu_color_f9fafe
                        )
                    )
                }
            }

        } else {
            if (paymentType != PaymentType.EMI) {
                // This fires from each collapsed row bound while nothing is selected, so a full
                // rebind with no selection calls onSelectionCleared once per bound row.
                if (selectedPosition == -1 && paymentState != PaymentState.MCP) {
                    listener?.onSelectionCleared()
                }
                holder.proceedButton.visibility = View.GONE
                // Collapsed rows shrink the name to one line with a trailing ellipsis.
                holder.nameText.isSingleLine = true
                holder.nameText.ellipsize = TextUtils.TruncateAt.END
                holder.arrowIcon.visibility = View.VISIBLE
                holder.arrowIcon.setImageDrawable(context.getDrawable(R.drawable.payu_arrow_right))
                holder.otherOptionLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.payu_color_ffffff
                    )
                )
            }
        }
    }

    /**
     * The old index is saved before the reset so that the previously expanded row is rebound and
     * collapses.
     */
    fun clearSelection() {
        val temp = this.selectedPosition
        this.selectedPosition = -1
        notifyItemChanged(temp)
    }

    /**
     * Click handling is wired in init for the detail layout and the proceed button. Because
     * disableOption disables the detail layout, disabled rows ignore taps.
     */
    inner class PaymentOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val arrowIcon: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val nameText: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val detailsText: TextView = itemView.findViewById(R.id.tvPaymentOptionDetails)
        val bankDownText: TextView = itemView.findViewById(R.id.tvBankDown)
        val proceedButton: Button = itemView.findViewById(R.id.btnProceedToPay)
        val optionDetailLayout: RelativeLayout = itemView.findViewById(R.id.rlOptionDetail)
        val otherOptionLayout: RelativeLayout = itemView.findViewById(R.id.rlOtherOption)

        override fun onClick(p0: View?) {
            when (p0?.id) {
                R.id.btnProceedToPay -> {
                    proceedToPay()
                }

                // In EMI lists, tapping a row pays immediately and still toggles the selection
                // afterwards.
                R.id.rlOptionDetail -> {
                    if (paymentType == PaymentType.EMI) {
                        proceedToPay()
                    }
                    // The position is captured before clearSelection changes selectedPosition.
                    val position = adapterPosition
                    // If the activity's search field is focused, focus is taken from it and moved
                    // to this row when the row can hold focus.
                    if (!context.isFinishing && !context.isDestroyed) {
                        val editText = context.findViewById<EditText>(R.id.search_src_text)
                        if (editText != null && editText.hasFocus()) {
                            val view = editText
                            view.clearFocus()
                            if (this.itemView.isFocusable) this@PaymentOptionViewHolder.itemView.requestFocus()
                        }
                    }

                    // Tapping another row collapses the old one and expands the new one. For
                    // example, with row 2 selected, tapping row 5 rebinds rows 2 and 5 and leaves
                    // selectedPosition at 5. Tapping the expanded row collapses it.
                    if (selectedPosition != position) {
                        clearSelection()
                        selectedPosition = position
                        notifyItemChanged(position)
                    } else {
                        clearSelection()
                    }
                }
            }
        }

        private fun proceedToPay() {
            // Starts the payment for the option, or hands EMI options over to the listener
            if (!context.isFinishing && !context.isDestroyed) {
                if (PayuUiHelper.isNetworkAvailable(context)) {
                    PayuUiHelper.dismissSnackbar()
                    // The row's own type decides the path here. Non-EMI rows are tracked and paid
                    // with a flow state carrying the adapter's paymentState, and EMI rows go to
                    // onOptionProceed.
                    val optionType = banksFilteredList[adapterPosition].paymentType
                    if (optionType != PaymentType.EMI) {
                        CheckoutEventTracker.trackPaymentOption(
                            context.applicationContext,
                            banksFilteredList[adapterPosition]
                        )
                        val payuSdkApiLayer = SdkUiInitializer.apiLayer
                        // When apiLayer is null, nothing happens after tracking.
                        if (payuSdkApiLayer != null) {
                            val paymentModel = PaymentModel().apply {
                                this.paymentOption = banksFilteredList[adapterPosition]
                                this.paymentFlowState =
                                    PaymentFlowState().apply {
                                        this.paymentState = this@PaymentOptionAdapter.paymentState
                                    }
                            }
                            payuSdkApiLayer.makePayment(
                                paymentModel,
                                PayuUiHelper.buildToolbar(
                                    context,
                                    banksFilteredList[adapterPosition].additionalCharge
                                )
                            )
                            return
                        }
                    } else {
                        listener?.onOptionProceed(banksFilteredList[adapterPosition])
                    }
                } else {
                    // Register BroadcastReceiver to notify when network is back
                    val networkChangeReceiver = NetworkReceiverManager.NetworkChangeReceiver()
                    // Each offline tap registers a new receiver and stores it on
                    // NetworkReceiverManager.receiver, replacing the previous reference.
                    NetworkReceiverManager.receiver = networkChangeReceiver
                    context.applicationContext?.registerReceiver(
                        networkChangeReceiver,
                        IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                    )
                    PayuUiHelper.showSnackbar(
                        context.resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        context
                    )
                }
            }
        }

        init {
            optionDetailLayout.setOnClickListener(this)
            proceedButton.setOnClickListener(this)
        }
    }

    /**
     * onFilterResult reports whether a search matched nothing, together with the query that
     * produced that result.
     */
    interface OptionSelectionListener {
        fun onOptionSelected(selectedOption: PaymentOption)
        fun onSelectionCleared()
        fun onOptionProceed(selectedOption: PaymentOption)
        fun onFilterResult(
            emptyList: Boolean,
            lastQuery: String?,
        )
    }

    override fun getFilter(): Filter {
        // Each call returns a new filter bound to this adapter.
        return PaymentOptionFilter(this)
    }

    private fun disableOption(paymentOption: PaymentOption, holder: PaymentOptionViewHolder) {
        // An empty subText leaves the bank-down label with whatever text it already had.
        if (paymentOption.subText.isNotEmpty()) {
            holder.bankDownText.text = paymentOption.subText
        }
        holder.bankDownText.visibility = View.VISIBLE
        holder.offerText.visibility = View.GONE
        holder.detailsText.visibility = View.GONE
        // Disabling the layout blocks row taps, and the half alpha greys out the icon, name and
        // arrow.
        holder.optionDetailLayout.isEnabled = false
        val icon = holder.icon
        icon?.alpha = 0.5f
        icon?.isEnabled = false
        val name = holder.nameText
        name?.alpha = 0.5f
        name?.isEnabled = false
        val arrow = holder.arrowIcon
        arrow?.alpha = 0.5f
        arrow?.isEnabled = false
    }

    private fun enableOption(holder: PaymentOptionViewHolder) {
        holder.bankDownText.visibility = View.GONE
        holder.offerText.visibility = View.GONE
        holder.optionDetailLayout.isEnabled = true
        // detailsText is hidden here too, so offer details appear only in the offer branch of
        // onBindViewHolder.
        holder.detailsText.visibility = View.GONE
        val icon = holder.icon
        icon?.alpha = 1f
        icon?.isEnabled = true
        val name = holder.nameText
        name?.alpha = 1f
        name?.isEnabled = true
        val arrow = holder.arrowIcon
        arrow?.alpha = 1f
        arrow?.isEnabled = true
    }


}
