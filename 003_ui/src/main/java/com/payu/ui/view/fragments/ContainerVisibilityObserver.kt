/*
 * Shows the host's EMI tenures layout on true and removes it on false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class ContainerVisibilityObserver(val host: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(bool: Boolean) {
        if (bool) {
            host.emiTenuresLayout?.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so the hidden tenure layout takes up no space.
            host.emiTenuresLayout?.visibility = View.GONE
        }
    }
}
