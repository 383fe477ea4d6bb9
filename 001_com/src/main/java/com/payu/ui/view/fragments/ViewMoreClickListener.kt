/*
 * Handles taps on the view-more row. It picks a tracking label from the row's current text, logs
 * it together with the manage-mode flag, and then passes that same text to onViewMoreClicked.
 */
package com.payu.ui.view.fragments

import android.view.View
import com.payu.ui.R
import com.payu.ui.model.utils.CheckoutEventTracker

class ViewMoreClickListener(private val fragment: SavedCardsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        var label = ""
        fragment.activity?.let { activity ->
            if (!activity.isFinishing) {
                // Any text other than payu_view_more_cards gives "View less". The label stays
                // empty when the activity is null or finishing, but it is not logged in that case.
                label = if (fragment.tvViewMoreCardsText?.text.toString() ==
                    activity.applicationContext.getString(R.string.payu_view_more_cards)) {
                    "View More"
                } else {
                    "View less"
                }

                CheckoutEventTracker.trackManageCardsClick(
                    activity.applicationContext,
                    label, fragment.shouldShowManageCards
                )
            }
        }
        fragment.cardViewModel?.onViewMoreClicked(
            fragment.tvViewMoreCardsText?.text.toString()
        )
    }
}
