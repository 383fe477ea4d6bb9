/*
 * On a true value, the add-card fragment's EMI tenure selection is cleared by setting the
 * adapter's selected position to NO_POSITION (-1).
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

class SelectionResetObserver(val fragment: AddCardFragment) : Observer<Boolean>{
    override fun onChanged(dismiss: Boolean) {
        if(dismiss)
            fragment.emiTenureAdapter?.selectedPosition = RecyclerView.NO_POSITION
    }
}
