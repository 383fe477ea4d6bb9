/*
 * When true arrives, has the activity set up its dialog buttons on its current content view; false
 * is ignored.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class PrimaryActionObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                activity.setupDialogButtons(activity.contentView)
            }
            else -> {
            }
        }
    }
}
