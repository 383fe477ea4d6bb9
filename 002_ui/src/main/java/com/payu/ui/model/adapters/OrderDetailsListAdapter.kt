/*
 * Shows order details as key and value rows in a RecyclerView, one row per OrderDetails entry,
 * with each row's two text views filled from that entry when it is bound.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.OrderDetails
import com.payu.ui.R

class OrderDetailsListAdapter(var orderDetailsList: ArrayList<OrderDetails>) : RecyclerView.Adapter<OrderDetailsListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_layout_order_detail, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = orderDetailsList.size

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for the same
     * position it was created for, never for another row.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvOrderKey.text = orderDetailsList[position].key
        holder.tvOrderValue.text = orderDetailsList[position].value
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOrderKey: TextView = itemView.findViewById(R.id.tvOrderKey)
        val tvOrderValue: TextView = itemView.findViewById(R.id.tvOrderValue)
    }
}
