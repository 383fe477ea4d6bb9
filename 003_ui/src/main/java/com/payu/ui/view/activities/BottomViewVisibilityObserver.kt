/*
 * Hides the bottom bar with GONE when true arrives and shows it when false, so true means the bar
 * takes no space.
 */
package com.payu.ui.view.activities

import android.view.View
import androidx.lifecycle.Observer

class BottomViewVisibilityObserver(private val activity: CheckoutActivity) :
    Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                activity.bottomBar?.visibility = View.GONE
            }
            else -> {
                activity.bottomBar?.visibility = View.VISIBLE
            }
        }

    }
}
