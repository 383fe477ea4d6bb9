/*
 * Lists saved payment modes in a RecyclerView and fills card rows with a formatted number, the
 * bank, the card type and a logo that arrives later. A delete-mode flag, set from outside,
 * switches rows between two behaviours: in one, a row tap opens the option through the view model;
 * in the other, an arrow tap asks the fragment to confirm removal. Arrow taps are debounced by one
 * click time shared by all rows.
 */
package com.payu.ui.adapters

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.CardOption
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CardUtils
import com.payu.ui.view.fragments.SavedCardsFragment
import com.payu.ui.viewmodel.PaymentViewModel

class PaymentModeAdapter(
    context: Context?,
    private val viewModel: PaymentViewModel,
    private val savedOptionsListener: SavedCardActionListener,
    private var savedCardsList: ArrayList<PaymentMode>
) : RecyclerView.Adapter<PaymentModeAdapter.SavedCardViewHolder>() {

    /**
     * Read only when a row is bound and when the arrow is tapped, so rows already on screen keep
     * their icon and enabled state until they are bound again.
     */
    private var deleteMode: Boolean = false

    fun setDeleteMode(deleteMode: Boolean) {
        this.deleteMode = deleteMode
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedCardViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val listItem = layoutInflater.inflate(R.layout.payu_saved_card_item, parent, false)
        return SavedCardViewHolder(listItem)
    }

    override fun getItemCount(): Int{
        return savedCardsList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position gives every row its own view type, so a holder is only reused for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
    /**
     * Shared by all holders, so one accepted tap blocks the arrows on every row for a second.
     */
    var lastClickTime: Long = 0

    override fun onBindViewHolder(holder: SavedCardViewHolder, position: Int) {
        var option: PaymentOption? = null
        val optionDetail = savedCardsList[position].optionDetail
        if (optionDetail != null)
            option = optionDetail[0] as PaymentOption?
        if (savedCardsList[position].isOfferAvailable) holder.offerText.visibility =
            View.VISIBLE else holder.offerText.visibility = View.GONE
        // In delete mode the row body is disabled and its tap listener is left unchanged, so only
        // the arrow reacts.
        if (deleteMode) {
            holder.otherOptionView.isEnabled = false
            holder.rightArrow.setImageResource(R.drawable.payu_delete)
        } else {
            holder.rightArrow.setImageResource(R.drawable.payu_arrow_right)
            holder.otherOptionView.isEnabled = true
            // Replaces, on every normal bind, the listener set in the holder's init that opens the
            // level-one option.
            holder.otherOptionView.setOnClickListener {
                viewModel.openPaymentType(
                    savedCardsList[position].type,
                    savedCardsList[position].optionDetail?.get(0) as PaymentOption?
                )
            }
        }
        when (savedCardsList[position].type) {
            PaymentType.CARD -> {
                // A card row's first option detail must be a non-null CardOption, or this cast
                // throws.
                val cardOption = option as CardOption
                holder.cardNumber.text = CardUtils.formatCardNumber(
                    cardOption.cardNumber, cardOption.cardBinInfo?.cardScheme
                )

                if (cardOption.bankName.trim().isNotEmpty()) {
                    holder.bankName.text = cardOption.bankName
                    holder.bankName.visibility = View.VISIBLE
                } else {
                    holder.bankName.visibility = View.GONE
                }

                // Missing bin info or card type gives null text, so the label shows empty but
                // stays visible.
                var cardTypeName: String?
                cardTypeName = cardOption.cardBinInfo?.cardType?.typeName
                holder.cardType.text = cardTypeName
                holder.cardType.visibility = View.VISIBLE

                val placeholderResId = R.drawable.payu_cards_placeholder
                val imageParam = ImageParam(
                    option,
                    true,
                    placeholderResId
                )
                // The logo arrives later through CardImageListener; with no stored api layer
                // nothing is requested and the icon keeps its current image.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(imageParam, CardImageListener(holder))
            }
            else -> {
                // Non-card rows only hide the type label; number, bank and icon are not set here.
                holder.cardType.visibility = View.GONE
            }
        }
    }

    inner class SavedCardViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        val cardIssuerIcon: ImageView
        val bankName: TextView
        val cardType: TextView
        val offerText: TextView
        val cardNumber: TextView
        val otherOptionView: RelativeLayout
        val rightArrow: ImageView

        init {
            otherOptionView = listItemView.findViewById(R.id.rlOtherOption)
            cardIssuerIcon = listItemView.findViewById(R.id.ivCardIssuerIcon)
            cardNumber = listItemView.findViewById(R.id.tvCardNumber)
            bankName = listItemView.findViewById(R.id.tvBankName)
            cardType = listItemView.findViewById(R.id.tvCardScheme)
            offerText = listItemView.findViewById(R.id.tvOfferText)
            rightArrow = listItemView.findViewById(R.id.ivRightArrow)
            rightArrow.setOnClickListener {
                // Ignore repeated taps within one second
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000){
                    return@setOnClickListener
                }
                // Only accepted taps move the time: after a tap at 4500 ms, one at 5000 ms differs
                // by 500, under 1000, and is dropped, while one at 5600 ms passes.
                lastClickTime = SystemClock.elapsedRealtime()
                // Outside delete mode the tap only records the time; in it, the listener must be a
                // SavedCardsFragment and gets the current row's first option.
                if (deleteMode) {
                    (savedOptionsListener as SavedCardsFragment).showDeleteConfirmation(
                        adapterPosition, savedCardsList[adapterPosition].optionDetail!![0] as SavedCardOption
                    )
                }
            }
            otherOptionView.setOnClickListener { viewModel.openLevelOneOption(savedCardsList[adapterPosition]) }
        }
    }

    /**
     * Declares no methods; it only types the constructor's listener.
     */
    interface SavedCardActionListener
}
