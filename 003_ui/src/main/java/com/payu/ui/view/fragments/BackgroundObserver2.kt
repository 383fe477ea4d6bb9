/*
 * Sets each emitted Int as the background resource of the fragment's account type row; a null
 * fragment throws, as does a null value while the row exists.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundObserver2(private val fragment: AddNetBankingDetailsFragment?): Observer<Int?> {
    
    override fun onChanged(it: Int?) {
        fragment!!.accountTypeRow?.setBackgroundResource(it!!)
        }
}
