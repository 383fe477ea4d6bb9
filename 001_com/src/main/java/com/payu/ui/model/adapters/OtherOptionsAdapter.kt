/*
 * Lists offers in a RecyclerView from filteredOffers, which a filter can narrow, while offersList
 * keeps the full set. getFilter returns a new OffersFilter that replaces filteredOffers and
 * refreshes the list. Binding fills the title and description, picks an icon from the offer's
 * payment types, and resets margins, arrow and background on every row.
 */
package com.payu.ui.model.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PayUOfferDetails
import com.payu.base.models.PaymentType
import com.payu.ui.R

class OtherOptionsAdapter(private val context: Activity, val filterListener: OffersFilterCallback?, var offersList: ArrayList<PayUOfferDetails>) : RecyclerView.Adapter<OtherOptionsAdapter.OtherOptionViewHolder>(), Filterable {

    /**
     * Starts as the same list object as offersList until OffersFilter assigns a filtered result;
     * the item count and binding read this list.
     */
    var filteredOffers = offersList


    class OtherOptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val iconImage = itemView.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
        val arrowImage = itemView.findViewById<ImageView>(R.id.ivRightArrow)
        val nameText = itemView.findViewById<TextView>(R.id.tvPaymentOptionName)
        val offerText = itemView.findViewById<TextView>(R.id.tvOfferText)
        val detailsText = itemView.findViewById<TextView>(R.id.tvPaymentOptionDetails)
        val optionButton = itemView.findViewById<Button>(R.id.btnProceedToPay)
        val offerContainer = itemView.findViewById<View>(R.id.clOtherOptions)
        val optionDetailLayout = itemView.findViewById<RelativeLayout>(R.id.rlOptionDetail)

        init {
            // The button is hidden once, when the holder is created. Binding never shows it again,
            // so it stays hidden for recycled holders too.
            optionButton.visibility = View.GONE

        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherOptionViewHolder {
        return OtherOptionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.other_option_list_item, parent, false)
        )
    }

    override fun getItemCount(): Int = filteredOffers.size

    override fun onBindViewHolder(holder: OtherOptionViewHolder, position: Int) {

        // Title and description must be non-null: both are force-unwrapped, then trimmed for
        // display.
        holder.nameText.text = filteredOffers[position].offerTitle!!.trim()

        holder.detailsText.visibility = View.VISIBLE

        holder.detailsText.text = filteredOffers[position].offerDescription!!.trim()

        // Icon choice: no payment types gives the card icon, and more than one distinct type gives
        // the multi-mode icon; otherwise the first type picks its icon. For example, [UPI, UPI]
        // has two entries but one distinct value, so it shows the UPI icon.
        if (filteredOffers[position].offerPaymentTypes == null || filteredOffers[position].offerPaymentTypes?.isEmpty() == true) {
            holder.iconImage.setImageResource(R.drawable.payu_credit_debit_cards)
        }
        else if (filteredOffers[position].offerPaymentTypes?.size!! > 1 && HashSet(filteredOffers[position].offerPaymentTypes).size > 1) {
            holder.iconImage.setImageResource(R.drawable.ic_multiple_mode_offer)
        } else {
            val type = filteredOffers[position].offerPaymentTypes?.get(0)

            // Types without their own icon fall back to the card icon.
            val resId = when (type) {
                PaymentType.CARD -> R.drawable.payu_credit_debit_cards
                PaymentType.NB -> R.drawable.payu_netbanking
                PaymentType.WALLET -> R.drawable.payu_wallet
                PaymentType.UPI -> R.drawable.payu_upi
                PaymentType.EMI -> R.drawable.payu_emi
                else -> R.drawable.payu_credit_debit_cards
            }
            holder.iconImage.setImageResource(resId)
        }


        // Multi-line text and the payu_dimen_26dp end margin are set on every bind, so recycled
        // holders always get the same layout. The casts require the parent of the name text to be
        // a RelativeLayout and the parent of the details text to be a LinearLayout.
        holder.nameText.isSingleLine = false
        val paramsNameText = holder.nameText.layoutParams as RelativeLayout.LayoutParams
        paramsNameText.marginEnd =
            context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
        holder.nameText.layoutParams = paramsNameText
        holder.detailsText.isSingleLine = false
        val paramsDetails = holder.detailsText.layoutParams as LinearLayout.LayoutParams
        paramsDetails.marginEnd =
            context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
        holder.detailsText.layoutParams = paramsDetails

        holder.arrowImage.visibility = View.GONE
        holder.arrowImage.setImageDrawable(
            context.getDrawable(
                R.drawable
                    .payu_arrow_right
            )
        )
        holder.offerContainer.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.payu_color_ffffff
            )
        )

    }

    override fun getFilter(): Filter {
        return OffersFilter(this)
    }

    /**
     * Reached through filterListener, which may be null; in that case filter results are not
     * reported to anyone.
     */
    interface OffersFilterCallback {
        fun onFilterResult(filterApplied : Boolean, searchQuery : String?)
    }
}
