/*
 * Expands the activity's app bar when the value is true and collapses it when false; with no app
 * bar nothing changes.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class AppBarExpandObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value == true) {
            activity.appBar?.setExpanded(true)
        } else {
            activity.appBar?.setExpanded(false)
        }
    }
}
