package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class SelectionResetObserver(val fragment: BaseSheetFragment) : Observer<Boolean>{
    override fun onChanged(dismiss: Boolean) {
        if(dismiss)
            // Only true resets the selection; false leaves it as it is.
            fragment.selectionAdapter?.selectedPosition = -1
    }
}
