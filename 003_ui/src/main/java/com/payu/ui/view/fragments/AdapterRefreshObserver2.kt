/*
 * Resets the bank selection in the NetBankingFragment's adapter each time true is posted; false or
 * null leave it unchanged.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class AdapterRefreshObserver2(private val fragment: NetBankingFragment) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) {
            fragment.netBankingAdapter.setResetBankSelection()
        }
    }
}
