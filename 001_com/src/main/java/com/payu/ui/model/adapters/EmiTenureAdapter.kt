/*
 * Shows EMI tenure rows and keeps one of them marked as selected. A tap records the row's
 * position, rebinds the row selected before, and pushes the chosen EMIOption, its shown text,
 * charges and visibility flags into the shared EmiViewModel. Binding reads selectedPosition to
 * pick the filled or empty circle, and it words the amount by whether the interest rate is zero.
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
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.viewmodel.EmiViewModel

/**
 * Each item is cast to EMIOption on bind and on tap, so emiTenureList must hold only EMIOption
 * instances or a ClassCastException is thrown.
 */
class EmiTenureAdapter(private val context: Context?, var emiTenureList: ArrayList<PaymentOption>, private val viewModel: EmiViewModel?) :
    RecyclerView.Adapter<EmiTenureAdapter.EmiTenureViewHolder>() {

    /**
     * Adapter position of the tapped row; it is NO_POSITION until the first tap, so at first no
     * row shows the filled circle.
     */
    var selectedPosition = RecyclerView.NO_POSITION

    inner class EmiTenureViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val amountText = itemView.findViewById<TextView>(R.id.tvPayEmiAmount)
        val interestText = itemView.findViewById<TextView>(R.id.tvInterestCharged)
        val circleImage = itemView.findViewById<ImageView>(R.id.ivEmiCircle)

        init {

            itemView.setOnClickListener {
                // onBindViewHolder draws the selected circle only for the position recorded here;
                // the row selected before is rebound to drop its circle.
                if (selectedPosition != RecyclerView.NO_POSITION) notifyItemChanged(selectedPosition)
                // adapterPosition is read at tap time, so it gives the row's current place in the
                // list rather than the place it was bound at.
                selectedPosition = adapterPosition

                circleImage.setImageResource(R.drawable.payu_circle_selected)

                viewModel?.let {
                    val emiOption = emiTenureList[adapterPosition] as EMIOption
                    // The row's shown text is reused as the amount text for the view model, so
                    // both carry the same formatted wording.
                    val emiTenureText = amountText.text.toString()

                    viewModel.emiSelected = true
                    viewModel.additionalChargeLiveData.value = emiOption.additionalCharge
                    viewModel.selectEmiOption(emiOption, emiTenureText, emiTenureText)

                    // The GST is assigned after the tenure is selected, so the amounts are worked
                    // out on the selected tenure's amount.
                    viewModel.gstCharges.value = Pair(emiOption.gstPercentageValue, emiOption.cardBinInfo?.gstFlatValue)


                    viewModel.currentEmiOption = emiOption

                        viewModel.emiAmountText.value = emiTenureText
                        viewModel.emiTenureSelected.value = true
                        viewModel.tenureLayoutVisible.value = true
                        viewModel.emiSummaryVisible.value = true
                    viewModel.interestText.value = viewModel.appContext.getString(R.string.applicable_interest_rupees, emiOption.interestCharged.toString())

                }

            }

        }


    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmiTenureViewHolder {
        return EmiTenureViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_emi_tenures_list_item, parent, false)
        )
    }

    override fun getItemCount(): Int = emiTenureList.size

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Using the position as the view type gives each row its own type, so RecyclerView reuses a
     * holder only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: EmiTenureViewHolder, position: Int) {

        if(selectedPosition == position){
            holder.circleImage.setImageResource(R.drawable.payu_circle_selected)
        }else{
            holder.circleImage.setImageResource(R.drawable.payu_circle_unselected)
        }

        val emiOption = emiTenureList[position] as EMIOption

        // Only a rate of exactly 0.0 takes the no-interest wording, which shows just the amount
        // and months; a 12.0 rate, for example, adds the rate to the amount line and shows the
        // total interest charged.
        if(emiOption.interestRate.equals(0.0)){
            holder.amountText.text = context?.getString(R.string.pay_emi_amount_without_interest,
                PaymentUtils.formatAmountDigits(emiOption.emiValue.toString()),
                emiOption.months.toString())
            holder.interestText.text = context?.getString(R.string.no_interest_charged)
        }else{
            holder.amountText.text = context?.getString(R.string.pay_emi_amount,
                PaymentUtils.formatAmountDigits(emiOption.emiValue.toString()),
                emiOption.months.toString(),
                emiOption.interestRate.toString())
            holder.interestText.text = context?.getString(R.string.total_interest_charged, PaymentUtils.formatAmountDigits(emiOption.interestCharged.toString()))
        }

    }
}
