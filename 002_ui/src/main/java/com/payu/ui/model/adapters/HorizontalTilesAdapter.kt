/*
 * Binds each TilesData entry to a TpvAccountInfoViewHolder inflated from payu_tpv_account_info.
 * The list is fixed at construction, and this adapter has no click handling.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.adapters.viewholders.TpvAccountInfoViewHolder
import com.payu.ui.model.models.TilesData

class HorizontalTilesAdapter(
    private val tilesDataList: ArrayList<TilesData>
) : RecyclerView.Adapter<TpvAccountInfoViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TpvAccountInfoViewHolder = TpvAccountInfoViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.payu_tpv_account_info,parent,false)
    )

    override fun getItemCount(): Int = tilesDataList.size

    override fun onBindViewHolder(tpvAccountInfoViewHolder: TpvAccountInfoViewHolder, position: Int) {
        // How a tile is drawn is left entirely to the holder's bind.
        tpvAccountInfoViewHolder.bind(tilesDataList[position])
    }

}
