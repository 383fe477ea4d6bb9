/*
 * Dismisses the add-card fragment's rounded bottom sheet each time true is observed; false, or no
 * sheet present, is ignored.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class SheetDismissObserver(
    val host: AddCardFragment
) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            val sheet = host.roundedCornerBottomSheet

            if (sheet != null) {
                sheet.dismiss()
            }
        }
    }
}
