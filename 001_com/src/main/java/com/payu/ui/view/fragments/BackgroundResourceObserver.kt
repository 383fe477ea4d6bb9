/*
 * Applies each observed drawable resource id as the background of the fragment's IFSC container
 * view.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BackgroundResourceObserver<T>(val fragment: NetBankingDetailsFragment):Observer<Int> {
    override fun onChanged(resId: Int) {
        fragment.rlIfsc?.setBackgroundResource(resId)
    }
}
