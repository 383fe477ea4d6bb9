/*
 * Binds one add-new-card header row in a RecyclerView. The init block looks up the title, details,
 * offer, add-icon and right-arrow views once. bind then fills them from an
 * AdapterViewSections.AddNewCard item and routes taps on the header to the listener's addNewCard.
 */
package com.payu.ui.model.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.payu.ui.R
import com.payu.ui.model.listeners.OnNetBankingAdapterListener
import com.payu.ui.model.models.AdapterViewSections

internal class AddNewCardViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {

    /**
     * Each view reference is nullable and is filled in init. bind reaches them only through safe
     * calls, so if the layout lacks one of these ids, that part is skipped instead of failing.
     */
    private var tvAccessSavedOptionDetails: TextView? = null
    private var tvOfferText: TextView? = null
    private var rlHeaderAddNewCard: ConstraintLayout? = null
    private var tvAccessSavedOption: TextView? = null
    private var ivRightArrow: ImageView? = null
    private var ivAddIcon: ImageView? = null

    init {
        rlHeaderAddNewCard = view.findViewById(R.id.rlHeaderAddNewCard)
        ivRightArrow = view.findViewById(R.id.ivRightArrow)
        tvAccessSavedOption = view.findViewById(R.id.tvAccessSavedOption)
        ivAddIcon = view.findViewById(R.id.ivAddIcon)
        tvAccessSavedOptionDetails = view.findViewById(R.id.tvAccessSavedOptionDetails)
        tvOfferText = view.findViewById(R.id.tvOfferText)
    }

    /**
     * This runs on every rebind of a recycled holder. The details, arrow, offer and add-icon
     * visibilities are set both ways, so a previous item's visibility does not carry over.
     */
    fun bind(
        item: AdapterViewSections.AddNewCard,
        showTezOmniView: Boolean,
        showOfferViewInUPICollect: Boolean,
        onNetBankingAdapterListener: OnNetBankingAdapterListener
    ) {
        tvAccessSavedOption?.text = item.title
        tvAccessSavedOptionDetails?.let {
            it.text = item.detailsText
            it.visibility = if (item.showDetails) View.VISIBLE else View.GONE
        }
        ivRightArrow?.visibility = if (item.showRightIcon) View.VISIBLE else View.GONE

        tvOfferText?.let {
            it.visibility = if (item.showOffer) View.VISIBLE else View.GONE
        }
        ivAddIcon?.let {
            it.visibility = if (item.showAddIcon) View.VISIBLE else View.GONE
        }

        // The UPI collect flag decides the final visibility of the offer view.
        tvOfferText?.visibility =
            if (showOfferViewInUPICollect) View.VISIBLE else View.GONE
        item.addIconRes?.let { ivAddIcon?.setImageResource(it) }

        // A new click listener replaces the previous one on each bind, so the row always reports
        // to the listener passed most recently.
        rlHeaderAddNewCard?.setOnClickListener {
            onNetBankingAdapterListener.addNewCard()
        }
        // The right icon drawable is applied only when showRightIcon is true. Otherwise the arrow
        // was already set to GONE above.
        item.rightIcon?.let { rightIcon ->
            if (item.showRightIcon)
                ivRightArrow?.setImageResource(rightIcon)
        }
    }
}
