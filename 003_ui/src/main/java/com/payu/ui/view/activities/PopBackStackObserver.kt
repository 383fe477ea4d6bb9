/*
 * When true arrives, asks the fragment manager to pop the top back stack entry; false is ignored.
 */
package com.payu.ui.view.activities

import androidx.lifecycle.Observer

class PopBackStackObserver(private val activity: CheckoutActivity) : Observer<Boolean> {

    override fun onChanged(value: Boolean) {
        when (value) {
            true -> {
                (activity).supportFragmentManager.popBackStack()
            }
            else -> {
            }
        }
    }
}
