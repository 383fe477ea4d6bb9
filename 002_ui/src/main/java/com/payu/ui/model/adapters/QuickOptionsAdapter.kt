/*
 * Lists payment modes as quick options and keeps at most one row selected, tracked by
 * selectedPosition, where -1 means none. Clicks from the view holders go through one lambda built
 * in init. It tells the listener about a newly chosen row and, once that row's balance is fetched,
 * calls setSelection to select the row or toggle it off. Selecting pushes the header amount and
 * may start an asynchronous offer check whose answer is written into the row's isOfferValid.
 * Deselecting clears that flag and the shared InternalConfig selection flag.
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
import com.payu.ui.model.adapters.viewholders.ClosedLoopWalletViewHolder
import com.payu.ui.model.adapters.viewholders.QuickOptionViewHolder
import com.payu.ui.model.adapters.viewholders.SavedOptionViewHolder
import com.payu.ui.model.listeners.ValidateOfferResultListener

class QuickOptionsAdapter(
    var quickOptionList: ArrayList<PaymentMode>,
    private val onQuickOptionAdapterListener: OnQuickOptionAdapterListener) : RecyclerView.Adapter<QuickOptionViewHolder>() {

    private var selectedPosition = -1
    private var onItemClickListener: ((paymentMode: PaymentMode, position: Int, isBalanceFetched: Boolean) -> Unit)? = null

    init {
        // onItemClick fires only for a row other than the selected one, and selection waits for
        // isBalanceFetched. For example, with row 2 selected, clicking row 2 after its balance is
        // fetched skips onItemClick, and setSelection(2) deselects it.
        onItemClickListener = { paymentMode, position, isBalanceFetched ->
            if (position != selectedPosition) {
                onQuickOptionAdapterListener.onItemClick(paymentMode)
            }
            if (isBalanceFetched) {
                setSelection(position)
            }
        }
    }

    /**
     * Choosing a new row deselects the old one first, while choosing the selected row again turns
     * selection off and resets the header amount.
     */
    private fun setSelection(position: Int) {
        if (selectedPosition != position) {
            resetSelection()
            selectedPosition = position
            // The first optionDetail entry drives both the header amount and the offer check; if
            // optionDetail is null, the row is still selected but both steps are skipped.
            quickOptionList[position].optionDetail?.get(0)?.let { paymentOption ->
                onQuickOptionAdapterListener.updateHeaderAmount(paymentOption)
                // Offer validation runs only when offers are enabled in InternalConfig and the row
                // is not a card.
                if (!InternalConfig.isOfferEnabled || quickOptionList[position].type == PaymentType.CARD) return@let
                onQuickOptionAdapterListener.validate(paymentOption, object : ValidateOfferResultListener {
                    override fun onValidateOfferResponse(isOfferValid: Boolean) {
                        // The result is stored at the position captured when the check started,
                        // and that row is redrawn, only if that row is still selected.
                        if (selectedPosition != position) return
                        quickOptionList[position].isOfferValid = isOfferValid
                        notifyItemChanged(position)
                    }
                })
            }
            notifyItemChanged(selectedPosition)
        } else {
            quickOptionList[position].isOfferValid = false
            resetSelection()
            onQuickOptionAdapterListener.updateHeaderAmount(null)
        }
    }

    private fun resetSelection() {
        val itemToBeDeselected = selectedPosition
        // The offer view is shown only when a selected offer exists and it is not auto-applied.
        onQuickOptionAdapterListener.showOfferView(InternalConfig.selectedOfferInfo != null && InternalConfig.selectedOfferInfo?.isAutoApply == false)
        InternalConfig.paymentOptionSelected = false
        if (itemToBeDeselected != -1)
            // The old row's offer flag is cleared before its redraw, so it stops showing a valid
            // offer once it is no longer selected.
            quickOptionList[itemToBeDeselected].isOfferValid = false
        selectedPosition = -1
        notifyItemChanged(itemToBeDeselected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickOptionViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Closed-loop wallet and Sodexo rows (type 0) get ClosedLoopWalletViewHolder, and all
        // other rows get SavedOptionViewHolder; both use the same layout.
        return when (viewType) {
            0 -> {
                val view = layoutInflater.inflate(R.layout.quick_option_list_item, parent, false)
                ClosedLoopWalletViewHolder(view)
            }
            else -> {
                val view = layoutInflater.inflate(R.layout.quick_option_list_item, parent, false)
                SavedOptionViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = quickOptionList.size

    override fun getItemViewType(position: Int): Int {
        return when (quickOptionList[position].type) {
            PaymentType.CLOSED_LOOP_WALLET, PaymentType.SODEXO -> 0
            else -> 1
        }
    }

    override fun onBindViewHolder(recyclerViewHolder: QuickOptionViewHolder, position: Int) {
        // Every bind gives the holder the shared click lambda and the current selectedPosition, so
        // a row redrawn by notifyItemChanged reflects the latest selection.
        recyclerViewHolder.onItemClickListener = onItemClickListener

        when (recyclerViewHolder) {
            is ClosedLoopWalletViewHolder -> recyclerViewHolder.bind(quickOptionList[position], selectedPosition)
            is SavedOptionViewHolder -> recyclerViewHolder.bind(quickOptionList[position], selectedPosition)
        }
    }

    interface OnQuickOptionAdapterListener {
        fun onItemClick(paymentMode: PaymentMode)

        fun updateHeaderAmount(paymentOption: PaymentOption? = null)

        fun validate(paymentOption: PaymentOption, onValidateOfferResultListener: ValidateOfferResultListener)

        fun showOfferView(showOffer: Boolean)
    }
}
