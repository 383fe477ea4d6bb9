/*
 * Binds a list of saved payment options to RecyclerView rows built from one item layout. Each row
 * loads its issuer icon asynchronously, then shows the number, bank and scheme, and sets its
 * enabled or dimmed state from deleteMode, the entry's bank-down flag, offer availability and, for
 * SODEXO entries, a fetch status and a balance compared against the payment amount. Row taps go
 * through the companion's onProceedClicked, which records an analytics event and then either opens
 * the option through the view model or starts a SODEXO balance fetch. Arrow taps in delete mode
 * hand the card to SavedOptionsListener, with a one-second debounce held in lastClickTime.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardOption
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PaymentMode
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.AnalyticsTracker
import com.payu.ui.model.utils.CtaTracker
import com.payu.ui.model.utils.PaymentUtils
import com.payu.ui.model.utils.SnackbarHelper
import com.payu.ui.viewmodel.PaymentViewModel
import java.util.concurrent.TimeUnit

class SavedCardsAdapter(
    val context: Context?,
    val viewModel: PaymentViewModel,
    val savedOptionsListener: SavedOptionsListener,
    var savedCardsList: ArrayList<PaymentMode>,
    deleteMode: Boolean
) : RecyclerView.Adapter<SavedCardsAdapter.SavedCardViewHolder>() {

    /**
     * Read when a row is bound and again when the arrow is tapped, so toggling it changes tap
     * handling at once, but icons and enabled states only change after the rows are rebound.
     */
    var deleteMode: Boolean = deleteMode

    /**
     * One timestamp shared by every holder, because the inner holder class reads this adapter
     * field; a tap on any row therefore blocks arrow taps on all rows for a second.
     */
    var lastClickTime: Long = 0

    /**
     * Receives the adapter position and the entry's first option detail cast to SavedCardOption,
     * and is called only from the arrow tap while deleteMode is true.
     */
    interface SavedOptionsListener {
        fun onSavedCardClicked(position: Int, savedOption: SavedCardOption)
    }

    /**
     * Ids are positions, so an id follows the slot and not the card when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = savedCardsList.size

    /**
     * Each position gets its own view type, so a holder is only ever reused for the same position;
     * onCreateViewHolder ignores the type and always inflates the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onBindViewHolder(holder: SavedCardViewHolder, position: Int) {
        // Only the first option detail is shown; an entry with a null list leaves this null, and
        // the !! below then throws.
        val optionDetail = savedCardsList[position].optionDetail?.get(0)
        // Arrow icon and clickability are reset first because the delete-mode branch changes both
        // and a holder can be bound again.
        holder.rightArrow.setImageResource(R.drawable.payu_arrow_right)
        holder.otherOptionLayout.isEnabled = true

        // setOnClickListener replaces any listener already on the view, including the one
        // installed in the holder's init block, so after binding a row tap goes to
        // onProceedClicked.
        holder.otherOptionLayout.setOnClickListener { onProceedClicked(this, position, holder, it) }

        holder.progressBar.visibility = View.GONE

        val imageParam = ImageParam(optionDetail!!, true, R.drawable.payu_cards_placeholder)
        // With no apiLayer, no request is made and the icon is left as it is; otherwise the
        // callback writes straight into this holder's icon.
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(
            imageParam, object : OnFetchImageListener {
                override fun onImageGenerated(result: ImageDetails) {
                    holder.issuerIcon.apply {
                        if (result.type == DrawableType.Bitmap) {
                            setImageBitmap(result.image as Bitmap)
                        } else if (result.type == DrawableType.PictureDrawable) {
                            // Picture-based drawables are drawn through a software layer; image
                            // types other than the two handled here leave the icon unchanged.
                            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                            setImageDrawable(result.image as Drawable)
                        }
                    }
                }
            })

        when (savedCardsList[position].type) {
            PaymentType.CARD -> {
                // Smart-casts the detail for the rest of the branch; a CARD entry whose detail is
                // not a CardOption throws ClassCastException here.
                optionDetail as CardOption
                holder.cardNumber.text = PaymentUtils.formatCardNumber(
                    optionDetail.cardNumber,
                    optionDetail.cardBinInfo?.cardScheme
                )
                holder.lowBalanceText.visibility = View.GONE
                if (optionDetail.bankName.trim().isNotEmpty())
                    holder.bankName.text = optionDetail.bankName
                else holder.bankName.visibility = View.GONE
                holder.cardScheme.text = optionDetail.cardBinInfo?.cardType?.typeName
                holder.cardScheme.visibility = View.VISIBLE
                // In delete mode the row itself is disabled and the arrow becomes a delete icon,
                // so the arrow's listener in the holder is the only way to act on the card.
                if (deleteMode) {
                    holder.bankDownText.visibility = View.GONE
                    holder.offerText.visibility = View.GONE
                    holder.otherOptionLayout.isEnabled = false
                    holder.rightArrow.setImageResource(R.drawable.payu_delete)
                    holder.issuerIcon.alpha = 1.0f
                    holder.issuerIcon.isEnabled = true
                    holder.bankName.alpha = 1.0f
                    holder.bankName.isEnabled = true
                    holder.cardScheme.alpha = 1.0f
                    holder.cardScheme.isEnabled = true
                    holder.rightArrow.alpha = 1.0f
                    holder.rightArrow.isEnabled = true
                } else {
                    // A bank-down card keeps its number text, which resetCardViews then appends an
                    // image to before disabling the row.
                    if (savedCardsList[position].isBankDown) {
                        resetCardViews(holder)
                    } else {
                        // An offer is checked only when offer info exists and the card scheme has
                        // a name. Without an issuing bank no offer is shown.
                        if (PaymentUtils.hasOfferInfo() &&
                            optionDetail.cardBinInfo?.cardScheme?.name?.let { cardScheme ->
                                optionDetail.cardBinInfo?.issuingBank?.let { issuingBank ->
                                    PaymentUtils.isOfferAvailableForCard(
                                        issuingBank,
                                        cardScheme
                                    )
                                }
                            } == true
                        ) {
                            // Same enabled look as the no-offer branch below; the only difference
                            // is that the offer label is shown.
                            holder.bankDownText.visibility = View.GONE
                            holder.offerText.visibility = View.VISIBLE
                            holder.otherOptionLayout.isEnabled = true
                            holder.issuerIcon.alpha = 1.0f
                            holder.issuerIcon.isEnabled = true
                            holder.bankName.alpha = 1.0f
                            holder.bankName.isEnabled = true
                            holder.cardScheme.alpha = 1.0f
                            holder.cardScheme.isEnabled = true
                            holder.rightArrow.alpha = 1.0f
                            holder.rightArrow.isEnabled = true
                        } else {
                            holder.bankDownText.visibility = View.GONE
                            holder.offerText.visibility = View.GONE
                            holder.otherOptionLayout.isEnabled = true
                            holder.issuerIcon.alpha = 1.0f
                            holder.issuerIcon.isEnabled = true
                            holder.bankName.alpha = 1.0f
                            holder.bankName.isEnabled = true
                            holder.cardScheme.alpha = 1.0f
                            holder.cardScheme.isEnabled = true
                            holder.rightArrow.alpha = 1.0f
                            holder.rightArrow.isEnabled = true
                        }
                    }
                }
            }
            // The offer label is hidden up front because offers are never shown for these entries.
            PaymentType.SODEXO -> {
                holder.offerText.visibility = View.GONE
                optionDetail as SodexoCardOption
                if (optionDetail.bankName.trim().isNotEmpty())
                    holder.bankName.text = optionDetail.bankName
                else holder.bankName.visibility = View.GONE
                if (!savedCardsList[position].isBankDown) {
                    // The status drives three states: -1 shows a spinner with the fetching
                    // message, 0 shows the could-not-fetch message, and any other value shows the
                    // fetched details.
                    when (optionDetail.fetchedStatus) {
                        -1 -> {
                            holder.bankName.visibility = View.GONE
                            holder.cardNumber.text = context?.getString(R.string.payu_fetching_card_number_and_balance)
                            holder.progressBar.visibility = View.VISIBLE
                        }
                        0 -> {
                            holder.bankName.visibility = View.GONE
                            holder.cardNumber.text = context?.getString(R.string.payu_couldnt_fetch_details)
                        }
                        else -> {
                            holder.bankName.visibility = View.VISIBLE
                            holder.offerText.visibility = View.GONE
                            if (optionDetail.cardNumber.isNullOrBlank().not()) {
                                // Joins the bank name with the last eight characters of the
                                // number, so "1234567890123456" appears as the bank name followed
                                // by "90123456".
                                holder.bankName.text = optionDetail.bankName + " " + optionDetail.cardNumber!!.takeLast(8)
                                holder.cardNumber.text = "Balance: ₹${optionDetail.balance}"
                                // The row is greyed out and disabled when the balance is below the
                                // payment amount held in minBalance, e.g. a balance of 500 against
                                // an amount of 750; a null balance or a null amount throws here.
                                if (optionDetail.balance?.toDouble()!! < holder.minBalance!!) {
                                    holder.lowBalanceText.visibility = View.VISIBLE
                                    holder.bankDownText.visibility = View.GONE
                                    holder.offerText.visibility = View.GONE
                                    holder.otherOptionLayout.isEnabled = false
                                    holder.issuerIcon.alpha = 0.5f
                                    holder.issuerIcon.isEnabled = false
                                    holder.bankName.alpha = 0.5f
                                    holder.bankName.isEnabled = false
                                    holder.cardScheme.alpha = 0.5f
                                    holder.cardScheme.isEnabled = false
                                    holder.rightArrow.alpha = 0.5f
                                    holder.rightArrow.isEnabled = false
                                }
                            }
                        }
                    }
                } else {
                    // Sets the text before resetCardViews, which appends its image to whatever the
                    // number view holds at that moment.
                    holder.cardNumber.text = optionDetail.cardNumber?.takeLast(8).orEmpty()
                    resetCardViews(holder)
                }
            }
            else -> {
                // Other payment types keep the texts from the layout and only hide the scheme.
                holder.cardScheme.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedCardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.payu_saved_card_item, parent, false)
        return SavedCardViewHolder(view)
    }

    /**
     * Disables the row for a bank that is down: an image is appended to the current card number
     * text, the offer label is hidden, the row stops taking taps and the icon, bank, scheme and
     * arrow are dimmed through SnackbarHelper.disableView. Callers must set the number text first,
     * and a null context throws here.
     */
    private fun resetCardViews(holder: SavedCardViewHolder) {
        holder.bankDownText.visibility = View.GONE
        val adapterContext = context!!
        SnackbarHelper.apply {
            appendImageToText(
                adapterContext, holder.cardNumber.text.toString(),
                R.drawable.ic_frame, holder.cardNumber
            )
        }
        holder.offerText.visibility = View.GONE
        holder.otherOptionLayout.isEnabled = false
        SnackbarHelper.apply {
            disableView(holder.issuerIcon)
            disableView(holder.bankName)
            disableView(holder.cardScheme)
            disableView(holder.rightArrow)
        }
    }

    /**
     * Declared inner so its listeners can read the adapter's deleteMode, lastClickTime and
     * savedCardsList directly.
     */
    inner class SavedCardViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val issuerIcon: ImageView = itemView.findViewById(R.id.ivCardIssuerIcon)
        val bankName: TextView = itemView.findViewById(R.id.tvBankName)
        val offerText: TextView = itemView.findViewById(R.id.tvOfferText)
        val cardNumber: TextView = itemView.findViewById(R.id.tvCardNumber)
        val cardScheme: TextView = itemView.findViewById(R.id.tvCardScheme)
        val otherOptionLayout: RelativeLayout =
            itemView.findViewById(R.id.clOtherOption)
        val rightArrow: ImageView = itemView.findViewById(R.id.ivRightArrow)
        val bankDownText: TextView = itemView.findViewById(R.id.tvBankDown)
        val lowBalanceText: TextView = itemView.findViewById(R.id.tvLowBalance)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
        /**
         * Read once when the holder is created, so a later change to the payment amount is not
         * seen by existing holders; it is null whenever apiLayer, the params or the amount is
         * null.
         */
        val minBalance = SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDouble()

        init {
            rightArrow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Ignore clicks that come within a second of the previous one
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
                    // The timestamp is recorded before the delete-mode check, so a tap outside
                    // delete mode still starts the one-second window.
                    lastClickTime = SystemClock.elapsedRealtime()
                    // adapterPosition is read at tap time, so the card reported is the one at the
                    // holder's current place in the list.
                    if (deleteMode) {
                        savedOptionsListener.onSavedCardClicked(
                            adapterPosition, (savedCardsList[adapterPosition].optionDetail!![0]
                                    as SavedCardOption)
                        )
                    }
                }
            })

            // Sends the entry at the holder's current position to the view model's quick-option
            // handling.
            otherOptionLayout.setOnClickListener {
                onDeleteCardClicked(this@SavedCardsAdapter, this, it)
            }
        }
    }

    companion object {
        /**
         * Measures the time since the last CTA event in whole seconds, so 2750 ms is sent as "2"
         * for Time and 2000 for Time milliseconds. The event is tracked and the shared timestamp
         * is then reset, so the next event measures from this tap. The page value is built from
         * PaymentType.CARD for SODEXO taps as well.
         */
        private fun trackProceedClicked(
            context: Context,
            ctaName: String,
            isOfferAvailable: Boolean
        ) {
            val eventData = HashMap<String, Any>()
            val timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(
                System.currentTimeMillis() - CtaTracker.lastEventTime
            ).toString()
            eventData["Time"] = timeInSeconds
            eventData["Time milliseconds"] = timeInSeconds.toInt() * 1000
            eventData["CTA name"] = ctaName
            eventData["CTA page"] = "L2" + PaymentType.CARD
            eventData["CTA type"] = "Action"
            eventData["Offer applied"] = isOfferAvailable
            AnalyticsTracker.track(context, "L2 Proceed clicked", eventData)
            CtaTracker.lastEventTime = System.currentTimeMillis()
        }

        /**
         * Both branches track the tap first; a null context skips only the tracking. A SODEXO
         * entry whose fetchedStatus is not 1 triggers a balance fetch and shows the fetching state
         * instead of opening the option, while every other entry is opened through the view model
         * with its first option detail.
         */
        private fun onProceedClicked(
            adapter: SavedCardsAdapter,
            position: Int,
            holder: SavedCardViewHolder,
            view: View?
        ) {
            if (adapter.savedCardsList[position].type == PaymentType.SODEXO) {
                adapter.context?.run {
                    trackProceedClicked(
                        this,
                        "Saved Sodexo Card",
                        adapter.savedCardsList[position].isOfferAvailable
                    )
                }
                // A SODEXO entry with a null option list throws here, because null is cast to a
                // non-null type.
                val sodexoCardOption = adapter.savedCardsList[position].optionDetail?.get(0) as SodexoCardOption
                if(sodexoCardOption.fetchedStatus != 1){
                    // Mirrors the -1 state that onBindViewHolder shows while a fetch is in
                    // progress.
                    holder.progressBar.visibility = View.VISIBLE
                    holder.cardNumber.text = adapter.context?.getString(R.string.payu_fetching_card_number_and_balance)
                    SdkUiInitializer.apiLayer?.getBalanceFromSodexo(adapter.viewModel)
                } else {
                    adapter.viewModel.openPaymentOption(
                        adapter.savedCardsList[position].type,
                        adapter.savedCardsList[position].optionDetail?.get(0)
                    )
                }
            } else {
                adapter.context?.run {
                    trackProceedClicked(
                        this,
                        "Saved Card",
                        adapter.savedCardsList[position].isOfferAvailable
                    )
                }
                adapter.viewModel.openPaymentOption(
                    adapter.savedCardsList[position].type,
                    adapter.savedCardsList[position].optionDetail?.get(0)
                )
            }
        }

        /**
         * Passes the whole entry, not only its detail, to handleQuickOption.
         */
        private fun onDeleteCardClicked(
            adapter: SavedCardsAdapter,
            holder: SavedCardViewHolder,
            view: View?
        ){
            adapter.viewModel.handleQuickOption(adapter.savedCardsList[holder.adapterPosition])
        }
    }
}
