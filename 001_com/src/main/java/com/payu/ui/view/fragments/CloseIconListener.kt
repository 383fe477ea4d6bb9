/*
 * Sets emiTenureSelected to true on the fragment's view model when tapped; AddCardFragment's
 * SheetDismissObserver observes that value.
 */
package com.payu.ui.view.fragments

import android.view.View
import com.payu.ui.viewmodel.EmiViewModel

class CloseIconListener(private val fragment: AddCardFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val emiViewModel: EmiViewModel? = fragment.viewModel as? EmiViewModel
        emiViewModel?.apply { emiTenureSelected.value = true }
    }
}
