/*
 * Shows a rounded-corner bottom sheet each time a layout id is emitted: it sets
 * activity.bottomSheetVisible, builds a new RoundedCornerBottomSheet with the id under "layoutId",
 * and stores it in activity.bottomSheet before showing it tagged "bottomSheetFragment", so
 * OffersObserver can reach the same sheet.
 */
package com.payu.ui.view.activities

import android.os.Bundle
import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

internal class BottomSheetObserver(
    private val activity: CheckoutActivity
) : Observer<Int> {
    override fun onChanged(layoutId: Int) {
        activity
            .apply {
                bottomSheetVisible  = true
            }
            .also {
                val bottomSheetFragment = RoundedCornerBottomSheet().apply {
                    arguments = Bundle().apply {
                        putInt("layoutId", layoutId)
                    }
                }
                activity.bottomSheet = bottomSheetFragment
            }
            .run {
                activity.bottomSheet?.show(activity.supportFragmentManager, "bottomSheetFragment")
            }

    }

}
