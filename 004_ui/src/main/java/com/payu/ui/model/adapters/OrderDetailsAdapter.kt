/*
 * Shows an order's details as a list of key and value rows, one for each OrderDetails entry in the
 * given list. Item ids and view types both equal the row position.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.OrderDetails
import com.payu.ui.R

class OrderDetailsAdapter(
    private var orderDetailsList: ArrayList<OrderDetails>
) : RecyclerView.Adapter<OrderDetailsAdapter.OrderDetailViewHolder>() {

    override fun getItemCount(): Int {
        return orderDetailsList.size
    }

    /**
     * Ids are positions, so an id names a slot in the list and not a particular entry.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so RecyclerView reuses a holder only for the
        // position it was created for; onCreateViewHolder ignores the type and inflates the same
        // layout for every row.
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailViewHolder {
        return OrderDetailViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_layout_order_detail, parent, false)
        )
    }

    override fun onBindViewHolder(holder: OrderDetailViewHolder, position: Int) {
        holder.keyView.text = orderDetailsList[position].key
        holder.valueView.text = orderDetailsList[position].value
    }

    inner class OrderDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val keyView: TextView = itemView.findViewById(R.id.tvOrderKey)
        val valueView: TextView = itemView.findViewById(R.id.tvOrderValue)
    }
}
