/*
 * Binds one summary row by making its title container visible and writing the item's title into
 * the text view. Both views are nullable lookups, so a layout lacking either one skips that step.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.models.AdapterViewSections

class SummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val tvSISummary: TextView? = view.findViewById(R.id.tv_si_summary_title)
    private val tv_si_summary_title_layout: ConstraintLayout? = view.findViewById(R.id.tv_si_summary_title_layout)

    fun bind(item: AdapterViewSections.Summary) {
        tv_si_summary_title_layout?.visibility = View.VISIBLE
        tvSISummary?.text = item.title
    }
}
