/*
 * Lists EMI tenure options as selectable rows. On a tap, it pushes the chosen tenure's charges,
 * texts, bank and offer state into BaseCheckoutViewModel, then logs an analytics event.
 * onBindViewHolder draws each row's amount and interest text plus a selected or unselected circle
 * based on selectedPosition. The click handler in EmiTenureViewHolder moves that selection and
 * rebinds the old row, so only one circle stays filled. Every list entry is cast to EMIOption, so
 * the list must hold only that type.
 */
package com.payu.ui.model.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.viewmodel.BaseCheckoutViewModel
import java.util.concurrent.TimeUnit

internal class EmiTenureAdapter(
    private val context: Context?,
    private var emiTenureList: ArrayList<PaymentOption>,
    private val viewModel: BaseCheckoutViewModel?
) :
    RecyclerView.Adapter<EmiTenureAdapter.EmiTenureViewHolder>() {

    /**
     * Adapter position of the tapped row, or -1 while nothing is selected. onBindViewHolder
     * compares against it to pick the circle drawable.
     */
    var selectedPosition = -1

    override fun getItemCount(): Int {
        return emiTenureList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position gets its own view type, so RecyclerView only reuses a holder for the same
     * position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmiTenureViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View =
            layoutInflater.inflate(R.layout.layout_emi_tenures_list_item, parent, false)
        return EmiTenureViewHolder(view)
    }

    @SuppressLint("SetTextI18n, ResourceAsColor")
    override fun onBindViewHolder(holder: EmiTenureViewHolder, position: Int) {
        if (selectedPosition == position)
            holder.circleImage.setImageResource(R.drawable.payu_circle_selected)
        else holder.circleImage.setImageResource(R.drawable.payu_circle_unselected)
        with(emiTenureList[position] as EMIOption) {
            // Zero interest uses the no-interest strings. Otherwise the rate goes into the amount
            // text and the total interest into the second line.
            if (interestRate == 0.0) {
                holder.amountText.text = context?.getString(
                    R.string.pay_emi_amount_without_interest,
                    PaymentUtils.formatIndianAmount(emiValue.toString()),
                    months.toString()
                )
                holder.interestText.text =
                    context?.getString(R.string.no_interest_charged)
            } else {
                holder.amountText.text = context?.getString(
                    R.string.pay_emi_amount,
                    PaymentUtils.formatIndianAmount(emiValue.toString()),
                    months.toString(),
                    interestRate.toString()
                )
                holder.interestText.text = context?.getString(
                    R.string.total_interest_charged,
                    PaymentUtils.formatIndianAmount(interestCharged.toString())
                )
            }
        }
    }

    inner class EmiTenureViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val amountText: TextView = itemView.findViewById(R.id.tvPayEmiAmount)
        val interestText: TextView = itemView.findViewById(R.id.tvInterestCharged)
        val circleImage: ImageView = itemView.findViewById(R.id.ivEmiCircle)

        init {
            itemView.setOnClickListener {
                // The row selected before is rebound to drop its circle.
                if (selectedPosition != -1) notifyItemChanged(selectedPosition)
                // adapterPosition is read at click time, so the stored index matches the row's
                // current place in the list.
                selectedPosition = adapterPosition
                circleImage.setImageResource(R.drawable.payu_circle_selected)
                // Without a view model, the tap only changes the circle highlight.
                if (viewModel != null) {
                    val emiOption = emiTenureList[adapterPosition] as EMIOption
                    val selectedEmiText = amountText.text.toString()
                    with(viewModel) {
                        emiTenureSelected = true
                        additionalCharge.value = emiOption.additionalCharge
                        gst.value = emiOption.gst
                        updateSubmitState()
                    }
                    viewModel.emiOption = emiOption
                    // Reuses the amount text already bound in this row rather than building it
                    // again.
                    viewModel.emiText.value = selectedEmiText
                    viewModel.emiSelected.value = true
                    viewModel.emiOptionSelectedAlternate.value = true
                    viewModel.emiTenureSelectedLiveData.value = true
                    viewModel.emiInterestMessage.value =
                        viewModel.application.getString(
                            R.string.applicable_interest_rupees,
                            emiOption.interestCharged.toString()
                        )

                    // The bank code comes from the option's otherParams map. When no bank code is
                    // found, the selected bank and the offer flag keep their previous values.
                    val bankCode = PaymentUtils.getMapValue(
                        "bankCode", emiOption.otherParams as? HashMap<String, Any?>
                    ) as String?

                    if (bankCode != null) {
                        viewModel.selectedEmiBank.value = bankCode
                        viewModel.offerApplied.value =
                            PaymentUtils.isOfferAvailableForBank(bankCode, PaymentType.EMI)
                    }
                    // If neither branch matches, offerText keeps whatever it held before, and that
                    // value is still posted below.
                    if (viewModel.offerApplied.value == true && viewModel.isEmiTenureValid() && viewModel.emiSupported) {
                        viewModel.offerText =
                            viewModel.application.getString(R.string.payu_offer_applied)
                    } else if (viewModel.emiSupported && viewModel.isEmiTenureValid()) {
                        viewModel.offerText =
                            viewModel.application.getString(R.string.payu_offer_not_applied)
                    }
                    viewModel.onOfferAvailableLiveData.value = viewModel.offerText

                    // Report the tenure selection as a CTA event
                    val application = viewModel.application
                    // Throws if the option has no paymentType, because it is needed for the CTA
                    // page label.
                    val paymentType = emiOption.paymentType!!
                    val analyticsData = HashMap<String, Any>()
                    val startTime = CtaTracker.checkoutStartTime
                    // Elapsed time since checkout start, cut down to whole seconds: 12,345 ms
                    // gives "12", and the milliseconds field then becomes 12000, not 12345.
                    val elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(
                        System.currentTimeMillis() - startTime
                    ).toString()
                    analyticsData["Time"] = elapsedSeconds
                    analyticsData["Time milliseconds"] = elapsedSeconds.toInt() * 1000
                    analyticsData["CTA type"] = "View"
                    // The page label is "L4 " followed by the payment type's string form.
                    analyticsData["CTA page"] = "L4 $paymentType"
                    analyticsData["CTA name"] = "EMI Tenure Selection"
                    AnalyticsTracker.logEvent(application, "Tenure EMI", analyticsData)
                }
            }
        }
    }
}
