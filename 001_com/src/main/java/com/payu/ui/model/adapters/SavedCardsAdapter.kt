/*
 * Lists saved payment modes and switches rows between paying and deleting according to deleteMode.
 * For CARD rows, binding formats the number by scheme, fills the bank and type labels and requests
 * an icon through SdkUiInitializer.apiLayer. It then applies one of four states: delete, bank
 * down, offer or plain. A row tap logs a tracking event and asks CheckoutViewModel to open the
 * payment sheet. In delete mode the row is disabled, and a debounced arrow tap goes to
 * SavedOptionsListener.onCardDelete.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.CheckoutEventTracker
import com.payu.ui.model.utils.PayuUiHelper
import com.payu.ui.viewmodel.CheckoutViewModel

class SavedCardsAdapter(
        val context: Context?,
        val viewModel: CheckoutViewModel,
        val savedOptionsListener: SavedOptionsListener,
        var savedCardsList: ArrayList<PaymentMode>,
        deleteModeEnabled: Boolean
) : RecyclerView.Adapter<SavedCardsAdapter.SavedCardViewHolder>() {

    /**
     * Binding reads this for the arrow icon and the enabled state, and the arrow's click handler
     * reads it at tap time, so after a change only rebound rows look different.
     */
    var deleteMode: Boolean = deleteModeEnabled

    /**
     * Every holder shares this value, so the one-second window spans all rows: a tap on one card's
     * arrow blocks taps on any other arrow for a second. The starting value of zero lets the first
     * tap through, because elapsedRealtime counts from boot.
     */
    var lastClickTime: Long = 0

    inner class SavedCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val cardIssuerIcon: ImageView = itemView.findViewById(R.id.ivCardIssuerIcon)
        val bankName: TextView = itemView.findViewById(R.id.tvBankName)
        val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val cardNumber: TextView = itemView.findViewById(R.id.tvCardNumber)
        val cardScheme: TextView = itemView.findViewById(R.id.tvCardScheme)
        val otherOption: RelativeLayout = itemView.findViewById(R.id.rlOtherOption)
        val rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val bankDown: TextView = itemView.findViewById(R.id.tvBankDown)

        init {
            rightArrow.setOnClickListener {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return@setOnClickListener
                }
                lastClickTime = SystemClock.elapsedRealtime()

                // Outside delete mode, an arrow tap only updates lastClickTime.
                if (deleteMode) {
                    context?.let {
                        CheckoutEventTracker.trackManageCardsClick(
                            context = it,
                            fromScreen = "Delete Card",
                            isDeleteClick = true
                        )
                    }

                    // Passes the current adapter position and the row's first option detail. That
                    // list must be non-null, and its first entry must be a SavedCardOption, or
                    // this line throws.
                    savedOptionsListener.onCardDelete(
                        adapterPosition,
                        savedCardsList[adapterPosition].optionDetail!![0] as SavedCardOption
                    )
                }
            }
            otherOption.setOnClickListener {
                val paymentMode = savedCardsList[adapterPosition]
                viewModel.onQuickOptionSelected(paymentMode)
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedCardViewHolder {
        return SavedCardViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.payu_saved_card_item, parent, false)
        )
    }

    override fun getItemCount() = savedCardsList.size
    override fun getItemId(position: Int) = position.toLong()
    /**
     * Using the position as the view type gives each row its own type, so a holder is only reused
     * for rows at the same position.
     */
    override fun getItemViewType(position: Int) = position

    override fun onBindViewHolder(holder: SavedCardViewHolder, position: Int) {
        val paymentOption: PaymentOption? =
                savedCardsList[position].optionDetail?.get(0)

        // The arrow icon and the row's click area are reset before branching, because delete mode
        // swaps the icon and disables the row.
        holder.rightArrow.setImageResource(R.drawable.payu_arrow_right)
        holder.otherOption.isEnabled = true
        // The listener keeps the position from bind time. A tap logs a Saved Card event when a
        // context exists, then opens the payment sheet for that entry's type and first option
        // detail.
        holder.otherOption.setOnClickListener {
            context?.let { it1 ->
                CheckoutEventTracker.trackManageCardsClick(
                    context = it1,
                    fromScreen = "Saved Card",
                    isDeleteClick = false
                )
            }
            viewModel.showPaymentSheet(
                    type = savedCardsList[position].type,
                    paymentOption = savedCardsList[position].optionDetail?.get(0)
            )
        }

        when (savedCardsList[position].type) {

            PaymentType.CARD -> {

                // A CARD row's first option detail must be a CardOption, or this cast throws.
                val cardDetail = paymentOption as CardOption


                var cardNumber: String? = cardDetail.cardNumber
                // Amex numbers are grouped 4-6-rest, all others in blocks of four
                when (cardDetail.cardBinInfo?.cardScheme) {
                    // With no scheme known, the number is shown exactly as stored.
                    null -> {
                    }
                    // This needs at least ten characters, or substring throws; for example,
                    // 123456789012345 becomes 1234 567890 12345.
                    CardScheme.AMEX -> {
                        cardNumber = "${cardNumber?.substring(0, 4)} ${cardNumber?.substring(4, 10)} ${cardNumber?.substring(10)}"
                    }
                    else -> {
                        // Each match is four characters that are not at the end of the string, so
                        // no trailing space is added. For example, 1234567812345678 becomes 1234
                        // 5678 1234 5678, and a 15-character number ends with a group of three.
                        cardNumber = cardNumber?.replace("....(?!$)".toRegex()) { "${it.value} " }
                    }
                }
                holder.cardNumber.text = cardNumber

                // If the bank name is empty after trimming, the label is hidden rather than
                // showing blank text.
                if (cardDetail.bankName.trim().isNotEmpty()) holder.bankName.text =
                        cardDetail.bankName
                else {
                    holder.bankName.visibility = View.GONE
                }
                holder.cardScheme.text = cardDetail.cardBinInfo?.cardType?.typeName
                holder.cardScheme.visibility = View.VISIBLE


                val imageParam = ImageParam(
                        optionDetail = cardDetail,
                        hasConsent = true,
                        placeHolderDrawable = R.drawable.payu_cards_placeholder
                )
                // The bitmap arrives through SavedCardImageListener; when apiLayer is null, no
                // request is made.
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(
                        imageParam = imageParam,
                        imageListener = SavedCardImageListener(holder = holder)
                )


                // Delete mode takes precedence over bank-down and offer state: the row stops
                // taking taps and only the arrow, now a delete icon, responds.
                if (deleteMode) {
                    holder.bankDown.visibility = View.GONE
                    holder.offerText.visibility = View.GONE
                    holder.otherOption.isEnabled = false
                    holder.rightArrow.setImageResource(R.drawable.payu_delete)
                    holder.rightArrow.alpha = 1F
                    holder.rightArrow.isEnabled = true
                } else if (savedCardsList[position].isBankDown) {
                    holder.bankDown.visibility = View.GONE
                    // Redraws the already formatted card number with the ic_frame drawable through
                    // PayuUiHelper, and needs a non-null context or it throws. The other views are
                    // then dimmed through PayuUiHelper.disableView.
                    PayuUiHelper.setTextWithIcon(
                            context = context!!,
                            text = holder.cardNumber.text.toString(),
                            drawableResource = R.drawable.ic_frame,
                            textView = holder.cardNumber
                    )
                    holder.offerText.visibility = View.GONE
                    holder.otherOption.isEnabled = false
                    PayuUiHelper.disableView(holder.cardIssuerIcon)
                    PayuUiHelper.disableView(holder.bankName)
                    PayuUiHelper.disableView(holder.cardScheme)
                    PayuUiHelper.disableView(holder.rightArrow)
                } else if (savedCardsList[position].isOfferAvailable) {
                    holder.bankDown.visibility = View.GONE
                    holder.offerText.visibility = View.VISIBLE
                    // The offer and plain branches both restore full alpha and enabled state, so a
                    // holder last bound in a disabled or delete state looks normal again.
                    holder.otherOption.isEnabled = true
                    holder.cardIssuerIcon.alpha = 1F
                    holder.cardIssuerIcon.isEnabled = true
                    holder.bankName.alpha = 1F
                    holder.bankName.isEnabled = true
                    holder.cardScheme.alpha = 1F
                    holder.cardScheme.isEnabled = true
                    holder.rightArrow.alpha = 1F
                    holder.rightArrow.isEnabled = true
                } else {
                    holder.bankDown.visibility = View.GONE
                    holder.offerText.visibility = View.GONE
                    holder.otherOption.isEnabled = true
                    holder.cardIssuerIcon.alpha = 1F
                    holder.cardIssuerIcon.isEnabled = true
                    holder.bankName.alpha = 1F
                    holder.bankName.isEnabled = true
                    holder.cardScheme.alpha = 1F
                    holder.cardScheme.isEnabled = true
                    holder.rightArrow.alpha = 1F
                    holder.rightArrow.isEnabled = true
                }
            }
            else -> {
                // Non-card rows only hide the scheme label and make no icon request.
                holder.cardScheme.visibility = View.GONE
            }

        }
    }

    /**
     * Receives delete taps from the arrow handler, which calls it only while deleteMode is set.
     */
    interface SavedOptionsListener {
        fun onCardDelete(position: Int, savedCardOption: SavedCardOption)
    }
}
