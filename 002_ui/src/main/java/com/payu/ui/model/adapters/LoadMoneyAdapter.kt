/*
 * Shows each preset amount string on a button. On click, it parses the string into a Double and
 * passes it to onMoneyAdded.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R

class LoadMoneyAdapter (
    private val items: ArrayList<String>,
    private val onMoneyAdded: ((Double) -> Unit)
) : RecyclerView.Adapter<LoadMoneyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.load_money_items, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.btnRecharge.text = items[position]
    }

    override fun getItemCount() = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var btnRecharge: Button = itemView.findViewById(R.id.btnRecharge)
        init {
            btnRecharge.setOnClickListener {
                // Drop the leading currency symbol before parsing the amount
                val loadMoneyAmount = (items[adapterPosition].substring(1).toDouble())
                onMoneyAdded.invoke(loadMoneyAmount)
            }
        }
    }
}
