package com.payu.ui.model.adapters

import android.annotation.SuppressLint
import android.widget.Filter
import com.payu.base.models.PaymentOption
import java.util.Locale

/**
 * Matches bank names as case-insensitive substrings, e.g. query "  bank " is trimmed to "bank" and
 * matches "Some BANK".
 */
class PaymentOptionFilter(private val adapter: PaymentOptionAdapter) : Filter() {
    override fun performFiltering(charSequence: CharSequence): FilterResults {
        val query = charSequence.toString().trim()
        // Any filter run drops the selection, because indices into the old filtered list no longer
        // apply.
        adapter.selectedPosition = -1
        // An empty or blank query restores the full list, the same instance as banksList.
        if (query.isEmpty()) adapter.banksFilteredList = adapter.banksList
        else {
            val filteredList: ArrayList<PaymentOption> =
                ArrayList<PaymentOption>()
            for (option in adapter.banksList) {
                // Every option must have a non-null bankName when the query is not blank.
                if (option.bankName!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                    filteredList.add(option)
                }
            }
            adapter.banksFilteredList = filteredList
        }

        val filterResults = FilterResults()
        filterResults.values = adapter.banksFilteredList
        return filterResults
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun publishResults(constraint: CharSequence?, filterResults: FilterResults) {
        adapter.banksFilteredList = filterResults.values as ArrayList<PaymentOption>
        if (adapter.banksFilteredList?.size == 0) {
            adapter.listener?.onFilterResult(true, constraint.toString())
        } else {
            adapter.listener?.onFilterResult(false, null)
        }
        // A full refresh, since the filtered list can differ from the old one in any way.
        adapter.notifyDataSetChanged()
    }

}
