/*
 * Shows a list of OrderDetails entries as rows, each with one key text and one value text.
 * RecyclerView inflates a row layout in onCreateViewHolder, and onBindViewHolder fills both texts
 * from the entry at that position.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.payu.base.models.OrderDetails
import com.payu.ui.R

/**
 * Adapter for displaying order details (key-value pairs)
 */
class OrderDetailsAdapter(
    var orderDetailsList: java.util.ArrayList<OrderDetails>
) : RecyclerView.Adapter<OrderDetailsAdapter.OrderDetailViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_layout_order_detail, parent, false)
        return OrderDetailViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: OrderDetailViewHolder, position: Int) {
        // Bind key-value data to views
        holder.keyTextView.text = orderDetailsList[position].key
        holder.valueTextView.text = orderDetailsList[position].value
    }

    override fun getItemCount(): Int = orderDetailsList.size
    /**
     * The id is just the position, so an entry's id changes whenever entries before it are added
     * or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Because each position gets its own view type, RecyclerView reuses a holder only for the same
     * position. A list of 5 entries can therefore keep up to 5 separate row types.
     */
    override fun getItemViewType(position: Int): Int {
        return position // Unique view type per position
    }

    inner class OrderDetailViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        // View references for key-value display
        val keyTextView: TextView = itemView.findViewById(R.id.tvOrderKey)
        val valueTextView: TextView = itemView.findViewById(R.id.tvOrderValue)
    }
}
