/*
 * Shows offers in a RecyclerView, narrows them with a text filter and lets the user apply or
 * remove one offer. offersList always holds every offer, while filteredOffers holds what the rows
 * show. offerFilter builds a subset for a query, and publishResults swaps it into filteredOffers,
 * tells the listener whether the search came back empty and rebinds. The use button records the
 * chosen offer in InternalConfig and in the view model's stepIndex and makes the amount editable.
 * The remove button clears all three. onBindViewHolder reads stepIndex to decide which of the two
 * buttons each row shows.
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
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.ui.R
import com.payu.ui.viewmodel.PaymentViewModel
import java.util.Locale

/**
 * Lists offers and filters them by title or description. Choosing an offer stores it in
 * InternalConfig and its index in offersList in the view model's stepIndex.
 */
class OfferOptionsAdapter(
    private val context: Activity,
    private val listener: OfferFilterListener?,
    private var offersList: ArrayList<OfferInfo>,
    private val paymentOptionViewModel: PaymentViewModel
) : RecyclerView.Adapter<OfferOptionsAdapter.OfferViewHolder>(), Filterable {

    /**
     * Starts as the same list object as offersList, so until a filter publishes, row positions
     * equal offersList indices.
     */
    private var filteredOffers: ArrayList<OfferInfo> = offersList
    // -1 while the terms text is collapsed, 1 while it is shown
    var tncState= -1
    /**
     * Listens for taps on its own buttons and terms text; the handlers look the offer up in
     * filteredOffers by row position, so they act on the offer shown in that row after filtering.
     */
    inner class OfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val name: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        private val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val details: TextView = itemView.findViewById(R.id.tvPaymentOptionDetails)
        val useOfferButton: Button = itemView.findViewById(R.id.btnUseOfferButton)
        val tnc: TextView = itemView.findViewById(R.id.tvtnc)
        val removeOfferButton: TextView = itemView.findViewById(R.id.tvRemoveOfferButton)
        val optionLayout: View = itemView.findViewById(R.id.clOtherOptions)

        init {
            // The shared row layout has a proceed-to-pay button, which is hidden in every offer
            // row.
            itemView.findViewById<Button>(R.id.btnProceedToPay).visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.rlOptionDetail)
            useOfferButton.setOnClickListener(this)
            removeOfferButton.setOnClickListener(this)
            tnc.setOnClickListener(this)

        }

        override fun onClick(view: View?) {

                when (view?.id) {

                    R.id.btnUseOfferButton -> {
                        InternalConfig.setOfferInfo(filteredOffers[adapterPosition])
                        // The buttons are swapped at once for the tapped row; the full rebind
                        // below then makes every other row agree with the new stepIndex.
                        removeOfferButton.visibility = View.VISIBLE
                        useOfferButton.visibility = View.GONE
                        // onBindViewHolder compares stepIndex with each row's offer's index in
                        // offersList to choose between the use and remove buttons, so a filter
                        // keeps the mark on this offer; every row is rebound to drop the old mark.
                        paymentOptionViewModel.stepIndex = offersList.indexOf(filteredOffers[adapterPosition])
                        notifyDataSetChanged()
                        // Paired with setAmountEditable(false) in the remove branch, so the
                        // editable state follows whether an offer is applied.
                        paymentOptionViewModel.setAmountEditable(true)
                    }

                    R.id.tvRemoveOfferButton -> {
                        // Passing null to setOfferInfo clears the applied offer, so nothing stays
                        // recorded for checkout.
                        InternalConfig.setOfferInfo(null)
                        removeOfferButton.visibility = View.GONE
                        useOfferButton.visibility = View.VISIBLE
                        paymentOptionViewModel.stepIndex = -1
                        paymentOptionViewModel.setAmountEditable(false)
                    }

                    R.id.tvtnc -> {
                            // Alternates the link between the label and the full terms: with
                            // tncState -1 a tap shows the offer's tnc text in the lighter colour
                            // and sets 1, and the next tap restores the tnc label in the darker
                            // colour and sets -1.
                            if (tncState==-1) {
                                tnc.text = filteredOffers[position].tnc
                                tnc.setTextColor(context.getColor(R.color.payu_color_8f9dbd))
                                tncState=1
                            }else
                            {
                                tncState=-1
                                tnc.text = context.getText(R.string.tnc)
                                tnc.setTextColor(context.getColor(R.color.payu_color_053bc1))
                            }


                    }
                }
            }

    }

    /**
     * Follows the filtered list, so a query that matches nothing leaves zero rows.
     */
    override fun getItemCount(): Int {
        return filteredOffers.size
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {

        // Title and description are trimmed; a null field leaves the text empty.
        holder.name.text = filteredOffers[position].title?.trim()
        holder.details.visibility = View.VISIBLE
        holder.details.text = filteredOffers[position].description?.trim()

        // With stepIndex -1, no offer matches and every row gets the use button.
        if (((paymentOptionViewModel.stepIndex == -1) && (position == -1)) || (paymentOptionViewModel.stepIndex != offersList.indexOf(filteredOffers[position]))) {
            holder.useOfferButton.visibility = View.VISIBLE
            holder.removeOfferButton.visibility = View.GONE
        }
        else {
            holder.removeOfferButton.visibility = View.VISIBLE
            holder.useOfferButton.visibility = View.GONE
        }

        // Every visual property is set on each bind, so a recycled holder keeps nothing from the
        // offer it showed before.
        holder.tnc.visibility = View.VISIBLE
        holder.icon.setImageResource(R.drawable.payu_credit_debit_cards)
        holder.name.isSingleLine = false
        var nameParams = holder.name.layoutParams as RelativeLayout.LayoutParams
        // getDimension returns pixels as a float, and toInt drops the fraction.
        nameParams.marginEnd= context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
        holder.name.layoutParams= nameParams

        holder.details.isSingleLine = false
        var detailsParams = holder.details.layoutParams as LinearLayout.LayoutParams
        detailsParams.marginEnd= context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
        holder.details.layoutParams= detailsParams

        holder.rightArrow.visibility = View.GONE
        holder.rightArrow.setImageDrawable(context.getDrawable(R.drawable.payu_arrow_right))

        holder.optionLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.payu_color_ffffff))
    }

    override fun getFilter(): Filter {
        // A new filter bound to this adapter is built on every call.
        return offerFilter(this@OfferOptionsAdapter)
    }

    class offerFilter(private val adapter: OfferOptionsAdapter) : Filter() {
        /**
         * Android runs this off the main thread and runs publishResults on it. A blank query after
         * trimming gives back the whole offersList. Otherwise the match is a case-insensitive
         * substring test against title or description, so " Card " becomes "card" and matches the
         * title "Credit Card Offer". A null title or description never matches.
         */
        override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

            val query = charSequence.toString().trim()
            val filterResults = Filter.FilterResults()

            when {
                query.isEmpty() -> {
                    filterResults.values = adapter.offersList
                }

                else -> {
                    val filteredList: ArrayList<OfferInfo> = ArrayList()
                    val queryString = query.lowercase(Locale.getDefault())

                    for (offer in adapter.offersList) {
                        if (offer.title?.lowercase(Locale.getDefault())?.contains(queryString) == true || offer.description?.lowercase(Locale.getDefault())?.contains(
                                queryString
                            ) == true
                        ) {
                            filteredList.add(offer)
                        }
                    }

                    filterResults.values = filteredList
                }
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, filterResults: Filter.FilterResults) {
            // From here on, the rows, the item count and the click handlers all read this list.
            adapter.filteredOffers = filterResults.values as ArrayList<OfferInfo>

            // An empty result passes true and the query text, so the listener can show a
            // no-results state; any match passes false and null.
            if (adapter.filteredOffers.size == 0) {
                adapter.listener?.onSearchResult(true, constraint.toString())
            } else {
                adapter.listener?.onSearchResult(false, null)
            }

            adapter.notifyDataSetChanged()
        }

    }

    interface OfferFilterListener {
        /**
         * filterEnabled is true only when a search matched no offer.
         */
        fun onSearchResult(filterEnabled: Boolean, query: String?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.other_option_list_item, parent, false)
        return OfferViewHolder(view)
    }
}
