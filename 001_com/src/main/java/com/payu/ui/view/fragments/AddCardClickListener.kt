/*
 * Handles taps on the add-card header of SavedCardsFragment. It logs an "Add Card" click while the
 * activity is still running, then asks for navigation to a new AddCardFragment.
 */
package com.payu.ui.view.fragments

import android.view.View
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.CheckoutEventTracker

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

        // A new AddCardFragment is built on every tap. The request is posted even when tracking
        // was skipped because the activity is null or finishing.
        val request = FragmentModel().apply {
            this.fragment = AddCardFragment()
        }
        // If sharedViewModel is null, no navigation happens.
        fragment.sharedViewModel?.dataCleared?.value = request
    }
}
