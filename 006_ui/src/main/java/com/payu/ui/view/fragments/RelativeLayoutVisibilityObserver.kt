/*
 * The base sheet fragment's overlay layout is shown on true and set to GONE on false.
 */
package com.payu.ui.view.fragments

import android.view.View
import androidx.lifecycle.Observer

class RelativeLayoutVisibilityObserver(val fragment: BaseSheetFragment) : Observer<Boolean> {
    override fun onChanged(proceed: Boolean) {
        if(proceed){
            fragment.overlayLayout?.visibility = View.VISIBLE
        } else {
            fragment.overlayLayout?.visibility = View.GONE
        }
    }
}
