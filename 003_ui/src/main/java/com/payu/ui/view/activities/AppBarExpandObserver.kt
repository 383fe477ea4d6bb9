/*
 * Expands or collapses the checkout activity's app bar to match each Boolean emitted; a null app
 * bar is left alone.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class AppBarExpandObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                activity.appBarLayout?.setExpanded(true)
            }
            else -> {
                activity.appBarLayout?.setExpanded(false)
            }
        }
    }
}
