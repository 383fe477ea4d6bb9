/*
 * Dismisses the AddNetBankingDetailsFragment bottom sheet, if one is set, whenever true is posted;
 * false does nothing.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer

class DismissSheetObserver3(private val fragment: AddNetBankingDetailsFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            fragment.bottomSheet?.dismiss()
        }
    }
}
