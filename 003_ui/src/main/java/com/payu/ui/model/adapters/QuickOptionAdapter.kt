/*
 * Renders saved PaymentMode entries as quick-option rows and passes a tapped row's entry to
 * PaymentViewModel.onQuickOptionSelected. Binding sets the name and offer label. A CARD row also
 * casts its first option detail to CardOption, shows the card type and the tail of the card
 * number, and requests an icon through QuickOptionImageListener. That listener tags the holder's
 * icon, so only the latest request for a holder writes its bitmap.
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
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.PaymentViewModel

class QuickOptionAdapter(
    context: Context?, val viewModel: PaymentViewModel,
    var quickOptionList: java.util.ArrayList<PaymentMode>
) : RecyclerView.Adapter<QuickOptionAdapter.QuickOptionViewHolder>() {

    inner class QuickOptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val name: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val type: TextView = itemView.findViewById(R.id.tvPaymentOptionType)
        val detail = itemView.findViewById<TextView>(R.id.tvPaymentOptionDetail)
        val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val quickOptionsLayout: RelativeLayout = itemView.findViewById(R.id.rlQuickOptions)

        init {
            quickOptionsLayout.setOnClickListener {
                // There is no repeated-click guard here, so each tap on a bound row calls the view model.
                val position = adapterPosition
                // adapterPosition is NO_POSITION when the holder has no current adapter position,
                // and indexing the list with it would throw.
                if (position != RecyclerView.NO_POSITION) viewModel.onQuickOptionSelected(quickOptionList[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuickOptionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.quick_option_list_item, parent, false)
        return QuickOptionViewHolder(view)
    }

    override fun getItemCount() = quickOptionList.size

    override fun onBindViewHolder(holder: QuickOptionViewHolder, position: Int) {
        holder.name.text = quickOptionList[position].name
        if (quickOptionList[position].isOfferAvailable) {
            holder.offerText.visibility = View.VISIBLE
        } else {
            holder.offerText.visibility = View.GONE
        }

        // The safe call yields null when optionDetail is null, but an empty list still throws on
        // get(0).
        val paymentOption = quickOptionList[position].optionDetail?.get(0)

        // Only CARD rows set the type, icon and detail. Other types get the name and offer
        // visibility, with type, icon and detail cleared.
        if(quickOptionList[position].type == PaymentType.CARD) {
            // Throws if the first detail is null or is not a CardOption.
            val cardOption = paymentOption as CardOption
            // Missing bin info or card type yields null, which leaves the label empty.
            holder.type.text = cardOption.cardBinInfo?.cardType?.typeName

            val imageParam = ImageParam(
                paymentOption,
                true,
                R.drawable.payu_cards_placeholder
            )

            // Creating QuickOptionImageListener tags holder.icon with it, so a bitmap from an
            // older request for this holder is discarded.
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                imageParam, QuickOptionImageListener(holder)
            )

            // Shows the last seven characters, so a 16-character number shows its characters 10 to
            // 16; a shorter string is shown whole.
            holder.detail.text = cardOption.cardNumber.takeLast(7)
        } else {
            holder.type.text = ""
            holder.detail.text = ""
            // Clears values that a recycled holder may keep from an earlier CARD binding.
            holder.icon.setImageDrawable(null)
        }
    }
}
