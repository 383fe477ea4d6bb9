/*
 * Displays a list of saved payment cards and Sodexo meal cards in a RecyclerView, one row per
 * PaymentMode, and sends row taps back to a SavedOptionsListener. Each row is bound from the first
 * entry of its optionDetail list. bind fills in the icon and texts, then puts the row into one
 * display state: delete, bank-down, offer, low-balance or normal. Clicks on the row open a bottom
 * sheet or start a Sodexo balance fetch, and clicks on the arrow request deletion. The
 * showDeleteIcon and mLastClickTime fields are shared by every row, and the adapter-wide
 * isBankDown flag is only ever set to true here.
 */
package com.payu.ui.model.adapters

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsUtils.logCardsL2ClickEvents
import com.payu.ui.model.utils.ImageViewUtils.setImage
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.Utils.getFormattedString
import com.payu.ui.model.utils.Utils.isOfferAvailableForCards
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.utils.ViewUtils.disableView
import com.payu.ui.model.utils.ViewUtils.enableView

/**
 * savedCardsList is read by position both when binding and again when a click fires. Replacing or
 * reordering it without rebinding leaves click handlers reading whatever entry now sits at the old
 * position.
 */
class SavedCardsListAdapter(
    val savedOptionsListener: SavedOptionsListener,
    var savedCardsList: ArrayList<PaymentMode>,
    var isBankDown: Boolean = false
) : RecyclerView.Adapter<SavedCardsListAdapter.ViewHolder>() {

    /**
     * There is one timestamp for the whole adapter, not one per row. A tap on any row's arrow
     * within 1000 ms of the previous accepted tap, on any row, is ignored.
     */
    private var mLastClickTime: Long = 0
    /**
     * When true, every CARD row binds into the delete state. The change only shows on rows that
     * are bound again after it is set.
     */
    var showDeleteIcon: Boolean = false

    interface SavedOptionsListener {
        fun onDeleteClicked(deleteIndex: Int, savedCardOption: SavedCardOption)
        fun validateOffer(paymentOption: PaymentOption)
        fun quickOptionSelected(paymentMode: PaymentMode)
        fun showBottomSheet(type: PaymentType?, paymentOption: PaymentOption?)
        fun fetchSodexoBalance()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCardIssuerIcon: ImageView = itemView.findViewById(R.id.ivCardIssuerIcon)
        val tvBankName: TextView = itemView.findViewById(R.id.tvBankName)
        val tvOfferText: TextView = itemView.findViewById(R.id.tvOfferText)
        val tvCardNumber: TextView = itemView.findViewById(R.id.tvCardNumber)
        val tvCardScheme: TextView = itemView.findViewById(R.id.tvCardScheme)
        val rlOtherOption: ConstraintLayout = itemView.findViewById(R.id.clOtherOption)
        val ivRightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val tvBankDown: TextView = itemView.findViewById(R.id.tvBankDown)
        val tvLowBalance: TextView = itemView.findViewById(R.id.tvLowBalance)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        /**
         * Read once when the holder is created. It is null if apiLayer, payUPaymentParams or
         * amount is missing, and the Sodexo low-balance check below needs it to be non-null.
         */
        val amount = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()

        init {

            ivRightArrow.setOnClickListener {
                // Example: an accepted tap at 5000 ms elapsed means a tap at 5800 ms returns
                // early, and a tap at 6000 ms passes.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                // The arrow only acts in delete mode. In that mode the first option detail must be
                // a SavedCardOption, or the cast throws.
                if (showDeleteIcon) {
                    savedOptionsListener.onDeleteClicked(
                        adapterPosition,
                        savedCardsList[adapterPosition].optionDetail!![0] as SavedCardOption
                    )
                }
            }

            rlOtherOption.setOnClickListener {
                savedOptionsListener.quickOptionSelected(savedCardsList[adapterPosition])
            }
        }

        /**
         * Both first() and the option!! further down require optionDetail to be non-null and
         * non-empty. An empty list makes first() throw.
         */
        fun bind(position: Int) {
            val option = savedCardsList[position].optionDetail?.first()

            ivRightArrow.setImageResource(R.drawable.payu_arrow_right)
            rlOtherOption.isEnabled = true

            // A new listener is set on every bind and captures this bind's position rather than
            // adapterPosition.
            rlOtherOption.setOnClickListener {
                val cards = savedCardsList[position].optionDetail
                val cardDetail = cards?.get(0)
                // Offer validation runs for every type except CARD, for example SODEXO.
                if (cardDetail != null && option?.paymentType != PaymentType.CARD) {
                    savedOptionsListener.validateOffer(cardDetail)
                }
                if (savedCardsList[position].type == PaymentType.SODEXO){
                    it.context?.let { context -> logCardsL2ClickEvents(context,"Saved Sodexo Card",isOfferApplied = savedCardsList[position].isOfferValid) }
                    val sodexoCardOption = savedCardsList[position].optionDetail?.get(0) as SodexoCardOption
                    // Only a fetchedStatus of exactly 1 opens the sheet. Any other value,
                    // including values such as 2 that bind displays as fetched, shows the spinner
                    // and asks the listener to fetch the balance again.
                    if(sodexoCardOption.fetchedStatus==1){
                        savedOptionsListener.showBottomSheet(savedCardsList[position].type, savedCardsList[position].optionDetail?.get(0))
                    }
                    else{
                        progressBar.visibility = View.VISIBLE
                        tvCardNumber.text = it.context?.getString(R.string.payu_fetching_card_number_and_balance)
                        savedOptionsListener.fetchSodexoBalance()
                    }
                } else {
                    it.context?.let { context -> logCardsL2ClickEvents(context,"Saved Card",isOfferApplied = savedCardsList[position].isOfferValid) }
                    savedOptionsListener.showBottomSheet(savedCardsList[position].type, savedCardsList[position].optionDetail?.get(0))
                }
            }
            // Holders are recycled, so a spinner left visible by an earlier click or bind is
            // hidden before the new state is applied.
            progressBar.visibility= View.GONE
            // The placeholder drawable is passed with the option. The issuer icon is set whenever
            // the listener's onImageGenerated is called.
            val imageIDParam = ImageParam(option!!, true, R.drawable.payu_cards_placeholder)
            SdkUiInitializer.apiLayer?.getImageForPaymentOption(imageIDParam, object : OnFetchImageListener {
                override fun onImageGenerated(imageUrlDetails: ImageDetails) {
                    setImage(
                        ivCardIssuerIcon,
                        imageUrlDetails
                    )
                }
            })
            when (savedCardsList[position].type) {
                PaymentType.CARD -> {
                    val cardOption = option as CardOption
                    val cardNumber = cardOption.cardNumber
                    val cardScheme = cardOption.cardBinInfo?.cardScheme
                    tvCardNumber.text = getFormattedString(cardNumber, cardScheme)
                    tvLowBalance.visibility = View.GONE
                    // The row hides the bank name when it is empty, or when it is the text "null"
                    // in any letter case with surrounding spaces, such as " NULL ".
                    if (cardOption.bankName.isNullOrEmpty() || cardOption.bankName.trim().equals("null", true)) {
                        tvBankName.visibility = View.GONE
                    } else {
                        tvBankName.text = cardOption.bankName
                    }
                    tvCardScheme.text = cardOption.cardBinInfo?.cardType?.typeName
                    tvCardScheme.visibility = View.VISIBLE

                    // The branches are checked in order, so delete mode wins over bank-down, which
                    // wins over offer, which wins over the normal view.
                    when {
                        showDeleteIcon -> {
                            showDeleteCardView()
                        }
                        savedCardsList[position].isBankDown -> {
                            showBankDownView(this, position)
                        }
                        // If the card scheme or its name is null, the let yields null. That is not
                        // true, so the row falls through to the normal view.
                        Utils.isOfferSelected() && cardOption.cardBinInfo?.cardScheme?.name?.let {
                            isOfferAvailableForCards(
                                cardOption.cardBinInfo?.issuingBank, it,
                                cardOption.cardBinInfo?.cardType
                            )
                        } == true -> {
                            showOfferView(position)
                        }
                        else -> {
                            showNormalView()
                        }
                    }
                }
                PaymentType.SODEXO -> {
                    tvOfferText.visibility = View.GONE
                    val sodexoOption = option as SodexoCardOption
                    // The length is counted after trimming, so a name made only of spaces is
                    // hidden.
                    if (sodexoOption.bankName.trim().count() > 0)
                        tvBankName.text = sodexoOption.bankName
                    else
                        tvBankName.visibility = View.GONE
                    // The card number is written first because showBankDownView builds its span
                    // from the current text of tvCardNumber.
                    if (savedCardsList[position].isBankDown) {
                        tvCardNumber.text = sodexoOption.cardNumber
                        showBankDownView(this, position)
                    } else {
                        // -1: not fetched yet, 0: fetch failed, anything else: fetched
                        when (sodexoOption.fetchedStatus) {
                            -1 -> {
                                tvBankName.visibility = View.GONE
                                tvCardNumber.text =
                                    itemView.context?.getString(R.string.payu_fetching_card_number_and_balance)
                                progressBar.visibility = View.VISIBLE
                            }
                            0 -> {
                                tvBankName.visibility = View.GONE
                                tvCardNumber.text =
                                    itemView.context?.getString(R.string.payu_couldnt_fetch_details)
                            }
                            else -> {
                                // This is the fetched state. The bank name line also carries the
                                // tail of the card number. Example: "XXXXXXXX12345678".takeLast(8)
                                // gives "12345678".
                                tvBankName.visibility = View.VISIBLE
                                tvOfferText.visibility = View.GONE
                                val maskedCard = sodexoOption.cardNumber
                                if (!maskedCard.isNullOrBlank()) {
                                    tvBankName.text =
                                        sodexoOption.bankName + " " + maskedCard.takeLast(8)
                                    tvCardNumber.text = "Balance: ₹" + sodexoOption.balance
                                    // The balance string is parsed as a Double and compared with
                                    // the payment amount. Example: a balance of "150.0" against an
                                    // amount of 200.0 switches the row to low balance.
                                    if (sodexoOption.balance.toDouble() < amount!!) {
                                        showLowBalanceSodexo()
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    tvCardScheme.visibility = View.GONE
                }
            }
        }

        /**
         * This disables the whole row and greys out its parts, so a Sodexo card that cannot cover
         * the amount cannot be picked.
         */
        private fun showLowBalanceSodexo() {
            tvLowBalance.visibility = View.VISIBLE
            tvBankDown.visibility = View.GONE
            tvOfferText.visibility = View.GONE
            rlOtherOption.isEnabled = false
            disableView(ivCardIssuerIcon)
            disableView(tvBankName)
            disableView(tvCardScheme)
            disableView(ivRightArrow)
        }

        /**
         * The offer label is shown and every part of the row is re-enabled, undoing any disabled
         * state left on a recycled holder.
         */
        private fun showOfferView(position: Int) {
            tvBankDown.visibility = View.GONE
            tvOfferText.visibility = View.VISIBLE

            rlOtherOption.isEnabled = true
            enableView(ivCardIssuerIcon)
            enableView(tvBankName)
            enableView(tvCardScheme)
            enableView(ivRightArrow)
        }

        private fun showNormalView() {
            tvBankDown.visibility = View.GONE
            tvOfferText.visibility = View.GONE
            rlOtherOption.isEnabled = true
            enableView(ivCardIssuerIcon)
            enableView(tvBankName)
            enableView(tvCardScheme)
            enableView(ivRightArrow)
        }

        /**
         * The row click is turned off while the arrow stays enabled with a delete icon. As a
         * result, only the arrow's delete handler reacts in this state.
         */
        private fun showDeleteCardView() {
            tvBankDown.visibility = View.GONE
            tvOfferText.visibility = View.GONE

            rlOtherOption.isEnabled = false
            ivRightArrow.setImageResource(R.drawable.payu_delete)
            enableView(ivCardIssuerIcon)
            enableView(tvBankName)
            enableView(tvCardScheme)
            enableView(ivRightArrow)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.payu_saved_card_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return savedCardsList.size
    }

    /**
     * The id is simply the position, so it changes whenever items move.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position gets its own view type. Because RecyclerView pools holders by view type, a
     * holder made for one position is only reused for that same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    /**
     * This hides the separate bank-down label and instead marks the card number text with the
     * ic_frame drawable through ViewUtils.showSpanView. It then disables the row and greys out its
     * icon, texts and arrow.
     */
    private fun showBankDownView(holder: ViewHolder, position: Int) {
        holder.tvBankDown.visibility = View.GONE
        // This sets the flag for the whole adapter, not the row, and it stays true once any row
        // has been shown as bank-down.
        isBankDown = true
        ViewUtils.showSpanView(holder.itemView.context, holder.tvCardNumber.text.toString(), R.drawable.ic_frame, holder.tvCardNumber)
        holder.tvOfferText.visibility = View.GONE
        holder.rlOtherOption.isEnabled = false
        disableView(holder.ivCardIssuerIcon)
        disableView(holder.tvBankName)
        disableView(holder.tvCardScheme)
        disableView(holder.ivRightArrow)
    }
}
