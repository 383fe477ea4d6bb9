/*
 * Renders PaymentMode entries as rows in a RecyclerView and passes a tapped row's entry to
 * PaymentViewModel.onOtherOptionSelected. Binding first resets every row to enabled and full
 * opacity, then picks the icon by payment type. A UPI entry marked down is shown dimmed and
 * disabled, with its sub text in the bank-down label. L1_OPTION rows ask SdkUiInitializer.apiLayer
 * for an icon, which a PaymentOptionImageListener writes later. The bind code and the click
 * handler both read otherOptionList, the click handler at the holder's current adapter position.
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
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.PaymentViewModel

class OtherOptionAdapter(
    val viewModel: PaymentViewModel,
    var otherOptionList: java.util.ArrayList<PaymentMode>
) :
    RecyclerView.Adapter<OtherOptionAdapter.OtherOptionViewHolder>() {

    inner class OtherOptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val name: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val bankDown = itemView.findViewById<TextView>(R.id.tvBankDown)
        val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val details = itemView.findViewById<TextView>(R.id.tvPaymentOptionDetails)
        val otherOptionLayout: RelativeLayout = itemView.findViewById(R.id.rlOtherOption)
        /**
         * Kept per holder and starting at 0, so the first tap passes once the device has been up
         * more than a second.
         */
        var lastClickTime: Long = 0L

        init {
            otherOptionLayout.setOnClickListener {
                // ignore repeated clicks within 1000 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return@setOnClickListener
                }
                // Only accepted taps update the time, so ignored taps do not extend the window:
                // taps at 5000, 5600 and 6100 ms call the view model at 5000 and 6100 only.
                lastClickTime = SystemClock.elapsedRealtime()

                // The entry is looked up at tap time rather than stored at bind time, so the
                // holder keeps no reference to a PaymentMode.
                viewModel.onOtherOptionSelected(otherOptionList[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherOptionViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.other_option_list_item, parent, false)

        return OtherOptionViewHolder(view)
    }

    override fun getItemCount() = otherOptionList.size

    override fun onBindViewHolder(holder: OtherOptionViewHolder, position: Int) {
        holder.name.text = otherOptionList[position].name
        holder.details.text = otherOptionList[position].l1OptionSubText
        if (otherOptionList[position].isOfferAvailable) {
            holder.offerText.visibility = View.VISIBLE
        } else {
            holder.offerText.visibility = View.GONE
        }

        // Holders are recycled, so these resets undo the dimmed, disabled state a holder may keep
        // from an earlier down UPI row.
        holder.bankDown.visibility = View.GONE
        holder.details.visibility = View.VISIBLE
        holder.otherOptionLayout.isEnabled = true
        holder.icon.alpha = 1f
        holder.icon.isEnabled = true
        holder.name.alpha = 1f
        holder.name.isEnabled = true
        holder.rightArrow.alpha = 1f
        holder.rightArrow.isEnabled = true

        when (otherOptionList[position].type) {
            PaymentType.UPI -> {
                // Only UPI rows check isPaymentModeDown; rows of other types stay enabled.
                if (otherOptionList[position].isPaymentModeDown) {
                    holder.bankDown.text =
                        (otherOptionList[position] as PaymentMode).l1OptionSubText
                    holder.bankDown.visibility = View.VISIBLE
                    // Overrides the offer visibility set above, so a down row never shows an
                    // offer.
                    holder.offerText.visibility = View.GONE
                    holder.details.visibility = View.GONE

                    // A disabled layout does not deliver taps to the click listener, so a down UPI
                    // mode cannot be selected.
                    holder.otherOptionLayout.isEnabled = false
                    holder.icon.alpha = 0.5f
                    holder.icon.isEnabled = false
                    holder.name.alpha = 0.5f
                    holder.name.isEnabled = false
                    holder.rightArrow.alpha = 0.5f
                    holder.rightArrow.isEnabled = false
                }

                // Runs for both down and available UPI modes.
                holder.icon.setImageResource(R.drawable.payu_upi)
            }
            PaymentType.NB -> holder.icon.setImageResource(R.drawable.payu_netbanking)
            PaymentType.CARD -> holder.icon.setImageResource(R.drawable.payu_credit_debit_cards)
            PaymentType.WALLET -> holder.icon.setImageResource(R.drawable.payu_wallet)
            PaymentType.EMI -> holder.icon.setImageResource(R.drawable.payu_emi)
            PaymentType.L1_OPTION -> {
                // Uses the first option detail and fails with an exception if optionDetail is null
                // or empty.
                val paymentOption =
                    otherOptionList[position].optionDetail!![0] as PaymentOption
                // Only NB, UPI and WALLET have their own fallback icon; any other type falls back
                // to the netbanking drawable.
                val defaultIconId = when (paymentOption.paymentType) {
                    PaymentType.NB -> R.drawable.payu_netbanking
                    PaymentType.UPI -> R.drawable.payu_upi
                    PaymentType.WALLET -> R.drawable.payu_wallet
                    else -> R.drawable.payu_netbanking
                }

                val imageParam = ImageParam(
                    paymentOption,
                    false,
                    defaultIconId
                )

                // When apiLayer is null no image is requested; otherwise the bitmap arrives later
                // through the listener.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                    imageParam,
                    PaymentOptionImageListener(holder)
                )
            }
            else -> holder.icon.setImageResource(R.drawable.payu_credit_debit_cards)
        }

    }
}
