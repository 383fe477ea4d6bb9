/*
 * Closes the add-card fragment's rounded-corner bottom sheet on a true value and ignores false.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class BottomSheetHideObserver(val fragment: AddCardFragment) : Observer<Boolean>{
    override fun onChanged(hide: Boolean) {
        if(hide){
            fragment.roundedCornerBottomSheet?.dismiss()
        }
    }
}
