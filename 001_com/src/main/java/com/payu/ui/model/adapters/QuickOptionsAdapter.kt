/*
 * Shows quick payment modes in a RecyclerView and passes a tapped row's PaymentMode to
 * CheckoutViewModel.onQuickOptionSelected. Binding reads each row from quickOptionList by
 * position. For card rows it requests an icon through SdkUiInitializer.apiLayer, and the bitmap
 * comes back through a QuickOptionImageListener. That listener uses the icon view's tag so that
 * only the newest request for a recycled holder draws. Each branch sets alpha and enabled state
 * explicitly, because a reused holder would otherwise keep the look of a previous row.
 */
package com.payu.ui.model.adapters

import android.content.Context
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
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.CheckoutViewModel

/**
 * Binds quick payment modes. Every row gets a name and the offer flag, but the icon, type, detail
 * and bank-down state are filled in only for CARD entries; other rows have them cleared.
 */
class QuickOptionsAdapter(
        context: Context?,
        val viewModel: CheckoutViewModel,
        var quickOptionList: ArrayList<PaymentMode>
) : RecyclerView.Adapter<QuickOptionsAdapter.QuickOptionViewHolder>() {

    /**
     * The row's views are looked up once per inflated item, and both onBindViewHolder and
     * QuickOptionImageListener write to them.
     */
    inner class QuickOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val name: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val type: TextView = itemView.findViewById(R.id.tvPaymentOptionType)
        val detail: TextView = itemView.findViewById(R.id.tvPaymentOptionDetail)
        val quickOptions: RelativeLayout = itemView.findViewById(R.id.rlQuickOptions)
        val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val bankDown: TextView = itemView.findViewById(R.id.tvBankDown)

        init {
            quickOptions.setOnClickListener {
                // adapterPosition is read at tap time, so the mode sent to the view model matches
                // the row's current place in quickOptionList, not the position it was first bound
                // at.
                val paymentMode = quickOptionList[adapterPosition]
                viewModel.onQuickOptionSelected(paymentMode)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickOptionViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.quick_option_list_item, parent, false)
        return QuickOptionViewHolder(view)
    }

    override fun getItemCount() = quickOptionList.size

    override fun onBindViewHolder(holder: QuickOptionViewHolder, position: Int) {
        holder.name.text = quickOptionList[position].name

        // This is set for every row first. For CARD rows the bank-down branch below hides it
        // again, so a down bank wins over an offer.
        if (quickOptionList[position].isOfferAvailable) {
            holder.offerText.visibility = View.VISIBLE
        } else {
            holder.offerText.visibility = View.GONE
        }
        // Only the first option detail is used. A null list gives null here, and an empty list
        // throws.
        val paymentOption: PaymentOption? = quickOptionList[position].optionDetail?.get(0)

        when (quickOptionList[position].type) {

            PaymentType.CARD -> {

                // A CARD entry must carry a CardOption as its first detail; a null or other type
                // makes this cast throw.
                val cardDetail = paymentOption as CardOption
                holder.type.text = cardDetail.cardBinInfo?.cardType?.typeName
                val imageParam = ImageParam(
                        optionDetail = cardDetail,
                        hasConsent = true,
                        placeHolderDrawable = R.drawable.payu_cards_placeholder
                )
                // If apiLayer is null, the whole call is skipped, including building the listener,
                // so the icon keeps what the holder showed before. Otherwise the new listener
                // claims the icon's tag, and an older request for this holder is ignored when it
                // completes.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        imageParam = imageParam,
                        imageListener = QuickOptionImageListener(holder = holder)
                )


                // Every branch writes all four views' alpha and enabled flags. Without that, a
                // reused holder would keep the 0.5 alpha and disabled click area of an earlier
                // bank-down row.
                if (quickOptionList[position].isBankDown) {
                    holder.bankDown.visibility = View.VISIBLE
                    holder.offerText.visibility = View.GONE
                    holder.quickOptions.isEnabled = false
                    holder.icon.alpha= 0.5F
                    holder.icon.isEnabled = false
                    holder.name.alpha = 0.5F
                    holder.name.isEnabled = false
                    holder.type.alpha = 0.5F
                    holder.type.isEnabled = false
                    holder.detail.alpha = 0.5F
                    holder.detail.isEnabled = false
                } else if (quickOptionList[position].isOfferAvailable) {
                    holder.bankDown.visibility = View.GONE
                    holder.offerText.visibility = View.VISIBLE
                    holder.quickOptions.isEnabled = true
                    holder.icon.alpha= 1F
                    holder.icon.isEnabled = true
                    holder.name.alpha = 1F
                    holder.name.isEnabled = true
                    holder.type.alpha = 1F
                    holder.type.isEnabled = true
                    holder.detail.alpha = 1F
                    holder.detail.isEnabled = true
                } else {
                    holder.bankDown.visibility = View.GONE
                    holder.offerText.visibility = View.GONE
                    holder.quickOptions.isEnabled = true
                    holder.icon.alpha= 1F
                    holder.icon.isEnabled = true
                    holder.name.alpha = 1F
                    holder.name.isEnabled = true
                    holder.type.alpha = 1F
                    holder.type.isEnabled = true
                    holder.detail.alpha = 1F
                    holder.detail.isEnabled = true
                }
                // Shows the final seven characters, for example characters 10 to 16 of a
                // 16-character number. A string of seven or fewer characters is shown whole.
                holder.detail.text = cardDetail.cardNumber.takeLast(7)
            }

            else -> {
                // Clearing the tag makes any pending QuickOptionImageListener from an earlier card
                // binding fail its identity check, so a late bitmap cannot land on this non-card
                // row.
                holder.icon.tag = null
                holder.icon.setImageDrawable(null)
                holder.type.text = ""
                holder.detail.text = ""
                holder.bankDown.visibility = View.GONE
                holder.quickOptions.isEnabled = true
                holder.icon.alpha = 1F
                holder.icon.isEnabled = true
                holder.name.alpha = 1F
                holder.name.isEnabled = true
                holder.type.alpha = 1F
                holder.type.isEnabled = true
                holder.detail.alpha = 1F
                holder.detail.isEnabled = true
            }

        }
    }
}
