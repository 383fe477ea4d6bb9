/*
 * Lists offers with a trimmed title, a description and an icon picked from the offer's payment
 * types, and supports text search through Filterable. Rows are always drawn from filteredOffers,
 * and the filter always searches the full offersList. Search results are published by swapping
 * filteredOffers, telling the search listener whether anything matched, and redrawing the whole
 * list. The listener is cast to NetBankingFragment, so it must be one.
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
import com.payu.ui.view.fragments.NetBankingFragment
import java.util.Locale

class OffersAdapter(
    private val context: Activity,
    private val searchListener: OfferSearchListener?,
    private var offersList: ArrayList<PayUOfferDetails>
) : RecyclerView.Adapter<OffersAdapter.OfferViewHolder>(), Filterable {

    /**
     * At first this points at the same list as offersList, and later at whatever list the filter
     * returns. The adapter never modifies offersList.
     */
    private var filteredOffers: ArrayList<PayUOfferDetails> = offersList

    // override onCreateViewHolder of adapter
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        return OfferViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.other_option_list_item, parent, false)
        )
    }

    // override getItemCount of adapter
    override fun getItemCount() = filteredOffers.size

    // override onBindViewHolder of adapter
    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        val offer = filteredOffers[position]

        // Title and description are asserted non-null, so an offer missing either throws here.
        holder.nameView.text = offer.offerTitle!!.trim()
        holder.detailsView.visibility = View.VISIBLE
        holder.detailsView.text = offer.offerDescription!!.trim()

        if (!offer.offerPaymentTypes.isNullOrEmpty()) {
            // The multi-mode icon needs more than one payment type with no duplicates. For
            // example, [CARD, UPI] gets the multi-mode icon, while [CARD, CARD] has a HashSet of
            // size 1 against a list of size 2 and falls through to the CARD icon.
            if (offer.offerPaymentTypes!!.size > 1 && HashSet(offer.offerPaymentTypes!!).size == offer.offerPaymentTypes!!.size) {
                holder.icon.setImageResource(R.drawable.ic_multiple_mode_offer)
            } else {
                holder.icon.setImageResource(
                    when (offer.offerPaymentTypes!![0]) {
                        PaymentType.CARD -> R.drawable.payu_credit_debit_cards
                        PaymentType.NB -> R.drawable.payu_netbanking
                        PaymentType.WALLET -> R.drawable.payu_wallet
                        PaymentType.UPI -> R.drawable.payu_upi
                        PaymentType.EMI -> R.drawable.payu_emi
                        else -> R.drawable.payu_credit_debit_cards
                    }
                )
            }
        } else {
            // A null or empty payment type list gets the card icon, the same as the fallback for
            // types that have no icon of their own.
            holder.icon.setImageResource(R.drawable.payu_credit_debit_cards)
        }

        // Code related to design
        holder.nameView.setSingleLine(false)
        // These casts need the title's parent to be a RelativeLayout and the description's parent
        // to be a LinearLayout in the inflated layout. getDimension returns pixels, which toInt
        // truncates.
        val params = holder.nameView.layoutParams as RelativeLayout.LayoutParams
        params.setMarginEnd(
            context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
        )
        holder.nameView.layoutParams = params

        holder.detailsView.setSingleLine(false)
        val params1 = holder.detailsView.layoutParams as LinearLayout.LayoutParams
        params1.setMarginEnd(
            context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
        )
        holder.detailsView.layoutParams = params1

        // The arrow drawable is still set even though the arrow is hidden.
        holder.arrowView.visibility = View.GONE
        holder.arrowView.setImageDrawable(context.getDrawable(R.drawable.payu_arrow_right))

        holder.otherOptionLayout.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.payu_color_ffffff
            )
        )
    }

    // ViewHolder class
    class OfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val arrowView: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val nameView: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val detailsView: TextView = itemView.findViewById(R.id.tvPaymentOptionDetails)
        val otherOptionLayout: RelativeLayout = itemView.findViewById(R.id.rlOtherOption)

        init {
            // views looked up but not kept; the proceed button is hidden for offers
            val offerTextView: TextView = itemView.findViewById(R.id.tvOfferText)
            // The proceed button is hidden once per holder, so binding never needs to touch it.
            itemView.findViewById<Button>(R.id.btnProceedToPay).visibility = View.GONE
            val optionDetailLayout: RelativeLayout = itemView.findViewById(R.id.rlOptionDetail)
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this step off the main thread and then hands the result to
             * publishResults on the UI thread.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charSearch = charSequence.toString().trim()
                // Because of the trim, a blank or whitespace-only query brings back the full
                // offersList.
                val newList = if (charSearch.isEmpty()) {
                    offersList
                } else {
                    val resultList = ArrayList<PayUOfferDetails>()
                    for (offer in offersList) {
                        // Matching is case-insensitive in the default locale on both sides. For
                        // example, the query " CASH " trims to "CASH", lowercases to "cash" and
                        // matches a description containing "Get cashback".
                        if (offer.offerTitle!!.toLowerCase(Locale.getDefault()).contains(
                                charSearch.toLowerCase(
                                    Locale.getDefault()
                                )
                            ) ||
                            offer.offerDescription!!.toLowerCase(Locale.getDefault()).contains(
                                charSearch.toLowerCase(Locale.getDefault())
                            )
                        )
                            resultList.add(offer)
                    }
                    resultList
                }

                val filterResults = FilterResults()
                filterResults.values = newList
                return filterResults
            }

            override fun publishResults(charSearch: CharSequence?, filterResults: FilterResults) {
                // Replacing the list here is what changes getItemCount and onBindViewHolder.
                filteredOffers = filterResults.values as ArrayList<PayUOfferDetails>

                // With no matches, the listener receives true and the query text. Otherwise it
                // receives false and null.
                if (filteredOffers.size == 0) {
                    searchListener?.let {
                        (it as NetBankingFragment).updateSearchResults(true, charSearch.toString())
                    }
                } else {
                    searchListener?.let {
                        (it as NetBankingFragment).updateSearchResults(false, null)
                    }
                }

                // A full refresh is used because the whole list was swapped rather than edited
                // item by item.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * This interface declares no members, so the adapter can only reach the listener's
     * updateSearchResults through the NetBankingFragment cast.
     */
    interface OfferSearchListener
}
