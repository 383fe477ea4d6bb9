/*
 * Shows saved quick payment options as tappable rows and passes taps to the payment view model.
 * Binding sets the name, offer and bank-down states and starts an icon fetch through
 * PaymentImageListener. Card rows and Sodexo rows also fill their type and detail text. Sodexo
 * rows additionally show fetch progress, a retry prompt, or the balance with a low-balance
 * warning. Click handlers look up the row's PaymentMode again by adapter position, so
 * quickOptionList must still match what was bound. The retry prompt is recognised only by its
 * displayed text, which ties binding and retryFetchDetails to the same string resource.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.CardOption
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.PaymentViewModel

/**
 * Binding and both click handlers read quickOptionList by position, so changing it without
 * notifying the adapter makes taps resolve to a different entry.
 */
class QuickOptionAdapter(val context: Context?, val viewModel: PaymentViewModel, var quickOptionList: ArrayList<PaymentMode>): RecyclerView.Adapter<QuickOptionAdapter.QuickOptionViewHolder>() {
    inner class QuickOptionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivPaymentOptionIcon)
        val nameText: TextView = itemView.findViewById(R.id.tvPaymentOptionName)
        val typeText: TextView = itemView.findViewById(R.id.tvPaymentOptionType)
        val detailText: TextView = itemView.findViewById(R.id.tvPaymentOptionDetail)
        val container: RelativeLayout = itemView.findViewById(R.id.rlQuickOptions)
        val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val lowBalanceText: TextView = itemView.findViewById(R.id.tvLowBalance)
        val bankDownText: TextView = itemView.findViewById(R.id.tvBankDown)

        init {
            // A Sodexo row is passed on only when its status is 1 and the payment amount fits the
            // balance. For example, amount 500 with balance 600 goes through, but with balance 450
            // the tap does nothing. The retry check then runs whichever branch was taken.
            container.setOnClickListener {
                // A row that is no longer bound takes no tap.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                if(quickOptionList[adapterPosition].type == PaymentType.SODEXO) {
                    val option = quickOptionList[adapterPosition].optionDetail?.get(0) as SodexoCardOption
                    if(option.fetchedStatus == 1) {
                        // Both !! operators throw if the api layer, its params or amount, or the
                        // card balance is missing, and both values must parse as doubles.
                        if (SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()!! <= option.balance!!.toDouble())
                            viewModel.handleQuickOption(quickOptionList[adapterPosition])
                    }
                } else {
                    viewModel.handleQuickOption(quickOptionList[adapterPosition])
                }
                retryFetchDetails(typeText, detailText, adapterPosition)
            }
            // A tap on the detail text reaches the view model only through retryFetchDetails, that
            // is, only while the retry prompt is shown.
            detailText.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                retryFetchDetails(typeText, detailText, adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): QuickOptionViewHolder {

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.quick_option_list_item, parent, false)

        return QuickOptionViewHolder(itemView)
    }

    /**
     * The low-balance label and the type text visibility are reset first because holders are
     * recycled and retryFetchDetails may have hidden the type text.
     */
    override fun onBindViewHolder(holder: QuickOptionViewHolder, position: Int) {
        holder.nameText.text = quickOptionList[position].name
        holder.lowBalanceText.visibility = View.GONE
        holder.typeText.visibility = View.VISIBLE

        if(quickOptionList[position].isOfferAvailable) {
            holder.offerText.visibility = View.VISIBLE
        } else {
            holder.offerText.visibility = View.GONE
        }

        // Requires a non-empty optionDetail: a null list makes the !! below throw, and an empty
        // list makes get(0) throw.
        val option = quickOptionList[position].optionDetail?.get(0)
        val iconOptions = ImageParam(option!!, true, R.drawable.payu_cards_placeholder)
        // Constructing PaymentImageListener tags the icon with the new listener, so an image still
        // arriving for this holder's previous binding is dropped.
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(iconOptions, PaymentImageListener(holder))

        when(quickOptionList[position].type) {
            PaymentType.CARD -> {
                val cardOption = option as CardOption
                holder.typeText.text = cardOption.cardBinInfo?.cardType?.getTypeName()

                // A bank-down card is dimmed and disabled; otherwise both branches fully re-enable
                // the row and differ only in whether the offer label shows.
                if(quickOptionList[position].isBankDown) {
                    disableOption(holder)
                } else {
                    if(quickOptionList[position].isOfferAvailable) {
                        holder.bankDownText.visibility = View.GONE
                        holder.offerText.visibility = View.VISIBLE
                        holder.container.isEnabled = true
                        holder.icon.alpha = 1f
                        holder.icon.isEnabled = true

                        holder.nameText.alpha = 1f
                        holder.nameText.isEnabled = true

                        holder.typeText.alpha = 1f
                        holder.typeText.isEnabled = true

                        holder.detailText.alpha = 1f
                        holder.detailText.isEnabled = true
                    } else {
                        holder.bankDownText.visibility = View.GONE
                        holder.offerText.visibility = View.GONE
                        holder.container.isEnabled = true
                        holder.icon.alpha = 1f
                        holder.icon.isEnabled = true

                        holder.nameText.alpha = 1f
                        holder.nameText.isEnabled = true

                        holder.typeText.alpha = 1f
                        holder.typeText.isEnabled = true

                        holder.detailText.alpha = 1f
                        holder.detailText.isEnabled = true
                    }
                }
                // Shows only the last 7 characters of the card number, or all of it when shorter;
                // a null number leaves the text empty.
                holder.detailText.text = cardOption.cardNumber?.takeLast(7)
            }

            PaymentType.SODEXO -> {
                val sodexoOption = option as SodexoCardOption
                holder.nameText.text = quickOptionList[position].name
                if(quickOptionList[position].isBankDown) {
                    disableOption(holder)
                } else {
                    holder.bankDownText.visibility = View.GONE
                    holder.container.isEnabled = true
                    holder.icon.alpha = 1f
                    holder.icon.isEnabled = true

                    holder.nameText.alpha = 1f
                    holder.nameText.isEnabled = true

                    holder.typeText.alpha = 1f
                    holder.typeText.isEnabled = true

                    holder.detailText.alpha = 1f
                    holder.detailText.isEnabled = true
                    // Status -1 shows the fetching message, 0 shows the red retry prompt, and any
                    // other value shows the last 8 card characters and the balance.
                    when(sodexoOption.fetchedStatus) {
                       -1 -> holder.detailText.text = context?.getString(R.string.payu_fetching_details)
                       0-> {
                           holder.typeText.setTextColor(ContextCompat.getColor(context!!,
                               R.color.payu_color_de350b
                           ))
                           holder.detailText.setTextColor(ContextCompat.getColor(context,
                               R.color.payu_color_de350b
                           ))
                           holder.typeText.text = context?.getString(R.string.payu_unable_to_fetch)
                           // retryFetchDetails compares against this exact string to decide that a
                           // tap is a retry.
                           holder.detailText.text = context?.getString(R.string.payu_tap_to_try_again)
                       }
                        else -> {
                            if(!sodexoOption.cardNumber.isNullOrBlank()) {
                                holder.typeText.text = sodexoOption.cardNumber?.takeLast(8)
                                holder.detailText.text = context?.getString(R.string.payu_balance) + sodexoOption.balance
                                // An amount above the balance, such as 500 against 450, dims the
                                // row but leaves the container enabled; the click handler repeats
                                // this comparison and ignores the tap.
                                if(SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()!! > sodexoOption.balance!!.toDouble()) {
                                    holder.lowBalanceText.visibility = View.VISIBLE
                                    holder.icon.alpha = 0.5f
                                    holder.icon.isEnabled = false

                                    holder.nameText.alpha = 0.5f
                                    holder.nameText.isEnabled = false

                                    holder.typeText.alpha = 0.5f
                                    holder.typeText.isEnabled = false

                                    holder.detailText.alpha = 0.5f
                                    holder.detailText.isEnabled = false
                                }
                            }
                        }
                    }
                }
                // A second request with the flag false goes to SecondaryImageListener, which
                // writes to the same icon.
                val iconOptions = ImageParam(option, false, R.drawable.payu_cards_placeholder)
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(iconOptions, SecondaryImageListener(holder))

            }
            else -> { }
        }
    }

    /**
     * Sets the row to half opacity and disables the container, so its click listener stops firing;
     * the bank-down label replaces the offer label.
     */
    fun disableOption(holder: QuickOptionViewHolder) {
        holder.bankDownText.visibility = View.VISIBLE
        holder.offerText.visibility = View.GONE
        holder.container.isEnabled = false
        holder.icon.alpha = 0.5f
        holder.icon.isEnabled = false

        holder.nameText.alpha = 0.5f
        holder.nameText.isEnabled = false

        holder.typeText.alpha = 0.5f
        holder.typeText.isEnabled = false

        holder.detailText.alpha = 0.5f
        holder.detailText.isEnabled = false
    }

    override fun getItemCount(): Int {
        return quickOptionList.size
    }

    // Requests the details again when the row shows the retry prompt.
    fun retryFetchDetails(typeText: TextView, detailText: TextView, position: Int) {
        // When the text matches, the option is re-requested, the colour goes back to grey, the
        // type text is hidden and the fetching message stays until the row is bound again.
        if(detailText.text == context?.getString(R.string.payu_tap_to_try_again)){
            viewModel.handleQuickOption(quickOptionList[position])
            detailText.setTextColor(ContextCompat.getColor(context!!, R.color.payu_color_7b7b7b))
            typeText.visibility = View.INVISIBLE
            detailText.text = context?.getString(R.string.payu_fetching_details)
        }
    }
}
