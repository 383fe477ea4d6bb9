package com.payu.ui.view.activities

import android.view.View
import androidx.lifecycle.Observer

class BottomViewVisibilityObserver(private val activity: CheckoutActivity) :
    Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        // Inverted flag: true hides the bottom bar with GONE, and false shows it.
        when (value) {
            true -> {
                CheckoutActivity.getBottomBar(activity)?.visibility = View.GONE
            }
            else -> {
                CheckoutActivity.getBottomBar(activity)?.visibility = View.VISIBLE
            }
        }

    }
}
