/*
 * Collapses the net-banking SearchView to its icon on true and expands it on false.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class SearchIconifiedObserver(private val fragment: NetBankingFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        fragment.searchView?.setIconified(value!!)
    }
}
