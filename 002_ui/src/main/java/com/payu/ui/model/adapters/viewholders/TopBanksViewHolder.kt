/*
 * Binds the top banks section of a list: a label and a nested three-column grid are shown only
 * when displayTopBanks is true. On every bind the grid gets a new TopBankAdapter built from the
 * item's payment type, bank list, payment state, fragment manager and listeners.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.adapters.TopBankAdapter
import com.payu.ui.model.models.AdapterViewSections

class TopBanksViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val rlTopBankView: TextView? = view.findViewById(R.id.rlTopBankView)
    private val rvTopBanks: RecyclerView? = view.findViewById(R.id.rvTopBanks)

    fun bind(
        item: AdapterViewSections.TopBanks,
        displayTopBanks: Boolean?
    ) {
        // The layout manager is created only once per view, so a recycled holder keeps its
        // existing grid instead of replacing it.
        if (rvTopBanks?.layoutManager == null) rvTopBanks?.layoutManager =
            GridLayoutManager(itemView.context, 3)
        // Only true shows the section; null and false both hide the label and the grid.
        if (displayTopBanks == true) {
            rlTopBankView?.visibility = View.VISIBLE
            rvTopBanks?.visibility = View.VISIBLE
        } else {
            rlTopBankView?.visibility = View.GONE
            rvTopBanks?.visibility = View.GONE
        }
        // A new adapter is built on every bind, so the nested grid always shows this item's banks
        // and uses this item's listeners even after recycling.
        val topBankAdapter =
            TopBankAdapter(
                item.paymentType,
                item.topBankList,
                item.paymentState,
                item.childFragmentManager,
                item.offerApplyListener,
                item.onBankAdapterListener
            )
        rvTopBanks?.adapter = topBankAdapter
        // These run after the displayTopBanks check and keep the visibility it chose.
        rvTopBanks?.visibility = if (displayTopBanks == true) View.VISIBLE else View.GONE
        rlTopBankView?.visibility = if (displayTopBanks == true) View.VISIBLE else View.GONE
    }
}
