package com.payu.ui.view.fragments

import android.view.View
import com.payu.ui.model.models.FragmentRequest
import com.payu.ui.model.utils.CheckoutEventTracker

/**
 * Tracks the tap, then asks the activity to open AddCardFragment.
 */
class AddCardClickListener(private val fragment: SavedCardsFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.activity?.let { activity ->
            if (!activity.isFinishing) {
                CheckoutEventTracker.trackManageCardsClick(
                    activity.applicationContext,
                    "Add Card",
                    false
                )
            }
        }

        val request = FragmentRequest().apply {
            this.fragment = AddCardFragment()
        }
        // If activityViewModel is null, no navigation happens.
        fragment.activityViewModel?.navigationLiveData?.value = request
    }
}
