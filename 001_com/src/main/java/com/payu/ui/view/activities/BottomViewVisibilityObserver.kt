/*
 * Hides the activity's bottom bar when the flag is true, using GONE so it frees its space, and
 * shows it again when false.
 */
package com.payu.ui.view.activities

import android.view.View
import androidx.lifecycle.Observer

class BottomViewVisibilityObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value == true) {
            activity.bottomBar?.visibility = View.GONE
        } else {
            activity.bottomBar?.visibility = View.VISIBLE
        }
    }
}
