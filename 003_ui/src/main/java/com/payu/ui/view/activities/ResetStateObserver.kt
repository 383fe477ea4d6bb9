/*
 * When true arrives, asks the activity to dismiss its bottom sheet; false is ignored.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class ResetStateObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                activity.dismissBottomSheet()
            }
            else -> {
            }
        }
    }
}
