/*
 * The payment option fragment's search view is hidden on true and shown on false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class SearchViewVisibilityObserver(val fragment: PaymentOptionFragment) : Observer<Boolean> {
    override fun onChanged(proceed: Boolean) {
        if (proceed) {
            fragment.searchView?.visibility = View.GONE
        }else{
            fragment.searchView?.visibility = View.VISIBLE
        }
    }
}
