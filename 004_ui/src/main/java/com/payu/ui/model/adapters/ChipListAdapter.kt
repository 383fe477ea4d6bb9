/*
 * Shows a list of strings as chips in a RecyclerView and reports the chosen chip's text to
 * PaymentInputViewModel as the VPA handle. Binding only sets each chip's text. The checked-change
 * listener is attached once per view holder, when the holder is created.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.payu.ui.R
import com.payu.ui.viewmodel.PaymentInputViewModel

class ChipListAdapter(
    private val items: ArrayList<String>,
    private val viewModel: PaymentInputViewModel
) :
    RecyclerView.Adapter<ChipListAdapter.ChipViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChipViewHolder {
        return ChipViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.horizontal_item_layout,
                parent, false
            )

        )
    }

    override fun onBindViewHolder(
        holder: ChipViewHolder,
        position: Int
    ) {
        holder.chip.text = items[position]
    }

    inner class ChipViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once per holder, so rebinding a recycled row only swaps this chip's text.
         */
        var chip: Chip = itemView.findViewById(R.id.chip_list_item)

        /**
         * When no chip is checked, the lookup returns null, and an empty string is passed as the
         * handle.
         */
        private val chipGroup: ChipGroup = itemView.findViewById<ChipGroup>(R.id.chipGroup).apply {
            setOnCheckedChangeListener { group, checkedId ->
                val newVpa = group.findViewById<Chip>(checkedId)
                // The group resolves checkedId within itself, so the handle is the text of
                // whichever chip in this row's group is now checked.
                viewModel.updateVpaHandle(newVpa?.text?.toString() ?: "")
            }
        }
    }
}
