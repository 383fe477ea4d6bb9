/*
 * Dismisses the host fragment's bottom sheet each time true is observed; false, or no sheet
 * present, does nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class FooterSheetDismissObserver<T>(
    val host: NetBankingDetailsFragment
) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            val sheet = host.bottomSheet

            if (sheet != null) {
                sheet.dismiss()
            }
        }
    }
}
