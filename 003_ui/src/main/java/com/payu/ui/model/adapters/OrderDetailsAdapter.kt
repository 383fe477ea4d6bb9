package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.OrderDetails
import com.payu.ui.R

class OrderDetailsAdapter(private var orderDetailsList: ArrayList<OrderDetails>) :
    RecyclerView.Adapter<OrderDetailsAdapter.OrderDetailViewHolder>() {

    /**
     * The item id is the position itself, so ids follow row order, not row content.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    // Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderDetailViewHolder {
        return OrderDetailViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(R.layout.item_layout_order_detail, parent, false)
        )
    }

    /**
     * Each position is its own view type, so holders are never shared between rows.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    // Returns the size of the dataset
    override fun getItemCount() = orderDetailsList.size

    // Called by RecyclerView to display the data at the specified position.
    override fun onBindViewHolder(holder: OrderDetailViewHolder, position: Int) {
        // Key and value are shown unformatted, and a null value leaves the TextView empty.
        holder.keyView.text = orderDetailsList[position].key
        holder.valueView.text = orderDetailsList[position].value
    }

    // Initialisation of ViewHolder class
    class OrderDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val keyView: TextView = itemView.findViewById(R.id.tvOrderKey)
        val valueView: TextView = itemView.findViewById(R.id.tvOrderValue)
    }
}
