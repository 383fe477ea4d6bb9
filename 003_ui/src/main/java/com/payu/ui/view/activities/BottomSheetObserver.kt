/*
 * Records the observed position as the activity's request code and marks the bottom sheet visible,
 * then builds a sheet for that position from the factory and shows it through the activity's
 * fragment manager.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer
import com.payu.ui.model.widgets.RoundedCornerBottomSheet

class BottomSheetObserver(private val checkoutActivity: CheckoutActivity) : Observer<Int> {
    override fun onChanged(position: Int) {
        checkoutActivity.requestCode = position
        checkoutActivity.isBottomSheetVisible = true
        checkoutActivity.bottomSheet = RoundedCornerBottomSheet.BottomSheetFactory.create(position)
        checkoutActivity.bottomSheet?.show(checkoutActivity.supportFragmentManager, "bottomSheetFragment")
    }
}
