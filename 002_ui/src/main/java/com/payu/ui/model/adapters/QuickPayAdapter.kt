/*
 * Lists payment modes for quick payment, with at most one row selected, held in selectedPosition,
 * where -1 means none. Row clicks and pay actions from the view holders go through two lambdas
 * built in init. A click on a row with a type toggles its selection, and a click on a row without
 * a type goes to otherOptionClicked. Pay requests are forwarded to the listener together with
 * their position. On the first bind of row 0, that row becomes selected without a click.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.adapters.viewholders.QuickPayBNPLViewHolder
import com.payu.ui.model.adapters.viewholders.QuickPayCardsViewHolder
import com.payu.ui.model.adapters.viewholders.QuickPayNBViewHolder
import com.payu.ui.model.adapters.viewholders.QuickPayViewHolder

class QuickPayAdapter(
    var quickPayList: ArrayList<PaymentMode>,
    private val onQuickOptionAdapterListener: OnQuickOptionAdapterListener) : RecyclerView.Adapter<QuickPayViewHolder>() {

    private var selectedPosition = -1
    private var onItemClickListener: ((paymentMode: PaymentMode, position: Int) -> Unit)? = null
    private var makePayment: ((paymentOption: PaymentOption, position: Int) -> Unit)? = null
    private var isFirstItemSelected = true

    init {
        onItemClickListener = { paymentMode, position ->
            if (paymentMode.type != null) {
                setSelection(position)
            } else {
                onQuickOptionAdapterListener.otherOptionClicked()
            }
        }
        makePayment = { paymentOption, position ->
            onQuickOptionAdapterListener.makePayment(paymentOption, position)
        }
    }

    private fun setSelection(position: Int) {
        // Selecting a new row deselects the previous one first; selecting the current row again
        // clears its offer flag and leaves no row selected.
        if (selectedPosition != position) {
            resetSelection()
            selectedPosition = position
            notifyItemChanged(position)
        } else {
            quickPayList[position].isOfferValid = false
            resetSelection()
        }
    }

    private fun resetSelection() {
        val itemToBeDeselected = selectedPosition
        InternalConfig.paymentOptionSelected = false
        // With nothing selected, the offer-flag reset is skipped, but
        // InternalConfig.paymentOptionSelected is still cleared.
        if (itemToBeDeselected != -1)
            quickPayList[itemToBeDeselected].isOfferValid = false
        selectedPosition = -1
        notifyItemChanged(itemToBeDeselected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickPayViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // View type 1 gets the card layout and holder, 2 the BNPL layout and holder, and any other
        // value the activity_item_nb layout with QuickPayNBViewHolder, matching getItemViewType.
        return when (viewType) {
            1 -> {
                val view = layoutInflater.inflate(R.layout.activity_item_cc, parent, false)
                QuickPayCardsViewHolder(view)
            }
            2 -> {
                val view = layoutInflater.inflate(R.layout.activity_item_bnpl, parent, false)
                QuickPayBNPLViewHolder(view)
            }
            else -> {
                val view = layoutInflater.inflate(R.layout.activity_item_nb, parent, false)
                QuickPayNBViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = quickPayList.size

    override fun getItemViewType(position: Int): Int {
        return when (quickPayList[position].type) {
            PaymentType.CARD -> 1
            PaymentType.BNPL -> 2
            else -> 0
        }
    }

    override fun onBindViewHolder(holder: QuickPayViewHolder, position: Int) {
        holder.onItemClickListener = onItemClickListener
        holder.makePayment = makePayment

        // isFirstItemSelected makes row 0 the default selection only on its first bind, so
        // deselecting row 0 and later rebinding it does not select it again. The offer view is
        // shown at that point only if row 0 already has a valid offer.
        if (position == 0 && isFirstItemSelected) {
            selectedPosition = 0
            isFirstItemSelected = false
            if (quickPayList[0].isOfferValid) {
                onQuickOptionAdapterListener.showOfferView(true)
            }
        }

        // The cast in the last branch holds because view type 0, the only other type, always
        // creates a QuickPayNBViewHolder.
        when (holder) {
            is QuickPayCardsViewHolder -> holder.bind(quickPayList[position], selectedPosition)
            is QuickPayBNPLViewHolder -> holder.bind(quickPayList[position], selectedPosition)
            else -> (holder as QuickPayNBViewHolder).bind(quickPayList[position], selectedPosition)
        }
    }
}
