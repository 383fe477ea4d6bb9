/*
 * Builds the applied-offer banner from InternalConfig.selectedOfferInfo. When several distinct
 * offer keys are applied it shows a count, when there is one it shows that offer's title and
 * description, and otherwise it hides the banner. bind also shows the details link for SKU offers
 * and wires that link and the remove button to the listener.
 */
package com.payu.ui.model.adapters.viewholders

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.InternalConfig
import com.payu.ui.R
import com.payu.ui.model.listeners.OnNetBankingAdapterListener
import com.payu.ui.model.utils.MultipleClickHandler

internal class OfferViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val context: Context = view.context
    private var changeOfferOption =
        view.findViewById<ConstraintLayout>(R.id.changeOfferOption)
    private var tvOfferTitle = view.findViewById<TextView>(R.id.tvOfferTitle)
    private var tvOfferDisc = view.findViewById<TextView>(R.id.tvOfferDisc)
    private var tvOfferDetails = view.findViewById<TextView>(R.id.tvOfferDetails)
    private var removeOfferButton =
        view.findViewById<TextView>(R.id.tvRemoveOfferButton)

    fun bind(onNetBankingAdapterListener: OnNetBankingAdapterListener) {
        // Counts distinct offerKey values rather than map entries. Entries without a key add
        // nothing, and repeated keys count once, so keys A, A, B give 2.
        val offerSet = hashSetOf<String>()
        InternalConfig.selectedOfferInfo?.offerMap?.forEach { (_, value) ->
            value.offerKey?.let { offerKey ->
                offerSet.add(offerKey)
            }
        }
        val totalOffers = offerSet.size

        if (totalOffers > 1) {
            changeOfferOption?.visibility = View.VISIBLE
            tvOfferTitle?.text =
                context.getString(R.string.payu_offer_applied_text, totalOffers.toString())
            tvOfferDisc?.visibility = View.GONE
        } else if (totalOffers == 1) {
            changeOfferOption?.visibility = View.VISIBLE
            // Shows the entry stored under the map's first key, in the map's iteration order.
            val selectedOffer = InternalConfig.selectedOfferInfo?.offerMap?.let { offerMap ->
                offerMap[offerMap.keys.first()]
            }
            tvOfferTitle?.text = selectedOffer?.title
            tvOfferDisc?.visibility = View.VISIBLE
            tvOfferDisc?.text = selectedOffer?.description
        } else {
            // The banner is hidden when there is no selected offer info or when no entry has an
            // offer key.
            changeOfferOption?.visibility = View.GONE
        }

        if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
            tvOfferDetails?.visibility = View.VISIBLE
        } else
            tvOfferDetails?.visibility = View.GONE

        tvOfferDetails?.setOnClickListener {
            onNetBankingAdapterListener.showSkuBottomSheet(true)
        }

        removeOfferButton?.setOnClickListener {
            // removeOffers runs only when MultipleClickHandler.isSafeOnClickListener returns true.
            // Otherwise the tap is dropped.
            if (MultipleClickHandler.isSafeOnClickListener()) {
                onNetBankingAdapterListener.removeOffers()
            }
        }
    }
}
