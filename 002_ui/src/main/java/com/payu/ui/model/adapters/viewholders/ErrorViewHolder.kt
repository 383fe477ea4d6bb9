/*
 * Shows a single no-results message for a search. bind formats the item's errorText into the
 * payu_no_results_found_related_to string.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.models.AdapterViewSections

internal class ErrorViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    private var tvSearchErrorText: TextView? = null

    init {
        tvSearchErrorText = view.findViewById(R.id.tvSearchErrorText)
    }

    fun bind(item: AdapterViewSections.ErrorSection) {
        val context = itemView.context

        // errorText fills the format argument of the string resource.
        tvSearchErrorText?.text = context.getString(R.string.payu_no_results_found_related_to, item.errorText)
    }

}
