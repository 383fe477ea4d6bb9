/*
 * Passes each observed value to the host's search view as its iconified state, collapsing it when
 * true.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class SearchIconObserver<T>(
    val host: NetBankingFragment
) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        val sv = host.searchView
        if ((sv != null)) {
            sv.setIconified(value)
        }
    }
}
