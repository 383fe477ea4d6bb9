/*
 * Resets the EMI tenure adapter's selection to RecyclerView.NO_POSITION when true is emitted;
 * false is ignored, and a null adapter is skipped.
 */
package com.payu.ui.view.fragments

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

class ClearSelectionObserver(private val fragment: AddCardFragment) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        value.takeIf { it }?.let { fragment.emiTenureAdapter?.selectedPosition = RecyclerView.NO_POSITION }
    }
}
