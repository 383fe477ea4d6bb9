/*
 * Pops the top fragment back-stack entry each time the flag is true; popBackStack queues the pop
 * rather than doing it at once.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class PopBackStackObserver(private val activity: CheckoutActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value == true) {
            activity.supportFragmentManager.popBackStack()
        }
    }
}
