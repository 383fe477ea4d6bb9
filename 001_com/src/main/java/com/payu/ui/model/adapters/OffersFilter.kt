/*
 * Filters the offers of OtherOptionsAdapter by a case-insensitive substring match on title or
 * description, then hands the result back to the adapter. performFiltering builds the list without
 * touching the displayed data. publishResults swaps filteredOffers, tells filterListener whether
 * the result is empty, and refreshes the whole list.
 */
package com.payu.ui.model.adapters

import android.widget.Filter
import android.widget.Filter.FilterResults
import com.payu.base.models.PayUOfferDetails

class OffersFilter(private val adapter: OtherOptionsAdapter) : Filter(){

    override fun performFiltering(charSequence: CharSequence): FilterResults {
        val filterResults = FilterResults()
        var charString = charSequence.toString()
        // A blank or whitespace-only query returns the full offersList object itself, not a copy.
        if (charString.trim().isEmpty()) {
            filterResults.values = adapter.offersList
        } else {
            val filteredOptionsList: MutableList<PayUOfferDetails> = ArrayList()
            for (offer in adapter.offersList) {
                if ((offer.offerTitle!!.toLowerCase()
                        .contains(charString.trim().toLowerCase())
                            || offer.offerDescription!!.toLowerCase()
                        .contains(charString.trim().toLowerCase()))
                ) {
                    filteredOptionsList.add(
                        offer
                    )
                }
            }
            filterResults.values = filteredOptionsList as ArrayList<PayUOfferDetails>
        }
        return filterResults
    }

    override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
        adapter.filteredOffers =
            (filterResults.values as java.util.ArrayList<PayUOfferDetails>?)!!

        // An empty result reports true with the query text; any match reports false with a null
        // query.
        if(adapter.filteredOffers.size == 0){
            adapter.filterListener?.onFilterResult(true, charSequence.toString())
        }else{
            adapter.filterListener?.onFilterResult(false, null)
        }
        adapter.notifyDataSetChanged()
    }

}
