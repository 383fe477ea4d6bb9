/*
 * Filters the adapter's payment options by bank name for a search field and pushes the result back
 * into the adapter. performFiltering builds a new list on Filter's worker thread. publishResults
 * swaps that list in, drops the selection, tells the listener whether anything matched and rebinds
 * every row.
 */
package com.payu.ui.model.adapters

import android.annotation.SuppressLint
import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.PaymentOption
import java.util.Locale

class PaymentOptionFilter(private val adapter: PaymentOptionAdapter) : Filter() {
    override fun performFiltering(charSequence: CharSequence): FilterResults {
        val query = charSequence.toString().trim()
        val filterResults = FilterResults()
        // A blank or whitespace-only query returns paymentOptions unfiltered.
        if (query.isEmpty()) filterResults.values = adapter.paymentOptions
        else {
            val filteredList: ArrayList<PaymentOption> =
                ArrayList<PaymentOption>()
            for (option in adapter.paymentOptions) {
                // Matching is a case-insensitive substring test in the default locale, so "hd"
                // matches "HDFC Bank". A null bankName throws.
                if (option.bankName!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                    filteredList.add(option)
                }
            }
            filterResults.values = filteredList
        }
        return filterResults
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
        // The adapter is changed here, on the main thread. Any filter run drops the selection,
        // because indices into the old filtered list no longer apply.
        adapter.selectedPosition = RecyclerView.NO_POSITION
        adapter.filteredOptions = filterResults.values as ArrayList<PaymentOption>
        // An empty result passes the query text to the listener; otherwise it passes null.
        if (adapter.filteredOptions?.size == 0) {
            adapter.listener?.onSearchResult(true, constraint.toString())
        } else {
            adapter.listener?.onSearchResult(false, null)
        }
        adapter.notifyDataSetChanged()
    }

}
