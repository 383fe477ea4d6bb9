/*
 * Shows the offer text layout when true arrives and removes it from layout with GONE when false; a
 * null layout is left alone.
 */
package com.payu.ui.view.activities

import android.view.View
import androidx.lifecycle.Observer

class LayoutVisibilityObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                activity.offerTextLayout?.visibility = View.VISIBLE
            }
            else -> {
                activity.offerTextLayout?.visibility = View.GONE
            }
        }
    }
}
