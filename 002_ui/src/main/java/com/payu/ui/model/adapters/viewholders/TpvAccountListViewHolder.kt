/*
 * Binds a list row that can show a horizontal strip of account tiles and a summary text, each
 * turned on by its own flag passed to bind. The views are looked up once when the holder is
 * created and reused for every bind.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.adapters.HorizontalTilesAdapter
import com.payu.ui.model.models.AdapterViewSections

class TpvAccountListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private var rvTpvOptions: RecyclerView? = null
    private lateinit var tvTpvInfo: TextView
    private lateinit var emptyTpvBTView: View

    init {
        rvTpvOptions = view.findViewById(R.id.rvrecommendedoptions)
        tvTpvInfo = view.findViewById(R.id.tvTpvInfo)
        emptyTpvBTView = view.findViewById(R.id.emptyTpvBTView)
    }

    /**
     * With both flags left at their default of false, bind changes no view at all.
     */
    fun bind(item: AdapterViewSections.TpvAccountView, showAccountInfo: Boolean = false, showTpvInfo: Boolean = false) {
        if (showAccountInfo) {


            // The horizontal layout manager is attached only once, so rebinding the same holder
            // keeps its manager, while a fresh tiles adapter is still set on every bind.
            if (rvTpvOptions?.layoutManager == null) {
                val horizontalLayoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                rvTpvOptions?.layoutManager = horizontalLayoutManager
            }
            val horizontalTilesAdapter = HorizontalTilesAdapter(item.tilesDataList)
            rvTpvOptions?.adapter = horizontalTilesAdapter
            rvTpvOptions?.visibility = View.VISIBLE
            emptyTpvBTView.visibility = View.VISIBLE
        }
        if (showTpvInfo) {
            tvTpvInfo.visibility = View.VISIBLE
            tvTpvInfo.text = itemView.context.getString(R.string.payu_tpv_info_summary)
        }
    }
}
