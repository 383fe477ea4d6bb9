/*
 * Shows each string as a chip inside its own ChipGroup and reports the chip text to handleEntered
 * when that chip is checked.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.payu.ui.R

class HorizontalAdapter(
    private val items: ArrayList<String>,
    private val handleEntered: (String) -> Unit
) : RecyclerView.Adapter<HorizontalAdapter.HorizontalViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HorizontalViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.horizontal_item_layout, parent, false)
        return HorizontalViewHolder(view)
    }

    override fun onBindViewHolder(holder: HorizontalViewHolder, position: Int) {
        // Only the text is set here. The group listener added in init reads the chip text when the
        // chip is checked, so it follows any rebinding.
        holder.chipItemPayHandles.text = items[position]
    }

    override fun getItemCount() = items.size

    inner class HorizontalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var chipItemPayHandles: Chip = itemView.findViewById(R.id.chip_list_item)
        /**
         * The group is looked up per row, so checking a chip in one row does not uncheck chips in
         * other rows.
         */
        val chipGroupPayHandlesCollection: ChipGroup = itemView.findViewById(R.id.chipGroup)
        init {
            // Each row has its own ChipGroup. On uncheck the id is View.NO_ID, so findViewById
            // returns null and no handle is reported.
            chipGroupPayHandlesCollection.setOnCheckedChangeListener { chipGroup, i ->
                val chip: Chip? = chipGroup.findViewById(i)
                if (chip != null) handleEntered.invoke(chip.text.toString())
            }
        }
    }
}
