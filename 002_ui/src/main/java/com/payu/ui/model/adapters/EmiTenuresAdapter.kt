/*
 * Shows a list of EMI tenure options and tracks one selected row. Each row gives the monthly
 * installment, an interest line and the total to pay. setList replaces the list and rebinds every
 * row. bind fills a row from its EMIOption and reads the order amount from
 * SdkUiInitializer.apiLayer when the option has no total payable. A row click moves the selection
 * and hands the option and the two amount texts shown in that row to onTenureSelectedListener.
 */
package com.payu.ui.model.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import java.util.Locale

/**
 * Items that are not EMIOption cast to null, so bind leaves their text untouched and a click
 * passes null to the listener.
 */
class EmiTenuresAdapter(
    var emiTenureList: ArrayList<PaymentOption>?,
    val onTenureSelectedListener: ((emiOption: EMIOption?, totalAmount: String, totalPayableAmount: String) -> Unit)
) : RecyclerView.Adapter<EmiTenuresAdapter.ViewHolder>() {

    /**
     * Index into emiTenureList of the highlighted row. setList does not reset it, so the same
     * index stays highlighted after the list is replaced.
     */
    var selectedPosition = RecyclerView.NO_POSITION // Default is no selection
    fun setList(emiTenureList: ArrayList<PaymentOption>){
        this.emiTenureList=emiTenureList
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_emi_tenures_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return emiTenureList?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Every position is its own view type, so a recycled holder only comes back for the same
        // position.
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPayEmiAmount: TextView = itemView.findViewById(R.id.tvPayEmiAmount)
        val ivEmiCircle: ImageView = itemView.findViewById(R.id.ivEmiCircle)
        val tvInterestCharged: TextView = itemView.findViewById(R.id.tvInterestCharged)
        val tvTotalAmount: TextView = itemView.findViewById(R.id.tvTotalAmount)
        val tvNoCostEmi: TextView = itemView.findViewById(R.id.tvNoCostEmi)


        init {
            itemView.setOnClickListener {
            // The row selected before is rebound to drop its circle.
            if (selectedPosition != RecyclerView.NO_POSITION) notifyItemChanged(selectedPosition)
            // The new index is stored before the queued rebind of the old row runs. That rebind
            // then sees a mismatch and shows the unselected circle, while the clicked row gets its
            // selected circle directly.
            selectedPosition=adapterPosition
            ivEmiCircle.setImageResource(R.drawable.payu_circle_selected)

                // The listener gets the strings already shown in this row: the installment text as
                // totalAmount and the total text as totalPayableAmount, not raw numbers.
                onTenureSelectedListener.invoke(
                    emiTenureList?.get(adapterPosition) as? EMIOption,
                    tvPayEmiAmount.text.toString(),
                    tvTotalAmount.text.toString()
                )
            }
        }

        fun bind(position: Int) {
            // Each bind sets the circle both ways, since the holder may still show the image from
            // an earlier selection.
            if(selectedPosition==position){
                ivEmiCircle.setImageResource(R.drawable.payu_circle_selected)
            }else{
                ivEmiCircle.setImageResource(R.drawable.payu_circle_unselected)
            }
            val data = emiTenureList?.get(position) as? EMIOption
            data?.let {
                // Two decimals with Locale.US keep a dot separator, so an emiValue of 1234.5 gives
                // "1234.50" before Utils.formatAmount.
                val formattedDecimal: String = String.format(Locale.US, "%.2f", it.emiValue)
//Inflate data in views according to the item position

                val context = this.itemView.context

                // A non-null, non-zero discount total marks a no-cost EMI. The badge is shown and
                // tinted with the configured primary colour or the default resource, and the
                // interest line says no interest is charged.
                if (it.nceDiscount?.total != null && it.nceDiscount?.total!=0.0){
                    tvNoCostEmi.visibility=View.VISIBLE
                    context?.let { ctx ->
                        ViewUtils.updateBackgroundColor(ctx, tvNoCostEmi,SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
                    }
                    tvInterestCharged.text = context?.getString(R.string.payu_no_interest_charged)
                    tvPayEmiAmount.text = context?.getString(
                        R.string.payu_pay_emi_amount_without_interest,
                        Utils.formatAmount(formattedDecimal),
                        it.months.toString()
                    )
                }else{
                    tvNoCostEmi.visibility=View.GONE
                    tvPayEmiAmount.text =
                        context?.getString(
                            R.string.payu_pay_emi_amount,
                            Utils.formatAmount(formattedDecimal),
                            it.months.toString()
                        )
                    tvInterestCharged.text = context?.getString(
                        R.string.payu_total_interest_charged,
                        it.interestRate.toString()
                    )
                }

                // No total payable given: derive it from the order amount plus interest
                if (it.totalPayableAmount.toInt() == 0) {
                    // For example, interestCharged 150.0 and an order amount of "10000" give
                    // "10150.00". A missing amount counts as 0.0, which leaves only the interest.
                    val totalAmount = String.format(
                        Locale.US, "%.2f",
                        it.interestCharged + (SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble() ?: 0.0)
                    )
                    tvTotalAmount.text =
                        context?.getString(R.string.payu_pay_amount, Utils.formatAmount(totalAmount))

                } else {
                    tvTotalAmount.text = context?.getString(
                        R.string.payu_pay_amount, Utils.formatAmount(
                            it.totalPayableAmount.toString()
                        )
                    )
                }

            }
        }
    }
}
