/*
 * Dismisses the add-card fragment's rounded bottom sheet when the observed flag becomes true; a
 * null value throws.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class DismissSheetObserver2(private val sheet: AddCardFragment) :
    Observer<Boolean> {

    override fun onChanged(dismiss: Boolean?) {
        if (dismiss!!) {
            sheet.roundedCornerBottomSheet?.dismiss()
        }
    }
}
