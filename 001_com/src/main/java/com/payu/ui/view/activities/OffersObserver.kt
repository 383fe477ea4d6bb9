/*
 * Fills the offers bottom sheet when the flag is true; false does nothing. It wires the close-icon
 * and offer-toolbar clicks on activity.bottomSheetView. It then places a NetBankingFragment with
 * the activity's offer list into R.id.offersContainer through activity.bottomSheet's child
 * fragment manager.
 */
package com.payu.ui.view.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.payu.ui.R
import com.payu.ui.view.fragments.NetBankingFragment

internal class OffersObserver(
    private val activity: CheckoutActivity
) : Observer<Boolean> {
    override fun onChanged(showDetails: Boolean) {
        if (showDetails) {
            val bottomSheet = activity.bottomSheetView

            bottomSheet?.findViewById<ImageView>(R.id.ivCloseIcon)
                ?.setOnClickListener(CloseIconClickListener(activity))

            bottomSheet?.findViewById<RelativeLayout>(R.id.rlOfferToolbar)?.apply {
                // Inside apply, this is the RelativeLayout, so the toolbar listener gets its own
                // view.
                setOnClickListener(OfferToolbarClickListener(this))
            }

            // If the fragment manager chain yields null, the safe calls skip replace and its
            // arguments. Otherwise offerDetails and payuOfferArrayList must be non-null, or the !!
            // throws.
            activity.bottomSheet?.childFragmentManager?.beginTransaction()?.replace(
                R.id.offersContainer,
                NetBankingFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList("offersList", this@OffersObserver.activity.offerDetails?.payuOfferArrayList!!)
                    }
                },
                "BankFragment"
            )?.commit()
        }
    }
}
