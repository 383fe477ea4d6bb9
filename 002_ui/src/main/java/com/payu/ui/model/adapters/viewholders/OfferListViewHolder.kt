/*
 * Shows one offer in a list and lets the user either pick it or expand its terms. bind copies the
 * offer, the terms state, two callbacks and the listener into fields, then fills every view,
 * resetting the optional ones. onClick reads those fields. The use button stores the offer in
 * InternalConfig and then has the listener close the sheet and refresh the offer views. The terms
 * link flips the holder's own tncPosition.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.ui.R
import com.payu.ui.model.listeners.OnOfferDetailsListener
import com.payu.ui.model.utils.Utils
import java.util.Locale

internal class OfferListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
    View.OnClickListener {

    private val tvOfferName: TextView = itemView.findViewById(R.id.tvOfferName)
    private val tvOfferDetails: TextView = itemView.findViewById(R.id.tvOfferDetails)
    private val btnUseOfferButton: Button = itemView.findViewById(R.id.btnUseOfferButton)
    private val tvtnc: TextView = itemView.findViewById(R.id.tvtnc)
    private val tvTermsAndConditionDesc: TextView = itemView.findViewById(R.id.tvTermsAndConditionDesc)
    private val tvSkuName: TextView = itemView.findViewById(R.id.tvSkuName)
    private val tvDiscount: TextView = itemView.findViewById(R.id.tvDiscount)
    private val tvRewardOfferDesc: TextView = itemView.findViewById(R.id.tvRewardsDesc)

    /**
     * A value of -1 means the terms text is collapsed and any other value means expanded. bind
     * sets it from its caller, and a tap on the terms link switches it between -1 and 1.
     */
    private var tncPosition = -1
    private var updatePreviousSkuId: ((String) -> Unit)? = null
    private var updateTncPosition: ((Int) -> Unit)? = null
    private var onOfferDetailsListener: OnOfferDetailsListener? = null
    private var offerInfo: OfferInfo? = null

    /**
     * Click listeners are set once per holder. onClick reads fields that every bind replaces, so
     * clicks always act on the offer bound most recently.
     */
    init {
        btnUseOfferButton.setOnClickListener(this)
        tvtnc.setOnClickListener(this)
    }

    fun bind(
        offerInfo: OfferInfo?,
        previousSkuId: String,
        tncPosition: Int,
        updatePreviousSkuId: ((String) -> Unit)?,
        updateTncPosition: ((Int) -> Unit)?,
        offerListener: OnOfferDetailsListener?
    ) {
        this.offerInfo = offerInfo
        this.tncPosition = tncPosition
        this.updatePreviousSkuId = updatePreviousSkuId
        this.updateTncPosition = updateTncPosition
        onOfferDetailsListener = offerListener

        itemView.context.let { context ->
            tvOfferName.text = offerInfo?.title?.trim()
            tvOfferDetails.visibility = View.VISIBLE
            tvOfferDetails.text = offerInfo?.description?.trim()
            tvtnc.visibility = View.VISIBLE
            // Restores the terms state passed in. For example, tncPosition 3 shows the terms text
            // with the hide label, while -1 hides the terms and shows the plain terms label.
            if (tncPosition == -1) {
                tvTermsAndConditionDesc.visibility = View.GONE
                tvtnc.text = context.getText(R.string.payu_tnc)
            } else {
                tvTermsAndConditionDesc.visibility = View.VISIBLE
                tvTermsAndConditionDesc.text = offerInfo?.tnc
                tvtnc.text = context.getText(R.string.payu_hide_tnc)
            }
            val skuNameOptional = offerInfo?.sku?.skuName
            // The SKU name works as a group header. It is shown only when the offer has a SKU name
            // and its SKU id differs from previousSkuId. For example, two rows in a row for the
            // same SKU id show the name only on the first, if the caller passes back the reported
            // id.
            if (skuNameOptional != null && previousSkuId != offerInfo?.sku?.skuId.toString()) {
                tvSkuName.visibility = View.VISIBLE
                // Only the first character is upper-cased, using Locale.ROOT, so "shoes" becomes
                // "Shoes".
                tvSkuName.text = skuNameOptional.replaceFirstChar { char ->
                    if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
                }
                updatePreviousSkuId?.invoke(offerInfo?.sku?.skuId.toString())
            } else {
                tvSkuName.visibility = View.GONE
            }

            // The discount view is hidden before the optional value is applied, so a recycled view
            // never keeps the previous offer's discount.
            tvDiscount.visibility = View.GONE
            offerInfo?.discountDetailsOfOffers?.discount?.let {
                tvDiscount.visibility = View.VISIBLE
                // The amount is formatted through Utils.getFormattedAmount with the amount
                // template, then joined with the off text by payu_discount_text.
                tvDiscount.text = context.getString(
                    R.string.payu_discount_text,
                    Utils.getFormattedAmount(
                        it.toDouble(),
                        context,
                        R.string.payu_amount_text
                    ),
                    context.getString(R.string.payu_off_text)
                )
            }

            // The reward note shows only for offerType "REWARD", in any letter case. A null type
            // leaves it hidden.
            tvRewardOfferDesc.visibility = View.GONE
            offerInfo?.offerType?.let {
                tvRewardOfferDesc.visibility =
                    if (it.equals(other = "REWARD", ignoreCase = true)) View.VISIBLE else View.GONE
            }
            handleNoSelection()
        }
    }

    private fun handleNoSelection() {
        val context = itemView.context
        // Turns off single-line mode and sets an end margin of 26dp, converted to pixels. The cast
        // requires each view's parent to be a ConstraintLayout.
        val updateTextViewMargin: (TextView) -> Unit = { textView ->
            textView.isSingleLine = false
            (textView.layoutParams as ConstraintLayout.LayoutParams).let { layoutParams ->
                layoutParams.marginEnd =
                    context.resources.getDimension(R.dimen.payu_dimen_26dp).toInt()
                textView.layoutParams = layoutParams
            }
        }

        // Removing single line from offer name and details and setting margin end 26
        updateTextViewMargin(tvOfferName)
        updateTextViewMargin(tvOfferDetails)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The picked offer is saved in InternalConfig first, so it is already set when the
            // four listener calls that follow run.
            R.id.btnUseOfferButton -> {
                // Remember the offer the user picked
                offerInfo?.let {
                    InternalConfig.userSelectedOfferInfo = it
                }

                onOfferDetailsListener?.apply {
                    hideBottomSheet()
                    updateSelectedOfferForUserSelected()
                    showChangeOfferView(true, false)
                    updateOffer()
                }
            }

            // Toggles the terms in place using this holder's tncPosition. The next bind replaces
            // that value with the one its caller passes.
            R.id.tvtnc -> {
                itemView.context.apply {
                    if (tncPosition == -1) {
                        tvTermsAndConditionDesc.visibility = View.VISIBLE
                        tvTermsAndConditionDesc.text = offerInfo?.tnc
                        tvtnc.text = getText(R.string.payu_hide_tnc)
                        tncPosition = 1
                    } else {
                        tncPosition = -1
                        tvTermsAndConditionDesc.visibility = View.GONE
                        tvtnc.text = getText(R.string.payu_tnc)
                        tvtnc.setTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.payu_color_053bc1
                            )
                        )
                    }
                }
            }
        }
    }
}
