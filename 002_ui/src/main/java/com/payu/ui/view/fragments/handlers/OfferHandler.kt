/*
 * Shows a removable offer toolbar driven by showRemoveOfferLiveData and the selected-offer state
 * held in InternalConfig. bindViews has to run before emissions arrive, because updateOfferViews
 * writes only through the fields that bindViews fills. On each visible emission the distinct offer
 * keys are counted: more than one gives a count title, exactly one shows that offer's title and
 * description, and zero hides the toolbar. The remove and details actions cast offerUiInterface to
 * EmiTenureFragment, so any other implementation throws ClassCastException on click.
 */
package com.payu.ui.view.fragments.handlers

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.payu.base.models.InternalConfig
import com.payu.ui.R
import com.payu.ui.view.fragments.EmiTenureFragment
import com.payu.ui.viewmodel.CheckoutViewModel2

/**
 * Binds the offer toolbar views and keeps them in sync with the applied offers
 * while the checkout view model reports the toolbar as visible.
 */
class OfferHandler(val offerUiInterface: OfferUiInterface) {

    private companion object {

        fun updateOfferViews(
            handler: OfferHandler,
            context: Context,
            toolbarVisible: Boolean
        ) {
            if (toolbarVisible) {
                handler.offerToolbar?.visibility = View.VISIBLE
                /*
                 * Collect unique offer keys to get the number of applied offers.
                 * offerKey is nullable, so mapNotNull keeps only the non-null keys
                 * before they go into the Set.
                 */
                val uniqueOfferKeys = InternalConfig.selectedOfferInfo?.offerMap
                    ?.values
                    ?.mapNotNull { it.offerKey }
                    ?.toSet()
                // Example: offer keys A, A, B and null give the set {A, B}, so the count is 2, the
                // formatted count title is shown and the discount line is hidden. A null info or
                // map counts as 0.
                val offerCount = uniqueOfferKeys?.size ?: 0

                if (offerCount > 1) {
                    handler.offerTitle?.text = context.getString(
                        R.string.payu_offer_applied_text,
                        offerCount.toString()
                    )
                    handler.offerDiscount?.visibility = View.GONE
                } else if (offerCount == 1) {
                    // A count of 1 can still cover several map entries that share one offerKey.
                    // The first map key is used, and both title and description come from that
                    // entry.
                    val singleKey = InternalConfig.selectedOfferInfo?.offerMap?.keys?.first()
                    handler.offerTitle?.text =
                        InternalConfig.selectedOfferInfo?.offerMap?.get(singleKey)?.title
                    handler.offerDiscount?.visibility = View.VISIBLE
                    handler.offerDiscount?.text =
                        InternalConfig.selectedOfferInfo?.offerMap?.get(singleKey)?.description
                } else {
                    handler.offerToolbar?.visibility = View.GONE
                }

                // The SKU details link is set separately from the count, so it can turn visible
                // even when the toolbar was just hidden for zero offers.
                if (InternalConfig.selectedOfferInfo?.isSkuOffer == true) {
                    handler.offerDetails?.visibility = View.VISIBLE
                } else {
                    handler.offerDetails?.visibility = View.GONE
                }
            } else {
                handler.offerToolbar?.visibility = View.GONE
            }
        }

        fun onRemoveOfferClick(
            handler: OfferHandler,
            v: View
        ) {
            // The selection is cleared before recalculation is requested, so a calculation that
            // reads userSelectedOfferInfo finds null.
            InternalConfig.userSelectedOfferInfo = null
            (handler.offerUiInterface as EmiTenureFragment).run {
                offerViewModel?.showChangeOfferView(false)
                cardTenureViewModel?.requestEmiCalculation()
                cardTenureViewModel?.updateOfferApplied(false)
            }
        }

        fun onOfferDetailsClick(
            handler: OfferHandler,
            v: View
        ) {
            (handler.offerUiInterface as EmiTenureFragment).offerViewModel?.showSkuDetails(true)
        }
    }

    private var offerToolbar: ConstraintLayout? = null
    private var offerTitle: TextView? = null
    private var offerDetails: TextView? = null
    private var offerDiscount: TextView? = null

    /**
     * The remove button is not kept in a field; its listener captures this handler. Views missing
     * from the layout leave their fields null.
     */
    fun bindViews(view: View) {
        offerToolbar = view.findViewById(
            R.id.removeOfferToolbar
        )
        offerTitle = view.findViewById(
            R.id.tvOfferTitle
        )
        offerDetails = view.findViewById(
            R.id.tvOfferDetails
        )
        offerDiscount = view.findViewById(
            R.id.tvOfferDisc
        )
        view.findViewById<TextView>(
            R.id.tvRemoveOfferButton
        )?.setOnClickListener { onRemoveOfferClick(this, it) }
        offerDetails?.setOnClickListener { onOfferDetailsClick(this, it) }
    }

    fun observeOffers(context: Context, paymentOptionViewModel: CheckoutViewModel2) {
        // The context must be a LifecycleOwner, and the observer lasts until that owner is
        // destroyed.
        paymentOptionViewModel.showRemoveOfferLiveData.observe(context as LifecycleOwner) { visible ->
            updateOfferViews(this, context, visible)
        }
    }
}
