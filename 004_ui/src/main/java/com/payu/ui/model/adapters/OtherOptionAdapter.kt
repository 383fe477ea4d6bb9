/*
 * Shows a list of payment modes as RecyclerView rows and hands a tapped mode to the payment view
 * model. Each bind first resets the row to its enabled look, then picks an icon by payment type,
 * and dims and disables the row when a UPI mode or an L1 option's first detail is down. For L1
 * options the icon is requested from the API layer with an ImageFetchListener, which writes the
 * image back into the same holder later. Taps on a holder are ignored within one second of its
 * last accepted tap.
 */
package com.payu.ui.model.adapters

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.PaymentViewModel

class OtherOptionAdapter(
    private val viewModel: PaymentViewModel,
    private var otherOptionList: ArrayList<PaymentMode>
) : RecyclerView.Adapter<OtherOptionAdapter.OptionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.other_option_list_item,parent,false)
        return OptionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return otherOptionList.size
    }

    /**
     * Every state that the down branches change is reset first, because holders are recycled and a
     * row dimmed for one mode would otherwise keep that look when bound to another.
     */
    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.nameText.text = otherOptionList[position].name
        holder.detailsText.text = otherOptionList[position].l1OptionSubText
        holder.bankDownText.visibility = View.GONE
        holder.detailsText.visibility = View.VISIBLE
        holder.optionLayout.isEnabled = true
        holder.optionIcon.alpha = 1f
        holder.optionIcon.isEnabled = true
        holder.nameText.alpha = 1f
        holder.nameText.isEnabled = true
        holder.arrowIcon.alpha = 1f
        holder.arrowIcon.isEnabled = true

        // The down branches below hide the offer label again even when an offer exists.
        if(otherOptionList[position].isOfferAvailable)
            holder.offerText.visibility = View.VISIBLE
        else
            holder.offerText.visibility = View.GONE

        when(otherOptionList[position].type) {
            PaymentType.CARD -> holder.optionIcon.setImageResource(R.drawable.payu_credit_debit_cards)
            PaymentType.NB -> holder.optionIcon.setImageResource(R.drawable.payu_netbanking)
            PaymentType.UPI -> {
                // A down UPI mode shows its subtext in the bank-down label instead of the details
                // label; the UPI icon is still set afterwards.
                if(otherOptionList[position].isPaymentModeDown) {
                    val paymentOption : PaymentMode = otherOptionList[position]
                    holder.bankDownText.text = paymentOption.l1OptionSubText
                    holder.bankDownText.visibility = View.VISIBLE
                    holder.offerText.visibility = View.GONE
                    holder.detailsText.visibility = View.GONE
                    holder.optionLayout.isEnabled = false
                    holder.optionIcon.alpha = 0.5f
                    holder.optionIcon.isEnabled = false
                    holder.nameText.alpha = 0.5f
                    holder.nameText.isEnabled = false
                    holder.arrowIcon.alpha = 0.5f
                    holder.arrowIcon.isEnabled = false
                }
                holder.optionIcon.setImageResource(R.drawable.payu_upi)
            }
            PaymentType.WALLET -> holder.optionIcon.setImageResource(R.drawable.payu_wallet)
            PaymentType.EMI -> holder.optionIcon.setImageResource(R.drawable.payu_emi)
            PaymentType.L1_OPTION -> {
                // Fallback icon shown while the option's own image is fetched
                val param = when(otherOptionList[position].optionDetail!![0].paymentType) {
                    PaymentType.UPI -> ImageParam(otherOptionList[position].optionDetail!![0], false, R.drawable.payu_upi)
                    PaymentType.WALLET -> ImageParam(otherOptionList[position].optionDetail!![0], false, R.drawable.payu_wallet)
                    PaymentType.EMI -> ImageParam(otherOptionList[position].optionDetail!![0], false, R.drawable.payu_emi)
                    else -> ImageParam(otherOptionList[position].optionDetail!![0], false, R.drawable.payu_netbanking)
                }
                // When getApiLayer returns null no fetch happens, and the icon keeps whatever the
                // holder showed before.
                SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(param, ImageFetchListener(holder))
                // The down state comes from the first option detail, not from the payment mode
                // itself.
                if (otherOptionList[position].optionDetail!![0].isBankDown){
                    holder.bankDownText.visibility = View.VISIBLE
                    holder.offerText.visibility = View.GONE
                    holder.detailsText.visibility = View.GONE
                    holder.optionLayout.isEnabled = false
                    holder.optionIcon.alpha = 0.5f
                    holder.optionIcon.isEnabled = false
                    holder.nameText.alpha = 0.5f
                    holder.nameText.isEnabled = false
                    holder.arrowIcon.alpha = 0.5f
                    holder.arrowIcon.isEnabled = false
                }
            }
            PaymentType.NEFTRTGS ->holder.optionIcon.setImageResource(R.drawable.payu_neft_rtgs)
            else -> {
                holder.optionIcon.setImageResource(R.drawable.payu_credit_debit_cards)
            }
        }
    }

    /**
     * Inner, so the click listener can reach the adapter's viewModel and list.
     */
    inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val optionIcon : ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val arrowIcon : ImageView = itemView.findViewById(R.id.ivRightArrow)
        val nameText : TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val offerText : TextView = itemView.findViewById(R.id.tvOfferText)
        val detailsText : TextView = itemView.findViewById(R.id.tvPaymentOptionDetails)
        val bankDownText : TextView = itemView.findViewById(R.id.tvBankDown)
            val optionLayout : View = itemView.findViewById(R.id.clOtherOptions)
        /**
         * Time of the last accepted tap, from elapsedRealtime, which keeps counting during sleep
         * and is not moved by wall-clock changes.
         */
        var lastClickTime : Long = 0
        init {
            optionLayout.setOnClickListener {
                // Example: with a tap accepted at 5000 ms, a tap at 5600 gives 600, which is below
                // 1000, so it is dropped; a tap at 6000 gives exactly 1000 and passes.
                if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return@setOnClickListener
                }
                lastClickTime = SystemClock.elapsedRealtime()
                // adapterPosition is read at tap time, so the mode comes from the row's current
                // position; rows disabled during bind do not deliver clicks to this listener.
                viewModel.selectPaymentMode(otherOptionList[adapterPosition])
            }
        }
    }
}
