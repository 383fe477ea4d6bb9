/*
 * Dismisses the activity's bottom sheet when the observed flag is true; a false value is ignored.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class ScreenResetObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value == true) {
            activity.dismissBottomSheet()
        }
    }
}
