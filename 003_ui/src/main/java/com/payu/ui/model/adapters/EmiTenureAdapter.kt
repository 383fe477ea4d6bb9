/*
 * Shows EMI tenure choices as a list of rows, each with an amount line, an interest line and a
 * selection circle, and lets the user pick one row. Every item in emiTenureList is cast to
 * EMIOption at bind and click time. The field selectedPosition is shared by binding and the click
 * handler: binding draws the circle from it, and a click updates it and reports the chosen option
 * and its displayed amount text to EmiViewModel.selectTenure.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.viewmodel.EmiViewModel

/**
 * [EmiTenureAdapter] is an Adapter class for EMI Tenures
 *
 * @param context context used to resolve strings
 * @param emiTenureList List of paymentOptions
 * @param listener Listener instance to communicate selections
 *
 */
internal class EmiTenureAdapter(
    private val context: Context?,
    private var emiTenureList: ArrayList<PaymentOption>,
    private val listener: EmiViewModel?
) :
    RecyclerView.Adapter<EmiTenureAdapter.EmiTenureViewHolder>() {
    /**
     * Starts at NO_POSITION, so no row shows a selected circle until the first click.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    // override getItemId of adapter
    override fun getItemId(position: Int): Long {
        // Item ids are just positions, so an id follows a slot in the list, not a particular
        // tenure.
        return position.toLong()
    }

    // override onCreateViewHolder of adapter
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmiTenureViewHolder {
        return EmiTenureViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_emi_tenures_list_item, parent, false)
        )
    }

    /**
     * Returning the position gives each row its own view type, so a holder is only reused for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    // override onBindViewHolder of adapter
    override fun onBindViewHolder(holder: EmiTenureViewHolder, position: Int) {
        if (selectedPosition == position) {
            holder.circleView.setImageResource(R.drawable.payu_circle_selected)
        } else {
            holder.circleView.setImageResource(R.drawable.payu_circle_unselected)
        }

        // Any item that is not an EMIOption makes this cast throw.
        with(emiTenureList[position] as EMIOption) {
            // Only an interest rate equal to 0.0 takes the no-interest wording; its text gets just
            // the EMI value and the months, each passed through toString.
            if (interestRate.equals(0.0)) {
                holder.amountView.text = context?.getString(
                    R.string.pay_emi_amount_without_interest,
                    emiValue.toString(),
                    months.toString()
                )
                holder.interestView.text = context?.getString(R.string.no_interest_charged)
            } else {
                holder.amountView.text =
                    context?.getString(
                        R.string.pay_emi_amount,
                        emiValue.toString(),
                        months.toString(),
                        interestRate.toString()
                    )
                // The non-zero case shows the total interest charged, while the amount line above
                // also carries the rate.
                holder.interestView.text = context?.getString(
                    R.string.total_interest_charged,
                    interestCharged.toString()
                )
            }
        }
    }
    // override getItemCount of adapter
    override fun getItemCount() = emiTenureList.size

    // Initialisation of ViewHolder class
    inner class EmiTenureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val amountView: TextView = itemView.findViewById(R.id.tvPayEmiAmount)
        val interestView: TextView = itemView.findViewById(R.id.tvInterestCharged)
        val circleView: ImageView = itemView.findViewById(R.id.ivEmiCircle)

        init {
            // onItemClick of selecting an EMI Tenure
            itemView.setOnClickListener {
                // This row's circle is redrawn here; the row selected before is rebound to drop
                // its circle.
                if (selectedPosition != RecyclerView.NO_POSITION) notifyItemChanged(selectedPosition)
                // The new position is stored before the old row is rebound, because that rebind
                // runs on a later layout pass and must see the updated value to draw the old
                // circle unselected.
                selectedPosition = adapterPosition
                circleView.setImageResource(R.drawable.payu_circle_selected)
                // The listener gets the amount text exactly as shown in this row, not a fresh
                // formatting of the option.
                listener?.selectTenure(
                    emiTenureList[adapterPosition] as EMIOption,
                    amountView.text.toString()
                )
            }
        }
    }
}
